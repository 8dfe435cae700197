package com.mirafen.ss;

import com.mirafen.spreadsheet.CellAddress;

/**
 * A changeable cell address under the name that its callers give it: a cell or an offset that a drag tracks.
 */
public class CellPos extends CellAddress
{
    public CellPos()
    {
    }

    public CellPos(int row, int col)
    {
        super(row, col);
    }

    /**
     * Sets this to the cell at (row, col) moved by the offset.
     */
    public void add(int row, int col, CellAddress offset)
    {
        set(row + offset.row, col + offset.col);
    }
}
