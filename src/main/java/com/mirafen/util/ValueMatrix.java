package com.mirafen.util;

/**
 * The CellArray under the name that the 003 sheet copies ranges of values into.
 */
public class ValueMatrix extends CellArray
{
}
