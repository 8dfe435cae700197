package com.mirafen.util;

/**
 * The collation weight table under the name that the pivot name references use.
 */
public class JS extends ParseWeightTable
{
}
