package com.mirafen.util;

/**
 * The CellArray under the name that the chart readers and writers and the formula engine use
 * for the values of a range.
 */
public class ValueArray extends CellArray
{
    public ValueArray()
    {
    }

    public ValueArray(int rows, int cols)
    {
        super(rows, cols);
    }

    /**
     * Whether the values span several rows and several columns, as category labels in levels.
     */
    public boolean isMultipleLevels()
    {
        return getRowCount() > 1 && getColCount() > 1;
    }
}
