package com.mirafen.ss;

/**
 * The read-only side of a cell address: its row and column. com.mirafen.spreadsheet.CellAddress
 * adds the setters; CellPoint, CellOffset and CellPos are the names this package gives it.
 */
public abstract class CellPointConst
{
    public abstract int getRow();

    public abstract int getCol();

    /**
     * Rows run 0..0x3fffffff, as in TArea.
     */
    public boolean isRowInvalid()
    {
        return getRow() < 0 || getRow() > 0x3fffffff;
    }

    /**
     * Columns run 0..0x7fff, as in TArea.
     */
    public boolean isColInvalid()
    {
        return getCol() < 0 || getCol() > 0x7fff;
    }

    public boolean isInvalid()
    {
        return isRowInvalid() || isColInvalid();
    }

    public boolean equals(Object other)
    {
        return other instanceof CellPointConst && ((CellPointConst) other).getRow() == getRow()
               && ((CellPointConst) other).getCol() == getCol();
    }

    public int hashCode()
    {
        return getRow() * 31 + getCol();
    }
}
