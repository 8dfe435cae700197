package com.mirafen.ss;

import com.mirafen.spreadsheet.CellAddress;

/**
 * A changeable cell address under the name that its callers give it: the point that Axis moves along one axis.
 */
public class CellPoint extends CellAddress
{
    public CellPoint()
    {
    }

    public CellPoint(int row, int col)
    {
        super(row, col);
    }
}
