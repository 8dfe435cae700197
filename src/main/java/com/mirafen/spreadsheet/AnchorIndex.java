/*
 * Maps spreadsheet cells onto the long rectangle bounds that RectangleIndex works with. A cell at
 * (row, col) covers [col, col+1) across and [row, row+1) down, so every lookup and iterator here
 * turns rows and columns into bounds through makeLeft, makeTop, makeRight and makeBottom before
 * handing them to the superclass. Copying is left to RectangleIndex, which gets item clones from
 * CellAnchor. getAnchorsLinkedList chains matching anchors through their hit links, and
 * clearAnchorHits passes that chain back for clearing.
 */
package com.mirafen.spreadsheet;

import com.mirafen.paint.RectangleIndex;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
/** An index of cell anchors. */
public class AnchorIndex extends RectangleIndex {
    public static interface Item extends RectangleIndex.Item {
        public TArea getRangeDirect();
    }

    public AnchorIndex() {
    }

    protected AnchorIndex(AnchorIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AnchorIndex(this, context);
    }

    public void copy(ArrayValue source, UndoContext context) {
        super.copy(source, context);
    }

    /**
     * Every stored item must be a CellAnchor, or this cast throws ClassCastException while
     * cloning.
     */
    protected RectangleIndex.Item cloneAnchorItem(RectangleIndex.Item anchor, UndoContext context) {
        return ((CellAnchor) anchor).getClonedAnchor(context);
    }

    /**
     * A single cell becomes a one-by-one rectangle: row 4, col 2 gives left 2, top 4, right 3,
     * bottom 5.
     */
    public RectangleIndex.Item findItem(int row, int col, RectangleIndex.Item.EType type) {
        return findItem(makeLeft(col), makeTop(row), makeRight(col),
                makeBottom(row), type);
    }

    /**
     * The area's corners are inclusive, so rows 1..3 become top 1 and bottom 4.
     */
    public RectangleIndex.Item findItem(TAreaConst item, RectangleIndex.Item.EType type) {
        return findItem(makeLeft(item.getCol1()), makeTop(item.getRow1()),
                makeRight(item.getCol2()), makeBottom(item.getRow2()), type);
    }

    public RectangleIndex.Item findItem(int row1, int col1, int row2, int col2,
            RectangleIndex.Item.EType type) {
        return findItem(makeLeft(col1), makeTop(row1),
                makeRight(col2), makeBottom(row2), type);
    }

    /** Gets an iterator for anchors inside of one area. */
    public RectangleIndex.Iterator getIterator(RectangleIndex.Item.EType type, TAreaConst cell) {
        return getIterator(type, makeLeft(cell.getCol1()),
                makeTop(cell.getRow1()), makeRight(cell.getCol2()),
                makeBottom(cell.getRow2()));
    }

    /** Gets an iterator for anchors inside of two areas. */
    public RectangleIndex.Iterator getIterator(RectangleIndex.Item.EType type, TAreaConst cell1,
            TAreaConst cell2) {
        return getIterator(type, makeLeft(cell1.getCol1()),
                makeTop(cell1.getRow1()), makeRight(cell1.getCol2()),
                makeBottom(cell1.getRow2()), makeLeft(cell2.getCol1()),
                makeTop(cell2.getRow1()), makeRight(cell2.getCol2()),
                makeBottom(cell2.getRow2()));
    }

    /** Gets an iterator for anchors inside of a range of cells. */
    public RectangleIndex.Iterator getIterator(RectangleIndex.Item.EType type, int rowA, int colA,
            int rowB, int colB) {
        return getIterator(type, makeLeft(colA), makeTop(rowA),
                makeRight(colB), makeBottom(rowB));
    }

    /**
     * @return A linked-list of matching anchors using 'hit' fields.
     */
    public CellAnchor getAnchorsLinkedList(RectangleIndex.Item.EType type, int row1,
            int col1, int row2, int col2) {
        // Each anchor found is pushed onto the front of the chain, so the last one the iterator
        // returns becomes the head; no match returns null.
        CellAnchor chain = null;
        Iterator anchors = getIterator(type, row1, col1, row2, col2);
        while (anchors.next()) {
            CellAnchor anchor = (CellAnchor) anchors.get();
            anchor.setNextHit(chain);
            chain = anchor;
        }
        // The iterator is released only after the loop ends, once every match has been linked.
        anchors.release();
        return chain;
    }

    /**
     * Uses a CellAnchor's 'hit' fields to clear an entire linked-list of hits.
     */
    public static void clearAnchorHits(CellAnchor items) {
        CellAnchor anchor1;
        // A null list does nothing; otherwise only the head is passed to clearHits.
        if ((anchor1 = items) != null) anchor1.clearHits();
    }

    public static final long makeLeft(int col) {
        return col;
    }

    public static final long makeTop(int row) {
        return row;
    }

    public static final long makeRight(int col) {
        // The 1L widens before adding, so col Integer.MAX_VALUE gives 2147483648 rather than
        // overflowing to a negative int.
        return col + 1L;
    }

    public static final long makeBottom(int row) {
        return row + 1L;
    }

    com.mirafen.paint.HitArea clearHits = new com.mirafen.paint.HitArea();
}
