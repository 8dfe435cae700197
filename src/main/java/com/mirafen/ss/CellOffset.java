package com.mirafen.ss;

import com.mirafen.spreadsheet.CellAddress;

/**
 * A changeable cell address under the name that its callers give it: a cell found by a reference or a hit test, or an offset between cells.
 */
public class CellOffset extends CellAddress implements CellPositioner
{
    public CellOffset()
    {
    }

    public CellOffset(int row, int col)
    {
        super(row, col);
    }

    /**
     * A single cell: the reference parsers fill cell 0.
     */
    public int getCellCount()
    {
        return 1;
    }

    public void setRow(int cellIndex, int row)
    {
        this.row = row;
    }

    public void setCol(int cellIndex, int col)
    {
        this.col = col;
    }

    public int getRow(int cellIndex)
    {
        return row;
    }

    public int getCol(int cellIndex)
    {
        return col;
    }
}
