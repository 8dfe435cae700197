package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.drawing.Drawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.SpatialIndex;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.CharBuffer;
import java.util.HashMap;

public class Sheet
extends CopyableObject
implements RangeSource {
    /**
     * Shared scratch area, overwritten by editPaste and createSelection; do not rely on its
     * contents across those calls.
     */
    public TArea m_tmpArea = new TArea();
    CellFormat2[] rowFormats;
    int rowFormatCount;
    int rowFormatCapacity;
    int defaultFlags = 7;
    int sheetIndex;
    short defaultFlags2;
    String sheetName;
    public RowColInfoList m_rowInfo;
    public RowColInfoList m_colInfo;
    private com.mirafen.util.ObjectTable objectTable;
    private com.mirafen.util.Array dataRanges;
    private com.mirafen.util.Array pivotRanges;
    private boolean matrixScriptInstance;
    public final Book m_book;
    private final SheetViewInfoCollection sheetViewInfos;
    public final com.mirafen.util.Array m_shapes;
    private HashMap lookupMap;
    public final AnchorIndex m_anchors;
    public final AnchorIndex m_anchorsEx;
    public static class CheckAnchorVisitor {
        /**
         * Anchors not wholly inside the area get a partial-change check, which may throw
         * EditException. Returning false would stop the walk in checkAnchors.
         */
        protected boolean visit(CellAnchor cellAnchor, CellAnchor.Params params) throws EditException {
            if (!cellAnchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                cellAnchor.checkPartialChange(params);
            }
            return true;
        }
    }

    /**
     * Uses the first shape of a chart sheet. Any failure during the lookup or the cast yields null
     * instead of an exception.
     */
    public ChartShape getChartSheetFcChartImpl() {
        ChartShape chartShape;
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                chartShape = (ChartShape)this.getDrawingImpl().getShapeImpl(0);
                return chartShape;
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    public int getDataRangeCount() {
        return this.dataRanges.getSize();
    }

    public void addPivotRange(Pivot.PivotFieldSet pivotFieldSet) {
        this.pivotRanges.add(pivotFieldSet);
    }

    public void removePivotRange(Pivot.PivotFieldSet pivotFieldSet) {
        this.pivotRanges.remove(pivotFieldSet);
    }

    public Pivot.PivotFieldSet getPivotRangeImpl(int n) {
        return (Pivot.PivotFieldSet)this.pivotRanges.getObject(n);
    }

    /**
     * Matches names case-insensitively and scans from the last range to the first, so with
     * duplicate names the most recently added range wins. A null name gives null.
     */
    public Pivot.PivotFieldSet getPivotRangeImpl(CharBuffer stringBuffer) {
        if (stringBuffer == null) {
            return null;
        }
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            Pivot.PivotFieldSet pivotFieldSet2 = (Pivot.PivotFieldSet)this.pivotRanges.getObject(n);
            if (!pivotFieldSet2.getName().equalsIgnoreCase(stringBuffer)) continue;
            return pivotFieldSet2;
        }
        return null;
    }

    public Pivot.PivotRangeApi getPivotRange(int n) {
        return this.getPivotRangeImpl(n).getAPI();
    }

    public int getPivotRangeCount() {
        return this.pivotRanges.getSize();
    }

    /**
     * The anchor index is searched first; only if that finds nothing are the page areas scanned,
     * last to first.
     */
    public Pivot.PivotFieldSet getPivotRange(TAreaConst tAreaConst) {
        Pivot.PivotFieldSet pivotFieldSet2 = Pivot.PivotFieldSet.fromAnchor((CellAnchor)this.m_anchors.findItem(tAreaConst, CellAnchor.ePivotRange));
        if (pivotFieldSet2 != null) {
            return pivotFieldSet2;
        }
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            Pivot.PivotFieldSet pivotFieldSet3 = (Pivot.PivotFieldSet)this.pivotRanges.getObject(n);
            if (!pivotFieldSet3.pageAreaContains(tAreaConst)) continue;
            return pivotFieldSet3;
        }
        return null;
    }

    public Pivot.PivotFieldSet getPivotRange(PivotSource pivotSource) {
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            Pivot.PivotFieldSet pivotFieldSet2 = (Pivot.PivotFieldSet)this.pivotRanges.getObject(n);
            if (!pivotFieldSet2.isUsing(pivotSource)) continue;
            return pivotFieldSet2;
        }
        return null;
    }

    /**
     * Appends in reverse order of addition and does not clear the passed array first.
     */
    public void getPivotRanges(com.mirafen.util.Array array) {
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            array.add((Pivot.PivotFieldSet)this.pivotRanges.getObject(n));
        }
    }

    /**
     * Keeps the requested name when it is non-null and unused. Otherwise it appends a counter,
     * starting at 1, to the resource base name until a name is unused.
     */
    public CharBuffer getPivotRangeDefaultName(CharBuffer charBuffer) {
        if (charBuffer != null && this.getPivotRangeImpl(charBuffer) == null) {
            return charBuffer;
        }
        CharBuffer stringBuffer = new CharBuffer(Pivot.PivotResources.getResources(this.getBook().getGroup()).getString(1073741825));
        CharBuffer stringBuffer2 = new CharBuffer(stringBuffer);
        int n2 = 1;
        // append a counter until the name is not used by another pivot range
        do {
            stringBuffer2.copy(stringBuffer);
            stringBuffer2.append(n2++);
        } while (this.getPivotRangeImpl(stringBuffer2) != null);
        return stringBuffer2;
    }

    /**
     * Anchors wholly inside the copied area are checked only if they copy with cells. Anchors
     * straddling its border get a partial-change check, which may throw before the clipboard is
     * filled.
     */
    public void editCopy(int n, int n2, int n3, int n4) throws EditException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n3, n4);
        this.m_book.startEdit();
        CellAnchor.Params params = CellAnchor.Params.getEditCopyParams(this, n, n2, n3, n4);
        while (iterator.next()) {
            CellAnchor cellAnchor = (CellAnchor)iterator.get();
            if (cellAnchor.isContainedBy(n, n2, n3, n4)) {
                if (!cellAnchor.copiesWithCells((short)7)) continue;
                cellAnchor.checkEditCopy(params);
                continue;
            }
            cellAnchor.checkPartialChange(params);
        }
        this.m_book.m_cache.clipboard.copy(this, n, n2, n3, n4);
        this.m_book.finishEdit();
        iterator.release();
    }

    public void editCut(int n, int n2, int n3, int n4) throws EditException, CellException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n3, n4);
        this.m_book.startEdit();
        // The lock check runs before any anchor is examined, so a locked cell stops the cut with
        // nothing changed.
        this.checkLocked(n, n2, n3, n4, (short)15);
        CellAnchor.Params params = CellAnchor.Params.getEditCutParams(this, n, n2, n3, n4);
        while (iterator.next()) {
            CellAnchor cellAnchor = (CellAnchor)iterator.get();
            if (cellAnchor.isContainedBy(n, n2, n3, n4)) {
                if (!cellAnchor.movesWithCells()) continue;
                cellAnchor.checkEditCut(params);
                continue;
            }
            cellAnchor.checkPartialChange(params);
        }
        this.m_book.m_cache.clipboard.cut(this, n, n2, n3, n4);
        this.m_book.finishEdit();
        iterator.release();
    }

    /**
     * Listeners over the clipboard's source area get the first chance to paste; the first one that
     * returns true counts as handled and the built-in paste is skipped. In cut mode (2), a
     * same-sheet paste becomes a move by the row/column offset, while a paste to another sheet
     * copies and then clears the source. A cut clipboard is always cancelled afterwards, even when
     * a listener handled it.
     */
    public void editPaste(int n, int n2, int n3, int n4, boolean bl) throws LockedCellException, EditException, ChartException, CellException {
        this.m_book.startEdit();
        BookRegistry.Clipboard clipboard = this.m_book.m_cache.clipboard;
        boolean bl2 = false;
        SpatialIndex.Iterator iterator = this.m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        while (!bl2 && iterator.next()) {
            bl2 = ((CellEditListener)iterator.get()).onEditPaste(n, n2, n3, n4, bl);
        }
        iterator.release();
        switch (clipboard.getMode()) {
            case 2: {
                if (!bl2) {
                    if (clipboard.getSheet() == this) {
                        this.checkLocked(n, n2, n + clipboard.getNrRows() - 1, n2 + clipboard.getNrCols() - 1, (short)15);
                        this.move(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), n - clipboard.getRow1(), n2 - clipboard.getCol1(), false, false, true, true, 0);
                    } else {
                        int n5;
                        int n6 = clipboard.getRow2() - clipboard.getRow1() + n;
                        // The last row index is 1073741823 and the last column 32767. For example,
                        // source rows 10..19 pasted at row 1073741820 would end at 1073741829, so
                        // the paste is rejected.
                        if (n6 > 1073741823 || (n5 = clipboard.getCol2() - clipboard.getCol1() + n2) > 32767) {
                            throw new EditException(EditException.ePasteOverflowsSheet);
                        }
                        this.copyRange(n, n2, n6, n5, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short)7, true, true);
                        clipboard.getSheet().clearAndFinish(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short)0, (short)7, false, true, true, true);
                    }
                }
                clipboard.cancel();
                break;
            }
            case 1: {
                // This decides whether a copy clipboard is dropped after pasting. On the same
                // sheet without bl, it is dropped only when the target differs from the source but
                // overlaps it; pasting onto the identical area keeps it.
                boolean bl3 = bl;
                if (!bl2) {
                    if (!bl && clipboard.getSheet() == this) {
                        this.m_tmpArea.set(n, n2, n3, n4);
                        if (!this.m_tmpArea.equals(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2())) {
                            bl3 = this.m_tmpArea.intersects(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
                        }
                    }
                    this.copyRange(n, n2, n3, n4, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, (short)7, false, true);
                }
                if (bl3) {
                    clipboard.cancel();
                }
                break;
            }
            default: {
                throw new com.mirafen.util.UnexpectedStateException();
            }
        }
        this.m_book.finishEdit();
    }

    public void editPasteSpecial(int n, int n2, int n3, int n4, short s) throws LockedCellException, EditException, ChartException, CellException {
        // Only the low three bits (values 0..7) may be set in s; any other bit is rejected before
        // the edit starts.
        if ((s & 0xFFFFFFF8) != 0) {
            throw new ChartException(ChartException.eGeneric);
        }
        this.m_book.startEdit();
        BookRegistry.Clipboard clipboard = this.m_book.m_cache.clipboard;
        boolean bl = false;
        SpatialIndex.Iterator iterator = this.m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        while (!bl && iterator.next()) {
            bl = ((CellEditListener)iterator.get()).onEditPasteSpecial(n, n2, n3, n4, s);
        }
        iterator.release();
        // Paste special works only from a copy clipboard, and it never cancels the clipboard.
        switch (clipboard.getMode()) {
            case 1: {
                if (!bl) {
                    this.copyRange(n, n2, n3, n4, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, s, false, true);
                }
                this.m_book.finishEdit();
                return;
            }
            default: {
                throw new com.mirafen.util.UnexpectedStateException();
            }
        }
    }

    /**
     * Resizes tArea in place to the area the paste will fill. Returns false when the clipboard is
     * empty or the target already matches the source size. A smaller target, or any target in cut
     * mode, takes the source size.
     */
    public boolean adjustPasteRange(TArea tArea) throws EditException {
        BookRegistry.Clipboard clipboard = this.m_book.m_cache.clipboard;
        if (clipboard.getMode() != 0) {
            int n = clipboard.getRow2() - clipboard.getRow1() + 1;
            int n2 = clipboard.getCol2() - clipboard.getCol1() + 1;
            if (tArea.getNrRows() == n && tArea.getNrCols() == n2) {
                return false;
            }
            int n3 = n;
            int n4 = n2;
            // a copied block is repeated as many whole times as it fits into the target
            if (clipboard.getMode() == 1) {
                if (n < tArea.getNrRows()) {
                    // Rounds down to a whole multiple of the source height. For example, a 3-row
                    // source into a 10-row target gives 9 rows.
                    n3 = tArea.getNrRows() - tArea.getNrRows() % n;
                }
                if (n2 < tArea.getNrCols()) {
                    n4 = tArea.getNrCols() - tArea.getNrCols() % n2;
                }
            }
            // These bounds are exclusive counts: row1 + n3 - 1 must stay at or below 1073741823,
            // and col1 + n4 - 1 at or below 32767.
            if (tArea.getRow1() + n3 > 1073741824 || tArea.getCol1() + n4 > 32768) {
                throw new EditException(EditException.ePasteOverflowsSheet);
            }
            tArea.setRow2(tArea.getRow1() + n3 - 1);
            tArea.setCol2(tArea.getCol1() + n4 - 1);
            return true;
        }
        return false;
    }

    public boolean canEditPaste() {
        return this.m_book.m_cache.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        return this.m_book.m_cache.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        this.m_book.m_cache.clipboard.cancel();
    }

    // true when every cell of the area is empty, ignoring the given cell if any
    private boolean areCellsEmpty(TAreaConst tAreaConst, CellAddress cellAddress) {
        int n;
        int n2;
        int n3 = tAreaConst.getRow2();
        int n4 = tAreaConst.getCol1();
        int n5 = tAreaConst.getCol2();
        for (n = tAreaConst.getRow1(); n <= n3; ++n) {
            for (n2 = n4; n2 <= n5; ++n2) {
                Cell cell;
                // The excluded cell is skipped, and absent cells count as empty.
                if (cellAddress != null && (n == cellAddress.row && n2 == cellAddress.col) || (cell = this.getCell(n, n2)) == null) continue;
                if (!cell.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allCellsInRangeAreEmpty(TAreaConst tAreaConst) {
        return this.areCellsEmpty(tAreaConst, null);
    }

    public boolean isLoneSingleCell(CellAddress cellAddress) {
        // the cell and its direct neighbours, clipped to the sheet bounds
        int n = cellAddress.row != 0 ? cellAddress.row - 1 : cellAddress.row;
        int n2 = cellAddress.col != 0 ? cellAddress.col - 1 : cellAddress.col;
        int n3 = cellAddress.row != 1073741823 ? cellAddress.row + 1 : cellAddress.row;
        int n4 = cellAddress.col != 32767 ? cellAddress.col + 1 : cellAddress.col;
        // The centre cell is excluded, so this is true whenever all neighbours are empty, whatever
        // the cell itself holds.
        return this.areCellsEmpty(new TArea(n, n2, n3, n4), cellAddress);
    }

    /**
     * n is the topmost row the area may grow into, while columns may grow down to 0. The starting
     * bottom and right edges are first clipped to the last used row and column, but only when that
     * last one is not before the area's start.
     */
    public void growRange(TArea tArea, int n) {
        Cell cell;
        int n2 = this.getLastRow();
        int n3 = this.getLastCol();
        int n4 = tArea.getRow1();
        int n5 = tArea.getCol1();
        int n6 = tArea.getRow2() > n2 && n2 >= n4 ? n2 : tArea.getRow2();
        int n7 = tArea.getCol2() > n3 && n3 >= n5 ? n3 : tArea.getCol2();
        boolean bl = false;
        // widen the area while non-empty cells touch its border
        do {
            int n8;
            int n9;
            int n10;
            int n11;
            int n12;
            bl = false;
            n10 = n4;
            n11 = n5;
            n12 = n6;
            int n13 = n7;
            // Each pass scans the one-cell ring around the current area; any non-empty cell found
            // there moves the matching edge and forces another pass.
            n9 = n10 > n ? n10 - 1 : n;
            n8 = n12 < 1073741823 ? n12 + 1 : n12;
            int n14 = n11 > 0 ? n11 - 1 : 0;
            int n15 = n13 < 32767 ? n13 + 1 : n13;
            for (int i = n9; i <= n8; ++i) {
                for (int j = n14; j <= n15; ++j) {
                    if (i >= n4 && i <= n6 && j >= n5 && j <= n7 || (cell = this.getCell(i, j)) == null || cell.isEmpty()) continue;
                    if (i < n4) {
                        n4 = i;
                        bl = true;
                    } else if (i > n6) {
                        n6 = i;
                        bl = true;
                    }
                    if (j < n5) {
                        n5 = j;
                        bl = true;
                        continue;
                    }
                    if (j <= n7) continue;
                    n7 = j;
                    bl = true;
                }
            }
        } while (bl);
        tArea.setRow1(n4);
        tArea.setCol1(n5);
        tArea.setRow2(n6);
        tArea.setCol2(n7);
    }

    /**
     * Arguments are left, top, right and bottom in pixels: l and l3 set the columns, l2 and l4 the
     * rows. Each offset inside its row or column is cast to short.
     */
    public void pixelsToRange(ShapeAnchor eA, long l, long l2, long l3, long l4) {
        this.m_rowInfo.calcRCFromLPosPixels(l2);
        eA.setRow1(this.m_rowInfo.calcIndex);
        eA.m_nR1 = (short)this.m_rowInfo.calcOffset;
        this.m_rowInfo.calcRCFromLPosPixels(l4);
        eA.setRow2(this.m_rowInfo.calcIndex);
        eA.m_nR2 = (short)this.m_rowInfo.calcOffset;
        this.m_colInfo.calcRCFromLPosPixels(l);
        eA.setCol1(this.m_colInfo.calcIndex);
        eA.m_nC1 = (short)this.m_colInfo.calcOffset;
        this.m_colInfo.calcRCFromLPosPixels(l3);
        eA.setCol2(this.m_colInfo.calcIndex);
        eA.m_nC2 = (short)this.m_colInfo.calcOffset;
    }

    /**
     * Takes the same argument order as pixelsToRange, in EMUs.
     */
    public void emusToRange(ShapeAnchor eA, long l, long l2, long l3, long l4) {
        // 635 EMUs per twip
        long l5 = (long)((double)(l / 635L) + 0.5);
        long l6 = (long)((double)(l3 / 635L) + 0.5);
        long l7 = (long)((double)(l2 / 635L) + 0.5);
        long l8 = (long)((double)(l4 / 635L) + 0.5);
        this.m_rowInfo.calcRCFromLPosTwips(l7);
        eA.setRow1(this.m_rowInfo.calcIndex);
        eA.m_nR1 = (short)this.m_rowInfo.calcOffset;
        this.m_rowInfo.calcRCFromLPosTwips(l8);
        eA.setRow2(this.m_rowInfo.calcIndex);
        eA.m_nR2 = (short)this.m_rowInfo.calcOffset;
        this.m_colInfo.calcRCFromLPosTwips(l5);
        eA.setCol1(this.m_colInfo.calcIndex);
        eA.m_nC1 = (short)this.m_colInfo.calcOffset;
        this.m_colInfo.calcRCFromLPosTwips(l6);
        eA.setCol2(this.m_colInfo.calcIndex);
        eA.m_nC2 = (short)this.m_colInfo.calcOffset;
    }

    public ShapeImpl getShape(int n) {
        return (ShapeImpl)this.m_shapes.getObject(n);
    }

    /**
     * Only control shapes react to row or column visibility changes.
     */
    public void rcVisibilityChanged() {
        if (this.hasDrawing()) {
            ShapeImpl shapeImpl;
            Drawing drawing = this.getDrawingImpl();
            for (int i = 0; i < drawing.getShapeCount(); ++i) {
                shapeImpl = drawing.getShapeImpl(i);
                if (!(shapeImpl instanceof ControlShape)) continue;
                ((ControlShape)shapeImpl).updateVisibility();
            }
        }
    }

    public CellFormat getCellFormat(int n, int n2, int n3, int n4) throws CellException {
        return this.getCellFormat(new TArea(n, n2, n3, n4));
    }

    public CellFormat getCellFormat(TAreaConst tAreaConst) throws CellException {
        return this.m_book.getCellFormat(this.sheetIndex, tAreaConst.getRow1(), tAreaConst.getCol1(), this.sheetIndex, tAreaConst.getRow2(), tAreaConst.getCol2());
    }

    /**
     * Builds the selection from the shared m_tmpArea rather than a fresh area.
     */
    RangeSelection createSelection(int n, int n2, int n3, int n4) {
        this.m_tmpArea.set(n, n2, n3, n4);
        return new RangeSelection(this, this.m_tmpArea);
    }

    public RangeApi getRange(int n, int n2, int n3, int n4) {
        return this.createSelection(n, n2, n3, n4).getRangeAPI();
    }

    /**
     * A filter object with no active filters is reported as no auto filter.
     */
    public DataFilters.AutoFilterApi getAutoFilter() {
        if (this.hasDataFilter()) {
            DataFilters.AutoFilterApi autoFilterApi = this.getDataFilter().getAPI();
            return autoFilterApi.getNumFilters() != 0 ? autoFilterApi : null;
        }
        return null;
    }

    public boolean hasAutoFilter() {
        return this.getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return this.hasDataFilter() && this.getDataFilter().isHidingData();
    }

    public void showAllData() throws CellException {
        if (this.hasDataFilter()) {
            this.getDataFilter().showAll(true);
        }
    }

    /**
     * Returns the first anchor decoration that covers the cell. The iterator is released on both
     * return paths.
     */
    public CellDecoration getCellDecoration(int n, int n2) {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n, n2);
        while (iterator.next()) {
            CellDecoration cellDecoration = ((CellAnchor)iterator.get()).getCellDecoration();
            if (cellDecoration == null || !cellDecoration.hit(n, n2)) continue;
            CellDecoration cellDecoration2 = cellDecoration;
            iterator.release();
            return cellDecoration2;
        }
        iterator.release();
        return null;
    }

    /**
     * Rows are clipped to the last used row and columns to each row's last column; absent cells
     * are skipped.
     */
    public void setAttentionFlag(RangeSelection rangeSelection, boolean bl) {
        int n = rangeSelection.getAreaCount();
        while (n-- > 0) {
            int n2;
            TAreaConst tAreaConst = rangeSelection.getAreaConst(n);
            int n3 = Math.min(this.getLastRow(), tAreaConst.getRow2());
            int n4 = tAreaConst.getRow1();
            while (n4 <= n3) {
                n2 = Math.min(this.getLastColForRow(n4), tAreaConst.getCol2());
                for (int i = tAreaConst.getCol1(); i <= n2; ++i) {
                    Cell cell = this.getCell(n4, i);
                    if (cell == null) continue;
                    cell.setNeedsAttention(bl);
                }
                ++n4;
            }
        }
    }

    public void checkAnchors(int n, int n2, int n3, int n4) throws EditException {
        this.checkAnchors(new CheckAnchorVisitor(), n, n2, n3, n4);
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, int n, int n2, int n3, int n4) throws EditException {
        this.checkAnchors(checkAnchorVisitor, CellAnchor.Params.getClearParams((short)6, this, n, n2, n3, n4));
    }

    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, CellAnchor.Params params) throws EditException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
        while (iterator.next() && checkAnchorVisitor.visit((CellAnchor)iterator.get(), params)) {
        }
        iterator.release();
    }

    /**
     * The cache sheet gets index -1 and sheet type 3.
     */
    public static CacheSheet createCacheSheet(Book book) {
        CacheSheet bookSheet = new Sheet(book, -1, true).new CacheSheet();
        bookSheet.getSheet().recalcAll(true);
        bookSheet.getSheet().setSheetType((short)3);
        return bookSheet;
    }

    void copySheet(Sheet sheet, boolean bl) {
        Sheet[] sheetArray;
        CopyContext copyContext = new CopyContext();
        this.m_book.sheetCopier.prepareCopy(sheet, this, null);
        // copy overwrites the name, so the target's own name is saved and restored.
        String string = this.sheetName;
        this.copy(sheet, copyContext);
        this.sheetName = string;
        this.m_book.sheetsChanged();
        if (bl) {
            this.m_book.getCalcEngine().checkSupBooks();
            Book book = sheet.m_book;
            // Maps the source book's sheet numbers to new sheets; only the copied sheet's slot is
            // filled, and the rest stay null.
            sheetArray = new Sheet[book.getSheetCount()];
            sheetArray[sheet.getSheetNumber()] = this;
            this.m_book.getCalcEngine().fixupCopySheets(book, this.m_book, sheetArray);
        }
    }

    public boolean isMatrixScriptInstance() {
        return this.matrixScriptInstance;
    }

    public void setIsMatrixScriptInstance(boolean matrixScriptInstance) {
        this.matrixScriptInstance = matrixScriptInstance;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return this.m_rowInfo.summaryBeforeDetail;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return this.m_colInfo.summaryBeforeDetail;
    }

    /**
     * A new view starts as a copy of the headless view settings.
     */
    SheetViewInfo createSheetViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = new SheetViewInfo(this, bookViewInfo);
        sheetViewInfo.copy(this.getHeadlessSheetViewInfo());
        return this.sheetViewInfos.addInfo(sheetViewInfo);
    }

    void refreshSheetViewInfo(BookViewInfo bookViewInfo) {
        // Drops the entry stored under this view's key.
        this.sheetViewInfos.removeInfo(this.sheetViewInfos.getInfo(bookViewInfo.getViewKey()));
    }

    SheetViewInfo findSheetViewInfo(BookViewInfo bookViewInfo) {
        return this.sheetViewInfos.getInfo(bookViewInfo.getViewKey());
    }

}
