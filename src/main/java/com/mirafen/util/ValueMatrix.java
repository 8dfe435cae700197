package com.mirafen.util;

/**
 * The CellArray under the name that com.mirafen.spreadsheet.Sheet copies ranges of values into.
 */
public class ValueMatrix extends CellArray
{
}
