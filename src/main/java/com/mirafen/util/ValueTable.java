package com.mirafen.util;

/**
 * A rectangle of values copied out of a sheet: setSize makes it rows by cols of empty values.
 */
public class ValueTable
{
    private Variant[][] rows = new Variant[0][];

    public void setSize(int rowCount, int colCount)
    {
        rows = new Variant[rowCount][colCount];
        for (int r = 0; r < rowCount; r++)
            for (int c = 0; c < colCount; c++)
                rows[r][c] = new Variant();
    }

    public Variant[] getRow(int row)
    {
        return rows[row];
    }
}
