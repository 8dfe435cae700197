/*
 * Represents a rectangular block of sheet cells by four inclusive bounds, row1..row2 and
 * col1..col2, and supplies the geometry a spreadsheet needs for it: validation, shifting,
 * clamping, containment, intersection, union and subtraction. Most methods change this object's
 * own fields in place. Methods that take another area cast it to TArea and read its fields
 * directly. The same bounds are also exposed as a rectangle in AnchorIndex coordinates, so areas
 * can sit in an R-tree, and as two indexed cells for code that walks cell positions. Subtraction
 * shares one static buffer of four areas, guarded by locking that array.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.paint.LongPoint;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.RTree;
import com.mirafen.spreadsheet.AnchorIndex;
import com.mirafen.spreadsheet.CellAddress;
import com.mirafen.spreadsheet.CellRef;
import com.mirafen.spreadsheet.RowColumnAxis;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class TArea extends TAreaConst implements CopyableNode, com.mirafen.util.Copyable, AnchorIndex.Item, Rangeable, CellPositioner
{

    /**
     * Returns a new area bounded by the larger start and the smaller end on each axis, or null
     * when the two areas don't meet. Example: rows 2..8 cols 1..4 with rows 5..10 cols 3..9 gives
     * rows 5..8 cols 3..4.
     */
    public static TAreaConst getIntersection(TAreaConst area1, TAreaConst area2)
    {
        if (area1.intersects(area2))
        {
            return new TArea(Math.max(area1.getRow1(), area2.getRow1()), Math.max(area1.getCol1(), area2.getCol1()),
                             Math.min(area1.getRow2(), area2.getRow2()), Math.min(area1.getCol2(), area2.getCol2()));
        }
        else
        {
            return null;
        }
    }

    public TAreaConst getIntersection(TAreaConst otherArea)
    {
        return TArea.getIntersection(this, otherArea);
    }

    protected boolean isReadOnly()
    {
        return false;
    }

    /**
     * Shifts the area by the offset without clamping. An area spanning whole columns keeps its
     * rows, and one spanning whole rows keeps its columns, so full-sheet bands stay anchored to
     * the sheet edges.
     */
    public void add(CellAddress cellAddress)
    {
        if (!isWholeCols())
        {
            row1 += cellAddress.row;
            row2 += cellAddress.row;
        }
        if (!isWholeRows())
        {
            col1 += cellAddress.col;
            col2 += cellAddress.col;
        }
    }

    /**
     * A start pushed below zero is reset to zero, and the end is moved up by the same amount so
     * the size is kept. Example: rows 2..5 moved by -4 give -2..1, which then become 0..3.
     */
    public void add(int iRowMove, int iColMove)
    {
        if (!isWholeCols())
        {
            row1 += iRowMove;
            row2 += iRowMove;
            if (row1 < 0)
            {
                row2 += -row1;
                row1 = 0;
            }
        }
        if (!isWholeRows())
        {
            col1 += iColMove;
            col2 += iColMove;
            if (col1 < 0)
            {
                col2 += -col1;
                col1 = 0;
            }
        }
    }

    /**
     * A col1 of -1 means every column, 0..0x3fff. Any other bounds must satisfy 0 <= col1 <= col2
     * <= 0x7fff, or error code 7 is thrown before anything is stored.
     */
    public void checkCols(int col1, int col2) throws CellException
    {
        // Only col1 is tested for the -1 marker; whatever col2 was passed is replaced in that
        // case.
        if (col1 == -1)
        {
            col1 = 0;
            col2 = 0x3fff;
        }
        if (col1 < 0 || col1 > col2 || col2 > 0x7fff)
        {
            throwSXException((short) 7);
        }
        setCols(col1, col2);
    }

    /**
     * A row1 of -1 means every row, 0..0xfffff. Bounds outside 0 <= row1 <= row2 <= 0x3fffffff
     * throw code 7 and leave the area unchanged.
     */
    public void checkRows(int row1, int row2) throws CellException
    {
        // The expanded range 0..0xfffff holds 0x100000 rows, which is exactly the count
        // isWholeCols looks for.
        if (row1 == -1)
        {
            row1 = 0;
            row2 = 0xfffff;
        }
        if (row1 < 0 || row1 > row2 || row2 > 0x3fffffff)
        {
            throwSXException((short) 7);
        }
        setRows(row1, row2);
    }

    /**
     * The axis object decides whether rc1 and rc2 are checked and stored as rows or as columns.
     */
    public final void checkRCs(RowColumnAxis rcAxis, int rc1, int rc2) throws CellException
    {
        rcAxis.checkRange(this, rc1, rc2);
    }

    public void checkRowsAndCols(int row1, int col1, int row2, int col2) throws CellException
    {
        // Both markers are expanded before a single combined check, so all four bounds are stored
        // together only when every one of them passes; otherwise code 7 goes to throwSXException
        // before set runs.
        if (row1 == -1)
        {
            row1 = 0;
            row2 = 0xfffff;
        }
        if (col1 == -1)
        {
            col1 = 0;
            col2 = 0x3fff;
        }
        if (row1 < 0 || row1 > row2 || row2 > 0x3fffffff || col1 < 0 || col1 > col2 || col2 > 0x7fff)
        {
            throwSXException((short) 7);
        }
        set(row1, col1, row2, col2);
    }

    public boolean equals(TAreaConst otherArea)
    {
        // At run time the argument must be a TArea, or the cast fails with ClassCastException.
        return equals((TArea) otherArea);
    }

    public boolean equals(TArea otherArea)
    {
        return row1 == otherArea.row1 && col1 == otherArea.col1 && row2 == otherArea.row2 && col2 == otherArea.col2;
    }

    public boolean equals(int row1, int col1, int row2, int col2)
    {
        return this.row1 == row1 && this.col1 == col1 && this.row2 == row2 && this.col2 == col2;
    }

    public void clear()
    {
    }

    public void shrink()
    {
    }

    protected ArrayValue _clone(UndoContext undoContext)
    {
        // newInstance supplies a fresh object and copy fills in its bounds, so a subclass that
        // overrides newInstance gets clones of its own type.
        CopyableNode clone;
        clone = newInstance(undoContext);
        clone.copy(this, undoContext);
        return clone;
    }

    public final ArrayValue clone(UndoContext undoContext)
    {
        return _clone(undoContext);
    }

    public CopyableNode newInstance(UndoContext undoContext)
    {
        return new TArea();
    }

    public void copy(ArrayValue arrayValue, UndoContext undoContext)
    {
        // Copies only the four bounds; the undo context is not used.
        TArea otherArea;
        otherArea = (TArea) arrayValue;
        row1 = otherArea.row1;
        col1 = otherArea.col1;
        row2 = otherArea.row2;
        col2 = otherArea.col2;
    }

    public int compare(ArrayValue arrayValue, UndoContext undoContext)
    {
        TArea otherArea;
        otherArea = (TArea) arrayValue;
        // An equality test only: it returns 0 when all four bounds match and 1 otherwise, never a
        // negative value, so it gives no ordering.
        if (row1 == otherArea.row1 && col1 == otherArea.col1 && row2 == otherArea.row2 && col2 == otherArea.col2)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Clamps each bound on its own, rows to 0..0x3fffffff and columns to 0..0x7fff. It does not
     * reorder, so a start greater than its end stays that way.
     */
    public void constrain()
    {
        if (row1 < 0)
        {
            row1 = 0;
        }
        else if (row1 > 0x3fffffff)
        {
            row1 = 0x3fffffff;
        }
        if (row2 < 0)
        {
            row2 = 0;
        }
        else if (row2 > 0x3fffffff)
        {
            row2 = 0x3fffffff;
        }
        if (col1 < 0)
        {
            col1 = 0;
        }
        else if (col1 > 0x7fff)
        {
            col1 = 0x7fff;
        }
        if (col2 < 0)
        {
            col2 = 0;
        }
        else if (col2 > 0x7fff)
        {
            col2 = 0x7fff;
        }
    }

    /**
     * True only when every area of the set lies inside this one; an empty set gives false, not a
     * vacuous true.
     */
    public boolean contains(AreaSet areaSet)
    {
        int numRanges;
        int i;
        numRanges = areaSet.getAreaCount();
        for (i = 0; i < numRanges; i++)
        {
            if (!contains(areaSet.getAreaConst(i)))
            {
                return false;
            }
        }

        return numRanges > 0;
    }

    public boolean contains(TAreaConst otherArea)
    {
        return contains((TArea) otherArea);
    }

    public boolean contains(TArea otherArea)
    {
        return contains(otherArea.row1, otherArea.col1, otherArea.row2, otherArea.col2);
    }

    public boolean contains(CellAddress cellAddr)
    {
        return contains(cellAddr.row, cellAddr.col);
    }

    /**
     * Checking the two corners is enough because both regions are rectangles. The given corners
     * should be ordered, since contains(5, 5, 2, 2) only tests the points 5,5 and 2,2.
     */
    public boolean contains(int row1, int col1, int row2, int col2)
    {
        return contains(row1, col1) && contains(row2, col2);
    }

    public boolean contains(int iRow, int iCol)
    {
        return contains(row1, col1, row2, col2, iRow, iCol);
    }

    public static boolean contains(int row1, int col1, int row2, int col2, int iRow, int iCol)
    {
        // Inclusive on all four sides, so a cell on the border counts as inside.
        return iRow >= row1 && iRow <= row2 && iCol >= col1 && iCol <= col2;
    }

    public static boolean contains(int row1, int col1, int row2, int col2, int area1Row, int area1Col, int area2Row,
                                   int area2Col)
    {
        return contains(row1, col1, row2, col2, area1Row, area1Col) && contains(row1, col1, row2, col2, area2Row,
                                                                                area2Col);
    }

    /**
     * The reverse of contains: true when this area lies inside the given bounds, including when
     * they are equal.
     */
    public boolean isContainedBy(int row1, int col1, int row2, int col2)
    {
        return this.row1 >= row1 && this.col1 >= col1 && this.row2 <= row2 && this.col2 <= col2;
    }

    public boolean isContainedBy(TAreaConst otherArea)
    {
        return isContainedBy((TArea) otherArea);
    }

    public boolean isContainedBy(TArea otherArea)
    {
        return row1 >= otherArea.row1 && col1 >= otherArea.col1 && row2 <= otherArea.row2 && col2 <= otherArea.col2;
    }

    public boolean isWithinRows(int row1, int row2)
    {
        return this.row1 >= row1 && this.row2 <= row2;
    }

    public boolean isWithinCols(int col1, int col2)
    {
        return this.col1 >= col1 && this.col2 <= col2;
    }

    public void copy(TAreaConst otherArea)
    {
        copy((TArea) otherArea);
    }

    public void copy(TArea otherArea)
    {
        row1 = otherArea.row1;
        col1 = otherArea.col1;
        row2 = otherArea.row2;
        col2 = otherArea.col2;
    }

    public boolean equals(CellAddress ref)
    {
        // True only for a single-cell area sitting exactly at that address.
        return ref.row == row1 && row1 == row2 && ref.col == col1 && col1 == col2;
    }

    public final int getCol1()
    {
        return col1;
    }

    public final int getCol2()
    {
        return col2;
    }

    public int getNrCols()
    {
        // Bounds are inclusive, so cols 3..7 give 5.
        return (col2 - col1) + 1;
    }

    public int getNrRows()
    {
        return (row2 - row1) + 1;
    }

    public final int getRow1()
    {
        return row1;
    }

    public final int getRow2()
    {
        return row2;
    }

    public boolean intersect(int row1, int col1, int row2, int col2)
    {
        return intersect(this, row1, col1, row2, col2);
    }

    public boolean intersect(TAreaConst otherArea)
    {
        return intersect(this, (TArea) otherArea);
    }

    public boolean intersect(TArea otherArea)
    {
        return intersect(this, otherArea);
    }

    public boolean intersect(TAreaConst area1, TAreaConst area2)
    {
        return intersect((TArea) area1, (TArea) area2);
    }

    public boolean intersect(TArea area1, TArea area2)
    {
        return intersect(area1, area2.row1, area2.col1, area2.row2, area2.col2);
    }

    /**
     * Writes the overlap into this. When the areas don't meet, the fields hold crossed bounds,
     * isInvalid reports them, and the result is false. Each field reads only its own counterpart
     * before writing, so area may be this itself, as intersect(TAreaConst) passes.
     */
    public boolean intersect(TArea area, int row1, int col1, int row2, int col2)
    {
        this.col1 = area.col1 > col1 ? area.col1 : col1;
        this.col2 = area.col2 < col2 ? area.col2 : col2;
        this.row1 = area.row1 > row1 ? area.row1 : row1;
        this.row2 = area.row2 < row2 ? area.row2 : row2;
        return !isInvalid();
    }

    public static boolean intersects(int row1, int col1, int row2, int col2, int area1Row1, int area1Col1, int area1Row2,
                                     int area1Col2)
    {
        // Two inclusive rectangles meet when, on both axes, each one starts no later than the
        // other ends. Example: rows 0..4 and rows 4..9 share row 4.
        return row1 <= area1Row2 && row2 >= area1Row1 && col1 <= area1Col2 && col2 >= area1Col1;
    }

    public boolean intersects(int row1, int col1, int row2, int col2)
    {
        return intersects(this.row1, this.col1, this.row2, this.col2, row1, col1, row2, col2);
    }

    public boolean intersects(TAreaConst otherArea)
    {
        return intersects((TArea) otherArea);
    }

    public boolean intersects(TArea otherArea)
    {
        return intersects(otherArea.row1, otherArea.col1, otherArea.row2, otherArea.col2);
    }

    public boolean isInvalid()
    {
        // Rows must fall in 0..0x3fffffff and columns in 0..0x7fff, each range in order; this is
        // the same test the check methods apply.
        return row1 < 0 || row1 > row2 || row2 > 0x3fffffff || col1 < 0 || col1 > col2 || col2 > 0x7fff;
    }

    public static boolean overlaps(int row1, int col1, int row2, int col2, int area1Row1, int area1Col1, int area1Row2,
                                   int area1Col2)
    {
        // True when the rectangles meet but the second is not wholly inside the first. That covers
        // a partial overlap and also the second rectangle enclosing the first.
        return intersects(row1, col1, row2, col2, area1Row1, area1Col1, area1Row2, area1Col2) &&
               !contains(row1, col1, row2, col2, area1Row1, area1Col1, area1Row2, area1Col2);
    }

    public boolean overlaps(int row1, int col1, int row2, int col2)
    {
        return overlaps(this.row1, this.col1, this.row2, this.col2, row1, col1, row2, col2);
    }

    public boolean overlaps(TAreaConst otherArea)
    {
        return overlaps((TArea) otherArea);
    }

    public boolean overlaps(TArea otherArea)
    {
        return overlaps(otherArea.row1, otherArea.col1, otherArea.row2, otherArea.col2);
    }

    public boolean isMultipleLevels()
    {
        // Needs at least two rows and at least two columns.
        return getNrRows() > 1 && getNrCols() > 1;
    }

    public boolean isSingleCell()
    {
        return row1 == row2 && col1 == col2;
    }

    public boolean isSingleCol()
    {
        return col1 == col2;
    }

    public boolean isSingleRow()
    {
        return row1 == row2;
    }

    /**
     * Whole columns span every row of a sheet, 0..1048575 (0xFFFFF).
     */
    public boolean isWholeCols()
    {
        return getNrRows() >= 0x100000;
    }

    /**
     * Whole rows span every column of a sheet, 0..16383 (0x3FFF).
     */
    public boolean isWholeRows()
    {
        return getNrCols() >= 0x4000;
    }

    public boolean isWholeSheet()
    {
        // The & does not short-circuit, so both tests always run; neither has side effects.
        return isWholeCols() & isWholeRows();
    }

    public void normalize()
    {
        // Swaps each reversed axis so that start <= end. Example: rows 9..3 become rows 3..9.
        if (row1 > row2)
        {
            swapRows();
        }
        if (col1 > col2)
        {
            swapCols();
        }
    }

    public void set(int newRow2, int oldRow1)
    {
        // Makes a single-cell area: the first argument sets both row bounds and the second sets
        // both column bounds, whatever the parameter names say.
        row2 = newRow2;
        row1 = newRow2;
        col2 = oldRow1;
        col1 = oldRow1;
    }

    public void set(int row1, int col1, int row2, int col2)
    {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    public void set(CellAddress toLeft, CellAddress row)
    {
        // The first address becomes the start corner and the second the end corner, with no
        // reordering.
        row1 = toLeft.row;
        col1 = toLeft.col;
        row2 = row.row;
        col2 = row.col;
    }

    public void set(CellRef cellRef)
    {
        row1 = row2 = cellRef.getRow();
        col1 = col2 = cellRef.getCol();
    }

    public void setCell1(CellAddress cellAddr)
    {
        row1 = cellAddr.row;
        col1 = cellAddr.col;
    }

    public void setCell2(CellAddress cellAddr)
    {
        row2 = cellAddr.row;
        col2 = cellAddr.col;
    }

    public void setCol1(int iCol1)
    {
        col1 = iCol1;
    }

    public void setCol2(int iCol2)
    {
        col2 = iCol2;
    }

    public void setCols(int colAddress)
    {
        col2 = colAddress;
        col1 = colAddress;
    }

    public void setCols(int col1, int col2)
    {
        this.col1 = col1;
        this.col2 = col2;
    }

    public final void setRC1(RowColumnAxis rcAxis, int rcIndex)
    {
        // The axis object decides whether the start row or the start column receives rcIndex.
        rcAxis.setFirst(this, rcIndex);
    }

    public final void setRC2(RowColumnAxis rcAxis, int rcIndex)
    {
        rcAxis.setLast(this, rcIndex);
    }

    public final void setRCs(RowColumnAxis rcAxis, int rcIndex)
    {
        rcAxis.setRange(this, rcIndex, rcIndex);
    }

    public final void setRCs(RowColumnAxis rcAxis, int rcIndex1, int rcIndex2)
    {
        rcAxis.setRange(this, rcIndex1, rcIndex2);
    }

    public final void setRow1(int iRow1)
    {
        row1 = iRow1;
    }

    public final void setRow2(int iRow2)
    {
        row2 = iRow2;
    }

    public void setRows(int rowAddress)
    {
        row2 = rowAddress;
        row1 = rowAddress;
    }

    public void setRows(int row1, int row2)
    {
        this.row1 = row1;
        this.row2 = row2;
    }

    public TArea[] subtract(TAreaConst otherArea)
    {
        return subtract((TArea) otherArea);
    }

    public TArea[] subtract(TArea otherArea)
    {
        TArea[] ranges;
        int numAreas;
        int i;
        // Holds the lock on the shared buffer for both the fill and the copy-out, then returns
        // fresh areas so the buffer can be reused at once. The returned array has between 0 and 4
        // elements.
        synchronized (scratchAreas)
        {
            numAreas = subtract(otherArea, scratchAreas);
            ranges = new TArea[numAreas];
            for (i = 0; i < numAreas; i++)
            {
                ranges[i] = new TArea(scratchAreas[i]);
            }

        }
        return ranges;
    }

    public int subtract(TAreaConst otherArea, TAreaConst areas[])
    {
        return subtract((TArea) otherArea, (TArea[]) areas);
    }

    /**
     * Fills areas with the parts of this area lying outside otherArea and returns their count;
     * areas needs at least four preallocated elements. With no overlap, the result is one piece, a
     * copy of this. Otherwise there are up to four pieces: a full-width band above the overlap,
     * bands to the left and right at the overlap's rows, and a full-width band below. Example:
     * rows 0..9 cols 0..9 minus rows 3..5 cols 2..4 gives rows 0..2, rows 3..5 cols 0..1, rows
     * 3..5 cols 5..9 and rows 6..9, a count of 4.
     */
    public int subtract(TArea otherArea, TArea areas[])
    {
        int n;
        TArea original;
        TArea intersection;
        // Pieces are measured against this copy of the starting bounds.
        original = new TArea(this);
        areas[0].copy(this);
        intersection = new TArea();
        n = 1;
        if (intersection.intersect(original, otherArea))
        {
            if (original.getRow1() < intersection.getRow1())
            {
                areas[0].setRow2(intersection.getRow1() - 1);
            } else
            {
                // With no band above the overlap, the count restarts at 0, so the next piece
                // overwrites slot 0. An otherArea enclosing this leaves the count at 0.
                n = 0;
            }
            if (original.getCol1() < intersection.getCol1())
            {
                areas[n++].set(intersection.getRow1(), original.getCol1(), intersection.getRow2(), intersection.getCol1() - 1);
            }
            if (original.getCol2() > intersection.getCol2())
            {
                areas[n++].set(intersection.getRow1(), intersection.getCol2() + 1, intersection.getRow2(), original.getCol2());
            }
            if (original.getRow2() > intersection.getRow2())
            {
                areas[n++].set(intersection.getRow2() + 1, original.getCol1(), original.getRow2(), original.getCol2());
            }
        }
        return n;
    }

    public void subtract(CellAddress minus)
    {
        // The reverse of add(CellAddress), with the same rule that whole-row and whole-column
        // bands are not shifted.
        if (!isWholeCols())
        {
            row1 -= minus.row;
            row2 -= minus.row;
        }
        if (!isWholeRows())
        {
            col1 -= minus.col;
            col2 -= minus.col;
        }
    }

    public TArea(int iRow, int iCol)
    {
        row2 = iRow;
        row1 = iRow;
        col2 = iCol;
        col1 = iCol;
    }

    public TArea(CellAddress cellAddress1, CellAddress cellAddress2)
    {
        row1 = cellAddress1.row;
        col1 = cellAddress1.col;
        row2 = cellAddress2.row;
        col2 = cellAddress2.col;
    }

    public TArea(CellAddress aref)
    {
        row1 = row2 = aref.row;
        col1 = col2 = aref.col;
    }

    public TArea()
    {
    }

    protected TArea(TArea otherArea, UndoContext undoContext)
    {
        // Setting the bounds is left to the TAreaConst constructor.
        super(otherArea, undoContext);
    }

    public TArea(TAreaConst otherArea)
    {
        this((TArea) otherArea);
    }

    public TArea(TArea otherArea)
    {
        row1 = otherArea.row1;
        col1 = otherArea.col1;
        row2 = otherArea.row2;
        col2 = otherArea.col2;
    }

    public TArea(int row1, int col1, int row2, int col2)
    {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    public void transpose()
    {
        // Swaps the row bounds with the column bounds. Example: rows 1..2 cols 5..9 become rows
        // 5..9 cols 1..2.
        int i;
        i = row1;
        row1 = col1;
        col1 = i;
        i = row2;
        row2 = col2;
        col2 = i;
    }

    public void union(TAreaConst otherArea)
    {
        union(this, otherArea);
    }

    public void union(int row1, int col1, int row2, int col2)
    {
        union(this, row1, col1, row2, col2);
    }

    public void union(TAreaConst area1, TAreaConst area2)
    {
        union((TArea) area1, (TArea) area2);
    }

    public void union(TArea area1, TArea area2)
    {
        union(area1, area2.getRow1(), area2.getCol1(), area2.getRow2(), area2.getCol2());
    }

    /**
     * Writes into this the smallest area covering both, taking the lower start and the higher end
     * on each axis. Example: rows 1..3 col 1 with rows 5..6 col 4 gives rows 1..6 cols 1..4, which
     * includes cells in neither area.
     */
    public void union(TArea area, int row1, int col1, int row2, int col2)
    {
        this.col1 = area.getCol1() >= col1 ? col1 : area.getCol1();
        this.col2 = area.getCol2() <= col2 ? col2 : area.getCol2();
        this.row1 = area.getRow1() >= row1 ? row1 : area.getRow1();
        this.row2 = area.getRow2() <= row2 ? row2 : area.getRow2();
    }

    public void swapRows()
    {
        int tmp = row1;
        row1 = row2;
        row2 = tmp;
    }

    public void swapCols()
    {
        int tmp = col1;
        col1 = col2;
        col2 = tmp;
    }

    public void putCellInRange(CellAddress cellAddr)
    {
        // Moves the address onto the nearest cell of this area, one axis at a time; an address
        // already inside is left unchanged.
        if (cellAddr.getRow() < row1)
        {
            cellAddr.setRow(row1);
        } else if (cellAddr.getRow() > row2)
        {
            cellAddr.setRow(row2);
        }
        if (cellAddr.getCol() < col1)
        {
            cellAddr.setCol(col1);
        } else if (cellAddr.getCol() > col2)
        {
            cellAddr.setCol(col2);
        }
    }

    public String toString()
    {
        CharBuffer cb = new CharBuffer();

        // Formats the four bounds with every flag of Helpers.formatArea set to false.
        Helpers.formatArea(row1, col1, row2, col2, false, false, false, false, false, cb);

        return cb.toString();
    }

    public void rtOnAdd(RTree tree)
    {
    }

    public void rtOnRemove(RTree tree)
    {
    }

    protected long left()
    {
        // The four edges are this area's bounds converted by AnchorIndex into R-tree coordinates;
        // the right and bottom edges come from the end column and end row.
        return AnchorIndex.makeLeft(col1);
    }

    protected long top()
    {
        return AnchorIndex.makeTop(row1);
    }

    protected long right()
    {
        return AnchorIndex.makeRight(col2);
    }

    protected long bottom()
    {
        return AnchorIndex.makeBottom(row2);
    }

    public RTree.Node rtGetNode()
    {
        return null;
    }

    public RTree.Item.EType rtGetType()
    {
        return null;
    }

    public long rtGetUnionArea(RTree.Item node)
    {
        // Returns the area of the box bounding both rectangles, which the R-tree can use to
        // measure growth. The node must be an AnchorIndex.Item.
        TArea otherRef = ((AnchorIndex.Item) node).getRangeDirect();

        long left1 = Math.min(left(), otherRef.left());
        long top1 = Math.min(top(), otherRef.top());
        long right1 = Math.max(right(), otherRef.right());
        long bottom1 = Math.max(bottom(), otherRef.bottom());

        return (right1 - left1) * (bottom1 - top1);
    }

    public long rtGetIntersectionArea(RTree.Item node)
    {
        TArea otherRef = ((AnchorIndex.Item) node).getRangeDirect();

        long left1 = Math.max(left(), otherRef.left());
        long top1 = Math.max(top(), otherRef.top());
        long right1 = Math.min(right(), otherRef.right());
        long bottom1 = Math.min(bottom(), otherRef.bottom());

        // Disjoint rectangles give 0; rectangles that only touch pass this test but still give 0,
        // because one side has zero length.
        if (right1 >= left1 && bottom1 >= top1)
        {
            return (right1 - left1) * (bottom1 - top1);
        }

        return 0;
    }

    public long rtGetArea()
    {
        return (right() - left()) * (bottom() - top());
    }

    public void rtGetRect(LongRect longRect)
    {
        longRect.left = left();
        longRect.top = top();
        longRect.right = right();
        longRect.bottom = bottom();
    }

    public long rtGetUnionArea(LongRect longRect)
    {
        long left1 = Math.min(left(), longRect.left);
        long top1 = Math.min(top(), longRect.top);
        long right1 = Math.max(right(), longRect.right);
        long bottom1 = Math.max(bottom(), longRect.bottom);

        return (right1 - left1) * (bottom1 - top1);
    }

    public void rtUnion(LongRect longRect)
    {
        longRect.left = Math.min(longRect.left, left());
        longRect.top = Math.min(longRect.top, top());
        longRect.right = Math.max(longRect.right, right());
        longRect.bottom = Math.max(longRect.bottom, bottom());
    }

    public boolean rtIntersects(LongRect longRect)
    {
        // Strict comparisons mean that rectangles sharing only an edge do not count as
        // intersecting.
        return longRect.left < right() && longRect.top < bottom() &&
               longRect.right > left() && longRect.bottom > top();
    }

    public boolean rtIsContainedBy(LongRect longRect)
    {
        return longRect.left <= left() && longRect.top <= top() &&
               longRect.right >= right() && longRect.bottom >= bottom();
    }

    public boolean rtContains(LongPoint point)
    {
        // Half-open: points on the left and top edges are inside, points on the right and bottom
        // edges are outside.
        return point.x >= left() && point.x < right() && point.y >= top() && point.y < bottom();
    }

    public final void nearestInRange(CellAddress cellRef)
    {
        // The same clamp as putCellInRange, written as max(start, min(end, value)). Example: row
        // 12 with rows 3..8 becomes 8.
        cellRef.row = Math.max(row1, Math.min(row2, cellRef.row));
        cellRef.col = Math.max(col1, Math.min(col2, cellRef.col));
    }

    public TArea getRangeDirect()
    {
        return this;
    }

    /**
     * Splits this area against the clip rectangle minRow..maxRow by minCol..maxCol and returns an
     * empty array when they don't meet. Otherwise it returns full-height strips left and right of
     * the clip, strips above and below limited to the clipped columns, and the clipped part itself
     * last. Example: rows 0..9 cols 0..9 clipped to rows 3..5 cols 2..4 give cols 0..1, cols 5..9,
     * rows 0..2 cols 2..4, rows 6..9 cols 2..4 and then the clip.
     */
    public Array fragment(int minRow, int minCol, int maxRow, int maxCol)
    {
        Array fragments = new Array();
        TArea area = new TArea(minRow, minCol, maxRow, maxCol);
        // intersect overwrites area with its overlap with this, so every later test compares that
        // overlap against this area.
        if (!area.intersect(this))
        {
            return fragments;
        }

        if (area.getCol1() > getCol1() && area.getCol1() <= getCol2())
        {
            fragments.add(new TArea(getRow1(), getCol1(), getRow2(),
                                    area.getCol1() - 1));

        }

        if (area.getCol2() >= getCol1() && area.getCol2() < getCol2())
        {
            fragments.add(new TArea(getRow1(), area.getCol2() + 1,
                                    getRow2(), getCol2()));

        }

        if (area.getRow1() > getRow1() && area.getRow1() <= getRow2())
        {
            fragments.add(new TArea(getRow1(), area.getCol1(),
                                    area.getRow1() - 1, area.getCol2()));

        }

        if (area.getRow2() >= getRow1() && area.getRow2() < getRow2())
        {
            fragments.add(new TArea(area.getRow2() + 1, area.getCol1(),
                                    getRow2(), area.getCol2()));

        }

        // The overlap always lies within this area, so this add runs whenever the early return did
        // not.
        if (contains(area))
        {
            fragments.add(new TArea(area));
        }
        return fragments;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Returns null instead of passing the lookup failure on.
            return null;
        }
    }

    public int getCellCount()
    {
        // Two cells: index 0 is the start corner and index 1 the end corner, as used by setRow,
        // setCol, getRow and getCol.
        return 2;
    }

    public void setRow(int ci, int row)
    {
        // Only the indexes 0 and 1 are accepted; any other index raises AssertionError.
        if (ci != 0 && ci != 1)
        {
            throw new AssertionError();
        }
        if (ci == 0)
        {
            row1 = row;
        }
        else
        {
            row2 = row;
        }
    }

    public void setCol(int ci, int col)
    {
        if (ci != 0 && ci != 1)
        {
            throw new AssertionError();
        }
        if (ci == 0)
        {
            col1 = col;
        }
        else
        {
            col2 = col;
        }
    }

    public int getRow(int ci)
    {
        // Any index other than 0 reads the end bound, whereas the setters reject such indexes.
        return ci == 0 ? row1 : row2;
    }

    public int getCol(int ci)
    {
        return ci == 0 ? col1 : col2;
    }

    private int row1;
    private int col1;
    private int row2;
    private int col2;
    // Shared result buffers for subtract; access is guarded by synchronizing on the array.
    private static TArea scratchAreas[] = {
            new TArea(), new TArea(), new TArea(), new TArea()
    };
    /**
     * Cached Class object for TArea, filled in lazily by the first Array constructed.
     */
    static Class arrayClass;

    public static class Array extends com.mirafen.util.Array
    {
        public Array()
        {
            // The first construction looks the class up by name and caches it, and later arrays
            // reuse the cached value. A null lookup is not cached, so it is retried next time.
            super(arrayClass != null ? arrayClass : (arrayClass = TArea.classForName("com.mirafen.ss"+".TArea")));
        }

        public CopyableNode newInstance(UndoContext undoContext)
        {
            return new TArea.Array();
        }

        protected void setElements(Object newElements[])
        {
            // Keeps a typed alias of the base class's storage so get can return a TArea without a
            // cast; the alias must be reset whenever the base replaces its elements.
            super.setElements(newElements);
            elements = (TArea[]) newElements;
        }

        public TArea get(int index)
        {
            return elements[index];
        }

        private TArea elements[];
    }
}
