package com.mirafen.ss;

import com.mirafen.paint.RectangleIndex;
import com.mirafen.spreadsheet.AnchorIndex;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The index of a sheet's cell anchors (Sheet.m_anchors and m_anchorsEx): the anchor index that
 * com.mirafen.spreadsheet holds as AnchorIndex, with this package's CellAnchor. Cells are
 * searched as half-open rectangles: a cell's left and top are its column and row, its right and
 * bottom one past them.
 */
public class AnchorCollection extends RectangleIndex {

    public AnchorCollection() {
    }

    protected AnchorCollection(AnchorCollection source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AnchorCollection(this, context);
    }

    public void copy(ArrayValue source, UndoContext context) {
        super.copy(source, context);
    }

    /**
     * Every item in this index must be a CellAnchor, or the cast throws.
     */
    protected Item cloneAnchorItem(Item anchor, UndoContext context) {
        return ((CellAnchor) anchor).getClonedAnchor(context);
    }

    /** The anchor of the type that holds the cell. */
    public Item findItem(int row, int col, Item.EType type) {
        return findItem(row, col, row, col, type);
    }

    public Item findItem(TAreaConst area, Item.EType type) {
        return findItem(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), type);
    }

    /**
     * Arguments come row first; the edges are passed left, top, right, bottom.
     */
    public Item findItem(int row1, int col1, int row2, int col2, Item.EType type) {
        return findItem(AnchorIndex.makeLeft(col1), AnchorIndex.makeTop(row1),
                AnchorIndex.makeRight(col2), AnchorIndex.makeBottom(row2), type);
    }

    /** The anchors that meet one area. */
    public Iterator getIterator(Item.EType type, TAreaConst area) {
        return getIterator(type, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /** The anchors that meet either of two areas, each once. */
    public Iterator getIterator(Item.EType type, TAreaConst area1, TAreaConst area2) {
        return getIterator(type, AnchorIndex.makeLeft(area1.getCol1()),
                AnchorIndex.makeTop(area1.getRow1()), AnchorIndex.makeRight(area1.getCol2()),
                AnchorIndex.makeBottom(area1.getRow2()), AnchorIndex.makeLeft(area2.getCol1()),
                AnchorIndex.makeTop(area2.getRow1()), AnchorIndex.makeRight(area2.getCol2()),
                AnchorIndex.makeBottom(area2.getRow2()));
    }

    /** The anchors that meet a range of cells. */
    public Iterator getIterator(Item.EType type, int row1, int col1, int row2, int col2) {
        return getIterator(type, AnchorIndex.makeLeft(col1), AnchorIndex.makeTop(row1),
                AnchorIndex.makeRight(col2), AnchorIndex.makeBottom(row2));
    }

    /**
     * The matching anchors chained through their 'hit' fields, the last match first; null when
     * nothing matches. Clear the chain with AnchorUtil.clearAnchorHits.
     */
    public CellAnchor getAnchorsLinkedList(Item.EType type, int row1, int col1, int row2,
            int col2) {
        CellAnchor chain = null;
        Iterator anchors = getIterator(type, row1, col1, row2, col2);
        while (anchors.next()) {
            CellAnchor anchor = (CellAnchor) anchors.get();
            anchor.setNextHit(chain);
            chain = anchor;
        }
        anchors.release();
        return chain;
    }
}
