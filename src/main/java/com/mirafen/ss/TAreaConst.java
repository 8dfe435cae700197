package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.UndoContext;

/**
 * The read-only side of a cell area: its four inclusive bounds and the tests that do not change
 * them. TArea holds the bounds and adds the setters.
 */
public abstract class TAreaConst
{
    protected TAreaConst()
    {
    }

    /**
     * Starts as a copy of the bounds of the source area.
     */
    protected TAreaConst(TAreaConst source, UndoContext undoContext)
    {
        copy(source);
    }

    protected static void throwSXException(short errorCode) throws CellException
    {
        throw new CellException(errorCode);
    }

    protected abstract void copy(TAreaConst source);

    public abstract int getRow1();

    public abstract int getCol1();

    public abstract int getRow2();

    public abstract int getCol2();

    public abstract int getRow(int ci);

    public abstract int getCol(int ci);

    public abstract int getNrRows();

    public abstract int getNrCols();

    public abstract int getCellCount();

    public abstract boolean equals(TAreaConst otherArea);

    public abstract boolean equals(int row1, int col1, int row2, int col2);

    public abstract boolean contains(TAreaConst otherArea);

    public abstract boolean contains(AreaSet areaSet);

    public abstract boolean contains(int row1, int col1, int row2, int col2);

    public abstract boolean contains(int iRow, int iCol);

    public abstract boolean isContainedBy(TAreaConst otherArea);

    public abstract boolean isContainedBy(int row1, int col1, int row2, int col2);

    public abstract boolean isWithinRows(int row1, int row2);

    public abstract boolean isWithinCols(int col1, int col2);

    public abstract boolean intersects(TAreaConst otherArea);

    public abstract boolean intersects(int row1, int col1, int row2, int col2);

    public abstract boolean overlaps(TAreaConst otherArea);

    public abstract boolean overlaps(int row1, int col1, int row2, int col2);

    public abstract TAreaConst getIntersection(TAreaConst otherArea);

    public abstract TArea[] subtract(TAreaConst otherArea);

    public abstract boolean isInvalid();

    public abstract boolean isMultipleLevels();

    public abstract boolean isSingleCell();

    public abstract boolean isSingleCol();

    public abstract boolean isSingleRow();

    public abstract boolean isWholeCols();

    public abstract boolean isWholeRows();

    public abstract boolean isWholeSheet();

    /** Moves the cell to the nearest cell inside the area: each coordinate is clamped to the bounds. */
    public void putCellInRange(com.mirafen.spreadsheet.CellAddress cell)
    {
        cell.set(Math.max(getRow1(), Math.min(getRow2(), cell.row)), Math.max(getCol1(), Math.min(getCol2(), cell.col)));
    }
}
