package com.mirafen.util;

/**
 * The collation weight table under the name that the formula and index token parsers use.
 */
public class ParseWeightTable extends CollationTable
{
}
