package com.mirafen.ss;

import app.DisplayContext;
import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeUtils;
import com.mirafen.paint.AreaIndex;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.EditException;
import com.mirafen.util.PasteException;
import com.mirafen.util.ShapeException;
import app.filter.DataFilter;
import app.filter.FilterApi;
import pivot.PivotRangeImpl;
import pivot.PivotRangeSource;
import pivot.PivotResources;

/**
 * A worksheet. It holds cell blocks, row and column info, anchored objects, data validations and
 * pivot ranges, and it runs clipboard edits against the book's shared clipboard.
 */
public class Sheet extends CopyableObject implements FieldSettings  {

    CellBlock[] cellBlocks;
    private _Move moveState;
    int minRow;
    int minCol;
    public final Book m_book;
    int maxRow;
    int maxCol;
    int sheetIndex;
    boolean dirty;
    short sheetType;
    String sheetName;
    public RowColInfo m_rowInfo;
    public RowColInfo m_colInfo;
    public final AnchorList m_anchors;
    public final AnchorList m_anchorsEx;
    boolean checkInvalidSheetName;
    public final DVRecord.Array m_datavValidations;
    public GRObject validationBox;
    boolean checkLocked = false;
    private NameTable nameTable;

    /**
     * Returns true to keep visiting. Anchors that extend past the region get checkPartialChange,
     * which can throw EditException to veto the change.
     */
    public static class CheckAnchorVisitor {
        protected boolean visit(CellAnchor anchor, CellAnchor.Params params) throws EditException {
            if ( !anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2()) ){
                anchor.checkPartialChange(params);
            }
            return true;
        }
    }


    /**
     * Re-initializes sheet-bound drawing objects after rows or columns are hidden or shown. Does
     * nothing when the sheet has no drawing.
     */
    public void rcVisibilityChanged(){
        if (!hasDrawing())
            return;
        ShapeDrawing d = getDrawingImpl();
        for (int i = 0; i < d.getShapeCount(); i++){
            ShapeImpl impl = d.getShapeImpl(i);
            if (impl instanceof SheetDrawingObject)
                ((SheetDrawingObject)impl).initialize();
        }
    }

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
            throws CellException {
        return getCellFormat(new TArea(row1, col1, row2, col2));
    }

    public CellFormat getCellFormat(TAreaConst range) throws CellException {
        return m_book.getCellFormat(sheetIndex, range.getRow1(), range.getCol1(), sheetIndex, range.getRow2(), range.getCol2());
    }


    /**
     * The chart of a chart sheet is taken to be shape 0. Any failure to get or cast it yields
     * null.
     */
    public ChartControl getChartSheetFcChartImpl() {
        if (isChartSheet() && hasDrawing()) {
            try {
                return (ChartControl) getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    /*---[ Data Ranges ]------------------------------------------------------------------*/
    private com.mirafen.util.Array dataRanges;
    private com.mirafen.util.Array pivotRanges;

    public int getDataRangeCount() {
        return dataRanges.getSize();
    }

    public void addPivotRange(PivotRangeImpl pivotRange) {
        pivotRanges.add(pivotRange);
    }

    public void removePivotRange(PivotRangeImpl pivotRange) {
        pivotRanges.remove(pivotRange);
    }


    public PivotRangeImpl getPivotRangeImpl(int paramInt) {
        return (PivotRangeImpl) pivotRanges.getObject(paramInt);
    }

    /**
     * Matching ignores case. Ranges are searched from the last added to the first, so a duplicate
     * name resolves to the later range. A null name returns null.
     */
    public PivotRangeImpl getPivotRangeImpl(CharBuffer paramCharBuffer) {
        if (paramCharBuffer == null) {
            return null;
        }
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.getName().equalsIgnoreCase(paramCharBuffer)) {
                return pivotRangeImpl;
            }
        }
        return null;
    }

    public PivotRangeSource getPivotRange(int paramInt) {
        return getPivotRangeImpl(paramInt).getAPI();
    }

    public int getPivotRangeCount() {
        return pivotRanges.getSize();
    }


    /**
     * An anchored pivot range at this exact area wins. Otherwise the first range, counting from
     * the end, whose page area contains the area is returned.
     */
    public PivotRangeImpl getPivotRange(TAreaConst paramCellRange) {
        CellAnchor anchor = (CellAnchor) m_anchors.findItem(paramCellRange, CellAnchor.ePivotRange);
        PivotRangeImpl impl = PivotRangeImpl.fromAnchor(anchor);
        if (impl != null){
            return impl;
        }
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.pageAreaContains(paramCellRange))
            {
                return pivotRangeImpl;
            }
        }
        return null;
    }

    public PivotRangeImpl getPivotRange(CellPosition paramCellOffset) {
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.isUsing(paramCellOffset)) {
                return pivotRangeImpl;
            }
        }
        return null;
    }


    public void getPivotRanges(com.mirafen.util.Array results)
    {
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            results.add(pivotRangeImpl);
        }
    }



    /**
     * A given name that is free is returned as it is. Otherwise the resource base name gets a
     * counter: if base1 and base2 are taken, the result is base3.
     */
    public CharBuffer getPivotRangeDefaultName(CharBuffer paramCharBuffer) {
        if ((paramCharBuffer != null) && (getPivotRangeImpl(paramCharBuffer) == null)) {
            return paramCharBuffer;
        }
        CharBuffer resStr = new CharBuffer(PivotResources.getResources(getBook().getGroup()).getString(
                0x40000001));
        CharBuffer name = new CharBuffer(resStr);
        int i = 1;
        do {
            name.copy(resStr);
            name.append(i++);
        } while (getPivotRangeImpl(name) != null);
        return name;
    }


    /**
     * Copies the range
     */
    public void editCopy(int row1, int col1, int row2, int col2) throws EditException {
        // Anchors fully inside the range are prepared for copying. Anchors that straddle the edge
        // get checkPartialChange, which can throw and stop the copy before the clipboard is
        // filled.
        AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        CellAnchor.Params params;
        m_book.incrementCheckRecalc();

        params = CellAnchor.Params.getEditCopyParams(this, row1, col1, row2, col2);

        while (it.next()) {
            CellAnchor anchor = (CellAnchor) it.get();
            if (anchor.isContainedBy(row1, col1, row2, col2)) {
                if (anchor.copiesWithCells((short) 7)) {
                    anchor.checkEditCopy(params);
                }
            } else {
                anchor.checkPartialChange(params);
            }
        }

        m_book.m_cache.clipboard.copy(this, row1, col1, row2, col2);
        m_book.decrementCheckRecalc();
        it.release();
    }

    /**
     * Cuts the range
     */
    public void editCut(int row1, int col1, int row2, int col2) throws EditException, CellException {
        AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        CellAnchor.Params params;
        m_book.incrementCheckRecalc();
        // Locked cells are checked before any anchor is visited or the clipboard is changed.
        checkLocked(row1, col1, row2, col2, (short) 15);
        params = CellAnchor.Params.getEditCutParams(this, row1, col1, row2, col2);
        while (it.next()) {
            CellAnchor anchor = (CellAnchor) it.get();
            if (anchor.isContainedBy(row1, col1, row2, col2)) {
                if (anchor.movesWithCells()) {
                    anchor.checkEditCut(params);
                }
            } else {
                anchor.checkPartialChange(params);
            }
        }
        m_book.m_cache.clipboard.cut(this, row1, col1, row2, col2);
        m_book.decrementCheckRecalc();
        it.release();
    }


    public TArea m_tmpArea;
    /*---[ Paste ]------------------------------------------------------------------------*/
    public boolean editPaste(int row1, int col1, int row2, int col2, boolean limitToCopySize)
            throws 
            CellException {
        // These start as the requested end cell. A cut pasted from another sheet replaces them
        // with an end sized to the clipboard, so the end notification reports the area actually
        // written.
        int row2$ = row2;
        int col2$ = col2;
        boolean modifyCancelled = false;
        boolean isCancelled = false;
        m_book.incrementCheckRecalc();
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
        // Extended anchors over the clipboard's source area can veto the paste. The loop stops at
        // the first one that cancels.
        while (!isCancelled && it.next()) {
            isCancelled = ((ExtendedAnchor) it.get()).onEditPaste(row1, col1, row2, col2, limitToCopySize);
        }
        it.release();
        switch (clip.getMode()) {
            // Copy mode. A paste on the same sheet into an area that differs from the source but
            // overlaps it forces limitToCopySize on. As a result, the clipboard is cancelled after
            // such a paste.
            case 1:
                if (!isCancelled) {
                    if (!limitToCopySize && clip.getSheet() == this) {
                        m_tmpArea.set(row1, col1, row2, col2);
                        if (!m_tmpArea.equals(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2())) {
                            limitToCopySize = m_tmpArea.intersects(clip.getRow1(), clip.getCol1(),
                                    clip.getRow2(), clip.getCol2());
                        }
                    }
                    // A listener can cancel the edit here. The return value reports that
                    // cancellation to the caller.
                    modifyCancelled = m_book.notifyStartRichModified(ModifyActionEvent.ModifyAction.CTRL_V,
                            sheetIndex, row1, col1, row2, col2,
                            clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    if (!modifyCancelled) {
                        copyRange(row1, col1, row2, col2,
                                clip.getSheet(),
                                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                true, (short) 7, false, true);
                        m_book.notifyEndRichModified(ModifyActionEvent.ModifyAction.CTRL_V,
                                sheetIndex, row1, col1, row2, col2,
                                clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());

                    }
                }
                // This also runs when an extended anchor cancelled the paste, so a caller passing
                // limitToCopySize still empties the clipboard.
                if (limitToCopySize) {
                    clip.cancel();
                }
                break;
            // Cut mode. The clipboard is cancelled afterwards in every case, so a cut can be
            // pasted only once.
            case 2:
                if (!isCancelled) {
                    modifyCancelled = m_book.notifyStartRichModified(ModifyActionEvent.ModifyAction.CTRL_X_CTRL_V,
                            sheetIndex, row1, col1, row2, col2,
                            clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    if (!modifyCancelled) {
                        // Same sheet: the lock check covers a destination the size of the
                        // clipboard, not the requested area. The cells are then moved by the
                        // offset between the source and destination corners.
                        if (clip.getSheet() == this) {
                            checkLocked(row1, col1, row1 + clip.getNrRows() - 1, col1 + clip.getNrCols() - 1,
                                    (short) 15);
                            move(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(), row1 - clip.getRow1(),
                                    col1 - clip.getCol1(), false, false, true, true, 0);
                        } else {
                            // Another sheet: the destination takes the clipboard's size. For
                            // example, source rows 2..4 pasted at row 10 give a destination end
                            // row of 12.
                            row2$ = row1 + (clip.getRow2() - clip.getRow1());
                            col2$ = col1 + (clip.getCol2() - clip.getCol1());
                            // 1048575 and 16383 are the last row and column indexes this class
                            // allows, the same edges isLoneSingleCell clamps to.
                            if (row2$ > 1048575 || col2$ > 16383) {
                                throw new EditException(EditException.ePasteOverflowsSheet);
                            }

                            copyRange(row1, col1, row2$, col2$,
                                    clip.getSheet(),
                                    clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                    false, (short) 7, true, true);
                            // The cells are written to the destination first. Only then is the
                            // source area on the other sheet cleared.
                            clip.getSheet().cutPasteBlocks(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                    false, (short) 0, (short) 7, false, true, true, true);
                        }
                        m_book.notifyEndRichModified(
                                ModifyActionEvent.ModifyAction.CTRL_X_CTRL_V,
                                sheetIndex, row1, col1, row2$, col2$,
                                clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    }
                }
                clip.cancel();
                break;
            // Mode 0, an empty clipboard, and any other mode end here.
            default:
                throw new PasteException();
        }
        m_book.decrementCheckRecalc();
        return modifyCancelled;
    }

    /**
     * Paste contents of the clipboard to the sheet at (row1,col1,row2,col2)
     */
    public void editPasteSpecial(int row1, int col1, int row2, int col2, short options)
            throws ShapeException, EditException, FormulaParseException, 
            CellException {
        // Only the low three option bits are accepted. Any other bit is rejected before the
        // clipboard is touched.
        if ((options & ~7) != 0){
            throw new FormulaParseException(FormulaParseException.eGeneric);
        }
        m_book.incrementCheckRecalc();
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        boolean isCancelled = false;
        AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
        while (!isCancelled && it.next()) {
            isCancelled = ((ExtendedAnchor) it.get()).onEditPasteSpecial(row1, col1, row2, col2, options);
        }
        it.release();
        // Paste special only works from a copy. A cut clipboard throws.
        switch (clip.getMode()) {
            case 1:
                if (!isCancelled) {
                    copyRange(row1, col1, row2, col2, clip.getSheet(), clip.getRow1(), clip.getCol1(), clip.getRow2(),
                            clip.getCol2(), true, options, false, true);
                }
                break;
            default:
                throw new PasteException();
        }
        m_book.decrementCheckRecalc();
    }

    /**
     * Resizes the paste target to fit the clipboard. Returns false if the clipboard is empty or
     * the sizes already match, and true if the range was changed.
     */
    public boolean adjustPasteRange(TArea range) throws EditException {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        if (clip.getMode() == 0) {
            return false;
        }
        int clipRows = clip.getRow2() - clip.getRow1() + 1;
        int clipCols = clip.getCol2() - clip.getCol1() + 1;
        if (range.getNrRows() == clipRows && range.getNrCols() == clipCols) {
            return false;
        }
        int rows = clipRows;
        int cols = clipCols;
        // In copy mode a larger target is kept as a whole number of tiles. For example, 3
        // clipboard rows into a 10-row target gives 9 rows. A target smaller than the clipboard,
        // or any cut, takes the clipboard's size.
        if (clip.getMode() == 1) {
            /*
             *  round a larger paste area down to a whole multiple of the clipboard size.
             */
            if (clipRows < range.getNrRows()) {
                rows = range.getNrRows() - (range.getNrRows() % clipRows);
            }
            if (clipCols < range.getNrCols()) {
                cols = range.getNrCols() - (range.getNrCols() % clipCols);
            }
        }
        // The check is on the exclusive end. Row1 100000 plus 948577 rows reaches 1048577 and
        // throws.
        if (range.getRow1() + rows > 1048576 ||
                range.getCol1() + cols > 16384) {
            throw new EditException(EditException.ePasteOverflowsSheet);
        }
        range.setRow2(range.getRow1() + rows - 1);
        range.setCol2(range.getCol1() + cols - 1);
        return true;
    }

    public boolean canEditPaste() {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        return clip.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        return clip.getMode() == 1;
    }

    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }

    /**
     * Returns true when no cell of the range, apart from the given cell, holds content.
     */
    private boolean allCellsEmpty(TAreaConst paramCellRange, CellOffset cell) {
        int row2 = paramCellRange.getRow2();
        int col1 = paramCellRange.getCol1();
        int col2 = paramCellRange.getCol2();
        int row = paramCellRange.getRow1();
        for (; row <= row2; row++) {
            for (int col = col1; col <= col2; col++) {
                if (cell != null && row == cell.row && col == cell.col) {
                    continue;
                }
                SheetCell node = getCell(row, col);
                if ((node == null) || node.isEmpty()) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    public boolean allCellsInRangeAreEmpty(TAreaConst paramCellRange) {
        return allCellsEmpty(paramCellRange, null);
    }

    /**
     * Checks the 3x3 block around the cell, clipped at the sheet edges. A corner cell therefore
     * checks only a 2x2 block.
     */
    public boolean isLoneSingleCell(CellOffset cell) {
        int row1 = cell.row != 0 ? cell.row - 1 : cell.row;
        int col1 = cell.col != 0 ? cell.col - 1 : cell.col;
        int row2 = cell.row != 1048575 ? cell.row + 1 : cell.row;
        int col2 = cell.col != 16383 ? cell.col + 1 : cell.col;
        return allCellsEmpty(new TArea(row1, col1, row2, col2), cell);
    }

    /**
     * Expands the range to take in every non-empty cell touching it, and repeats until a pass adds
     * nothing. For example, A1 with B2 filled grows to A1:B2, and the next pass then looks around
     * that. Rows above regionStart are never scanned.
     */
    public void growRange(TArea paramCellRange, int regionStart) {
        boolean invalid;
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int row1 = paramCellRange.getRow1();
        int col1 = paramCellRange.getCol1();
        // The end is clipped to the last used row or column. It is left alone when the range
        // starts past that point, so the range never ends up inverted.
        int row2 = ((paramCellRange.getRow2() <= lastRow) || (lastRow < row1)) ? paramCellRange.getRow2() : lastRow;
        int col2 = ((paramCellRange.getCol2() <= lastCol) || (lastCol < col1)) ? paramCellRange.getCol2() : lastCol;
        do {
            invalid = false;
            int row1$ = row1;
            int col1$ = col1;
            int row2$ = row2;
            int col2$ = col2;
            int row = (row1$ <= regionStart) ? regionStart : row1$ - 1;
            // The ring stops at the sheet's last row and column index rather than stepping outside
            // the sheet.
            int rowEnd = (row2$ >= 1048575) ? row2$ : row2$ + 1;
            for (; row <= rowEnd; row++) {
                int col = (col1$ <= 0) ? 0 : col1$ - 1;
                int colEnd = (col2$ >= 16383) ? col2$ : col2$ + 1;
                for (; col <= colEnd; col++) {
                    if ((row < row1) || (row > row2) || (col < col1) || (col > col2)) {
                        SheetCell node = getCell(row, col);
                        if ((node == null) || node.isEmpty()) {
                            continue;
                        }
                        if (row < row1) {
                            row1 = row;
                            invalid = true;
                        } else if (row > row2) {
                            row2 = row;
                            invalid = true;
                        }
                        if (col < col1) {
                            col1 = col;
                            invalid = true;
                        } else if (col > col2) {
                            col2 = col;
                            invalid = true;
                        }
                    }
                }
            }
        } while (invalid);
        paramCellRange.setRow1(row1);
        paramCellRange.setCol1(col1);
        paramCellRange.setRow2(row2);
        paramCellRange.setCol2(col2);
    }


    /**
     * This overwrites m_tmpArea, the same scratch area editPaste uses.
     */
    LockResult getRangeImpl(int row1, int col1, int row2, int col2) {
        m_tmpArea.set(row1, col1, row2, col2);
        return new LockResult(this, m_tmpArea);
    }

    public SelectionRange getRange(int row1, int col1, int row2, int col2) {
        return getRangeImpl(row1, col1, row2, col2).getRangeAPI();
    }

    
    /**
     * A data filter with no filter columns counts as no auto filter.
     */
    public FilterApi getAutoFilter() {
        if (hasDataFilter()) {
            FilterApi result = getDataFilter().getAPI();
            if (result.getNumFilters() == 0)
                result = null;
            return result;
        } else
            return null;
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasDataFilter() &&
                getDataFilter().isHidingData();
    }

    /**
     * To show all data after applying filter on data
     *
     * @throws com.mirafen.CellException
     */
    public void showAllData() throws CellException {
        DataFilter filter;
        if (hasDataFilter()) {
            filter = getDataFilter();
            filter.showAll(true);
        }
    }

    /**
     * Returns the decoration of the first anchor over the cell whose own hit test covers it. The
     * iterator is released on both exits.
     */
    public HitTestableShape getCellDecoration(int row, int col) {
        AreaIndex.Iterator it = m_anchors.getIterator(null, row, col, row, col);
        while (it.next()) {
            CellAnchor anchor = (CellAnchor) it.get();
            HitTestableShape decoration = anchor.getCellDecoration();
            if (
                    decoration != null &&
                            decoration.hit(row, col)) {
                it.release();
                return decoration;
            }
        }
        it.release();
        return null;
    }

    /**
     * Each row is walked only as far as its last used column, and rows past the sheet's last row
     * are skipped. Cells that do not exist are left alone.
     */
    public void setAttentionFlag(LockResult range, boolean needsAttention) {
        int areaCount = range.getAreaCount();
        while (areaCount-- > 0) {
            TAreaConst area = range.getAreaConst(areaCount);
            int rowEnd = Math.min(getLastRow(), area.getRow2());
            for (int row = area.getRow1(); row <= rowEnd; row++) {
                int colEnd = Math.min(getLastColForRow(row), area.getCol2());
                for (int col = area.getCol1(); col <= colEnd; col++) {
                    SheetCell node = getCell(row, col);
                    if (node != null) {
                        node.setNeedsAttention(needsAttention);
                    }
                }
            }
        }
    }

    /**
     * Visits the anchors intersecting the specified cell region; anchors that extend beyond
     * the region get their checkPartialChange method called.
     */
    public void checkAnchors(int row1, int col1, int row2, int col2)
            throws EditException {
        checkAnchors(new CheckAnchorVisitor(), row1, col1, row2, col2);
    }

    /**
     * Passes the anchors intersecting the specified cell region to the visitor.
     */
    public void checkAnchors(CheckAnchorVisitor visitor, int row1, int col1, int row2, int col2)
            throws EditException {
        checkAnchors(visitor, CellAnchor.Params.getClearParams((short) 6, this, row1, col1, row2, col2));
    }


    public void checkAnchors(CheckAnchorVisitor visitor, CellAnchor.Params checkParams)
            throws EditException {

        AreaIndex.Iterator it = m_anchors.getIterator(null, checkParams.getRow1(), checkParams.getCol1(), checkParams.getRow2(), checkParams.getCol2());
        boolean ret = true;
        // Visiting stops as soon as the visitor returns false.
        while (ret && it.next()) {
            ret = visitor.visit((CellAnchor) it.get(), checkParams);
        }
        it.release();
    }


    /**
     * The cache sheet has index -1 and is flagged as a cache before it is returned.
     */
    public static CacheSheet createCacheSheet(Book book) {
        CacheSheet sheet = (new Sheet(book, -1, true)).new CacheSheet();
        sheet.getSheet().setCacheFlag(true);
        sheet.getSheet().setSheetType((short) 3);
        return sheet;
    }

    /*---[ copy ]--------------------------------------------------------------------------*/
    public void copyAll(Sheet source, boolean copyNames) {
        CopyInfo context = new CopyInfo();
        m_book.definedNames.copySheetNames(source, this, null);
        String name = sheetName;
        copy(source, context);
        sheetName = name;
        m_book.updateViewInfos();
        if (copyNames) {
            m_book.getCalcEngine().checkSupBooks();
            Book book = source.m_book;
            // Only the source sheet's slot maps to this sheet. The other slots stay null.
            Sheet[] sheets = new Sheet[book.getSheetCount()];
            sheets[source.getSheetNumber()] = this;
            m_book.getCalcEngine().fixupCopySheets(book, m_book, sheets);
        }
    }

    public void copySheetLevelNames(Sheet source) {
        m_book.definedNames.copySheetNames(source, this, null);
    }

    /**
     * Existing row and column info is cleared so that only the source's entries remain.
     */
    public void copySheetRowColInfo(Sheet source) {
        CopyInfo context = new CopyInfo(this, source);
        m_rowInfo.clear();
        m_colInfo.clear();
        m_rowInfo.copy(source.m_rowInfo, context);
        m_colInfo.copy(source.m_colInfo, context);
    }

    private boolean matrixScriptInstance;

    public boolean isMatrixScriptInstance() {
        return matrixScriptInstance;
    }

    public void setIsMatrixScriptInstance(boolean value) {
        matrixScriptInstance = value;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return m_rowInfo.summaryBeforeDetail;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return m_colInfo.summaryBeforeDetail;
    }


    private final SheetViewInfoCollection viewInfos;

    SheetViewInfo createSheetViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = new SheetViewInfo(this, bookViewInfo);
        sheetViewInfo.copy(getHeadlessSheetViewInfo());
        return viewInfos.addViewInfo(sheetViewInfo);
    }

    /**
     * Drops this sheet's view info for the given book view.
     */
    void applyBookView(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = viewInfos.getViewInfo2(bookViewInfo.getId());
        viewInfos.removeViewInfo(sheetViewInfo);
    }

    SheetViewInfo getSheetViewInfo(BookViewInfo bookViewInfo) {
        return viewInfos.getViewInfo2(bookViewInfo.getId());
    }

    /**
     * Does not create anything. Without a view info for this book view, the headless one is
     * returned.
     */
    SheetViewInfo createViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = viewInfos.getViewInfo2(bookViewInfo.getId());
        return sheetViewInfo != null ? sheetViewInfo : getHeadlessSheetViewInfo();
    }

    void setDisplayFlag(boolean display, DisplayContext context) {
        dirty = display;
    }

    /**
     * The copy target and shape mapping are set up before row and column info is prepared.
     */
    void copySheetInfo(Sheet source, ComputeContext context) {
        source.setDstCopy(this, context);
        ShapeUtils.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
        m_rowInfo.prepareCopy(source.m_rowInfo);
        m_colInfo.prepareCopy(source.m_colInfo);
    }

    /**
     * Returns the transient shape used for data validation, creating it on first use.
     */
    public GRObject getValidationBox() {
        if (validationBox == null) {
            try {
                int protection = suspendProtection();
                validationBox = addGRObject((short) 20, 0.0, 0.0, 0.0, 0.0);
                validationBox.setName("delete");
                validationBox.setPos(0.0, 0.0, 0.0, 0.0);
                validationBox.getShapeImpl().setTransient(true);
                ClientAnchorImpl anchor = (ClientAnchorImpl) validationBox.getShapeImpl()
                        .getClientAnchorReadOnly();
                anchor.m_bDontMove = false;
                anchor.m_bDontSize = true;
                resumeProtection(protection);
            } catch (CellException e) {}
        }
        return validationBox;
    }

    public DVRecord getValidation(int i) {
        return m_datavValidations.get(i);
    }

    public void removeDVRecord(DVRecord record) {
        m_datavValidations.remove(record);
    }
}
