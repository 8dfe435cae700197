package com.mirafen.util;

/**
 * A cell value held in a ValueTable.
 */
public class Variant extends CellValue
{
}
