package com.mirafen.ss;

import com.mirafen.spreadsheet.CellAddress;

/**
 * A changeable cell address under the name that its callers give it: a cell found by a reference or a hit test, or an offset between cells.
 */
public class CellOffset extends CellAddress
{
    public CellOffset()
    {
    }

    public CellOffset(int row, int col)
    {
        super(row, col);
    }
}
