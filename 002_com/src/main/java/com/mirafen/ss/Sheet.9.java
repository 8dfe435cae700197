package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.AutoShape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.AreaIndex;
import com.mirafen.util.EditException;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.SheetBase;

import java.util.ArrayList;

public class Sheet extends SheetBase implements ChartAccess {

    private byte[] sheetLayoutData;

    private int sheetTabColor;

    private ArrayList controls;

    private boolean useAlternateContent;

    private HeaderFooterShapes headerFooterShapes;

    private NameTable listObjects;

    boolean locksChecked = false;

    public void setUseAlternateContent(boolean b) {
        this.useAlternateContent = b;
    }

    /**
     * View over this sheet's fields, holding no state of its own, so each getRWSheet() call can
     * return a new instance. In protectionFlags a set bit means the action is allowed. Each
     * is*Locked() returns true while its bit is clear, and passing true to a setter clears the
     * bit.
     */
    public class RWSheetImpl {

        private RWSheetImpl() {
        }

        /**
         * Updates both the default size and the default RowColInfo entry, keeping that entry's
         * flags and auto-size setting. Sheet.setDefaultColumnWidth changes only the default size.
         */
        public void setDefaultColumnWidth(int width) {
            m_colInfo.setDefaultSize(width, false);
            RowColInfo info = m_colInfo.getDefault();
            info.setSize(width, info.flags, info.isAutoSize());
        }

        /**
         * Like setDefaultColumnWidth, this also rewrites the default row entry's size, keeping its
         * flags and auto-size setting.
         */
        public void setDefaultRowHeight(int height) {
            m_rowInfo.defaultSize = height;
            RowColInfo info = m_rowInfo.getDefault();
            info.setSize(height, info.flags, info.isAutoSize());
        }

        public void setDefRowHeightAuto(boolean auto) {
            m_rowInfo.defaultAutoSize = auto;
        }

        public boolean isObjectsLocked() {
            return (protectionFlags & 1) == 0;
        }

        public void setObjectsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~1;
            } else {
                protectionFlags |= 1;
            }
        }

        public boolean isScenariosLocked() {
            return (protectionFlags & 2) == 0;
        }

        public void setScenariosLocked(boolean d) {
            if (d) {
                protectionFlags &= ~2;
            } else {
                protectionFlags |= 2;
            }
        }

        public boolean isAutoFilterLocked() {
            return (protectionFlags & 0x1000) == 0;
        }

        public void setAutoFilterLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x1000;
            } else {
                protectionFlags |= 0x1000;
            }
        }

        public boolean isDeleteColumnsLocked() {
            return (protectionFlags & 0x100) == 0;
        }

        public void setDeleteColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x100;
            } else {
                protectionFlags |= 0x100;
            }
        }

        public boolean isDeleteRowsLocked() {
            return (protectionFlags & 0x200) == 0;
        }

        public void setDeleteRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x200;
            } else {
                protectionFlags |= 0x200;
            }
        }

        public boolean isFormatCellsLocked() {
            return (protectionFlags & 0x4) == 0;
        }

        public void setFormatCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x4;
            } else {
                protectionFlags |= 0x4;
            }
        }

        public boolean isFormatColumnsLocked() {
            return (protectionFlags & 0x8) == 0;
        }

        public void setFormatColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x8;
            } else {
                protectionFlags |= 0x8;
            }
        }

        public boolean isFormatRowsLocked() {
            return (protectionFlags & 0x10) == 0;
        }

        public void setFormatRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x10;
            } else {
                protectionFlags |= 0x10;
            }
        }

        public boolean isInsertColumnsLocked() {
            return (protectionFlags & 0x20) == 0;
        }

        public void setInsertColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x20;
            } else {
                protectionFlags |= 0x20;
            }
        }

        public boolean isInsertHyperlinksLocked() {
            return (protectionFlags & 0x80) == 0;
        }

        public void setInsertHyperlinksLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x80;
            } else {
                protectionFlags |= 0x80;
            }
        }

        public boolean isInsertRowsLocked() {
            return (protectionFlags & 0x40) == 0;
        }

        public void setInsertRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x40;
            } else {
                protectionFlags |= 0x40;
            }
        }

        public boolean isPivotTablesLocked() {
            return (protectionFlags & 0x2000) == 0;
        }

        public void setPivotTablesLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x2000;
            } else {
                protectionFlags |= 0x2000;
            }
        }

        public boolean isSelectLockedCellsLocked() {
            return (protectionFlags & 0x400) == 0;
        }

        public void setSelectLockedCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x400;
            } else {
                protectionFlags |= 0x400;
            }
        }

        public boolean isSelectUnlockedCellsLocked() {
            return (protectionFlags & 0x4000) == 0;
        }

        public void setSelectUnlockedCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x4000;
            } else {
                protectionFlags |= 0x4000;
            }
        }

        /**
         * Whole-sheet protection is held in the dirty field, not in protectionFlags.
         * _Clear.execute() reads the same field.
         */
        public boolean isSheetLocked() {
            return dirty;
        }

        public void setSheetLocked(boolean d) {
            dirty = d;
        }

        public boolean isSortLocked() {
            return (protectionFlags & 0x800) == 0;
        }

        public void setSortLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x800;
            } else {
                protectionFlags |= 0x800;
            }
        }

        public short getProtectionPassword() {
            return passwordType;
        }

        public void setProtectionPassword(short d) {
            passwordType = d;
        }

        public boolean isChartSheet() {
            return Sheet.this.isChartSheet();
        }

    };

    /**
     * Scans from the last record to the first, so where records overlap the most recently added
     * one wins.
     */
    public DVRecord getValidation(int iRow, int iCol) {
        int iCount = this.getValidationCount();
        while (iCount-- > 0) {
            DVRecord validation = this.getValidation(iCount);
            if (validation.contains(iRow, iCol)) {
                return validation;
            }
        }
        return null;
    }

    public void addValidation(DVRecord validation) {
        this.m_datavValidations.add(validation);
    }

    public void removeValidations(TAreaConst[] iArea) {
        for (int i = 0; i < iArea.length; ++i) {
            this.removeValidations(iArea[i]);
        }
    }

    public void removeValidations(TAreaConst iArea) {
        this.removeValidations(iArea.getRow1(), iArea.getCol1(), iArea.getRow2(), iArea.getCol2());
    }

    /**
     * Rows are updated before the records are trimmed. Any record left with no area is then
     * dropped.
     */
    public void removeValidations(int iRow1, int iCol1, int iRow2, int iCol2) {
        this.updateRows(iRow1, iRow2, false, true);

        // Walks backwards so that removals done through the record do not shift records still to
        // be visited.
        for (int i = this.getValidationCount() - 1; i >= 0; i--) {
            DVRecord rec = this.getValidation(i);
            if (rec.intersects(iRow1, iCol1, iRow2, iCol2)) {
                rec.remove(iRow1, iCol1, iRow2, iCol2);
            }
        }
        this.removeEmptyValidations();
    }

    /**
     * Drops records that have no areas left or have type 0. Iterating from the end keeps indices
     * valid while removing.
     */
    private void removeEmptyValidations() {
        for (int i = this.getValidationCount() - 1; i >= 0; i--) {
            DVRecord rec = this.getValidation(i);
            if (rec.getAreaCount() == 0 || rec.getType() == 0) {
                // This record has no areas that exist in this sheet...
                rec.remove();
                m_datavValidations.remove(rec);
            }
        }
    }

    /**
     * Existing validations are first cleared from the target areas so each cell ends up in at most
     * one record. If an equal record already exists, the areas are merged into it instead of
     * adding a duplicate. A null validation only clears the areas.
     */
    public void addValidation(DVRecord validation, TAreaConst iAreas[]) {
        this.removeValidations(iAreas);

        if (validation != null && iAreas != null) {
            DVRecord valid = null;

            int recordCount = this.getValidationCount();
            for (int i = 0; i < recordCount; i++) {
                DVRecord record = this.getValidation(i);
                if (record.equals(validation)) {
                    valid = record;
                    break;
                }
            }

            if (valid == null) {
                valid = validation;
                m_datavValidations.add(validation);
            }

            Region area = new Region();
            for (int i = 0; i < iAreas.length; ++i) {
                area.add(iAreas[i]);
            }
            valid.add(area);
        }
        this.removeEmptyValidations();
    }

    public int getValidationCount() {
        return m_datavValidations.getSize();
    }

    /**
     * Unlike getValidation(row, col), this returns the first matching record in list order.
     */
    public DVRecord getDVRecord(TAreaConst area) {

        int iCount = this.getValidationCount();
        for (int i = 0; i < iCount; i++) {

            DVRecord validation = this.getValidation(i);
            if (validation.contains(area)) {
                return validation;
            }
        }
        return null;
    }

    public void setDefaultRowHeight(int height) {
        this.m_rowInfo.defaultSize = height;
    }

    public void setDefRowHeightAuto(boolean auto) {
        m_rowInfo.defaultAutoSize = auto;
    }

    public void setDefaultColumnWidth(int width) {
        m_colInfo.setDefaultSize(width, false);
    }

    public Pivot.PivotRangeImpl makePivotRange() {
        return new Pivot.PivotRangeImpl(this.m_book, this);
    }

    public byte[] getSheetLayoutData() {
        return sheetLayoutData;
    }

    public void setSheetLayoutData(byte[] f) {
        this.sheetLayoutData = f;
    }

    public int getSheetTabColor() {
        return sheetTabColor;
    }

    public void setSheetTabColor(int f) {
        this.sheetTabColor = f;
    }

    public RWSheetImpl getRWSheet() {
        return new RWSheetImpl();
    }

    public ArrayList getControls() {
        if (controls == null) {
            controls = new ArrayList();
        }
        return controls;
    }

    public boolean isUseAlternateContent() {
        return useAlternateContent;
    }

    public HeaderFooterShapes getHeaderFooterShapes() {
        if (headerFooterShapes == null) {
            headerFooterShapes = new HeaderFooterShapes(this);
        }
        return headerFooterShapes;
    }

    /**
     * Counts only AutoShapes whose m_eShape is 4. Other shapes are ignored.
     */
    public int getCommentsCount() {
        int commentsCount = 0;
        int shapeCount = this.getDrawingImpl().getShapeCount();
        for (int i = 0; i < shapeCount; i++) {
            ShapeImpl shape = this.getDrawingImpl().getShapeImpl(i);
            if (shape instanceof AutoShape) {
                // shape type 4 is a cell comment
                if (shape.m_eShape == 4) {
                    commentsCount++;
                }
            }
        }
        return commentsCount;
    }

    public void clearAllComments() throws MissingImageMapException {
        int shapeCount = this.getDrawingImpl().getShapeCount();
        // Deletes from the last index down, so deleting a shape does not shift the shapes still to
        // be checked.
        while (shapeCount > 0) {
            ShapeImpl shape = this.getDrawingImpl().getShapeImpl(--shapeCount);
            if (shape instanceof AutoShape) {
                if (shape.m_eShape == 4) {
                    this.getDrawingImpl().deleteShape(shape);
                }
            }
        }
    }

    public NameTable getListObjects() {
        if (listObjects == null) {
            listObjects = new NameTable();
        }
        return listObjects;
    }

    /**
     * Clears a cell block in two phases. The constructor collects the affected anchors and runs
     * the checks that can throw (checkDie, checkPartialChange, checkLocked), before any cell is
     * touched. execute() then applies the clear. release() unlinks the collected anchors.
     */
    private class _Clear {

        int firstRow, firstCol, lastRow, lastCol;

        boolean clearRows, processAnchors, fillFormatCells, preserveAutoFilters;

        short changeFlags, clearType;

        private final CellAnchor.Fragmenter fragmenter;

        CellAnchor dyingAnchors;
        CellAnchor.Params params;
        /**
         * checkPartialChange may throw, which aborts the clear. The anchor is queued for splitting
         * only when anchors are being processed.
         */
        private void handlePartialChange(CellAnchor anchor) throws EditException {
            anchor.checkPartialChange(params);
            if (processAnchors) {
                if (anchor.fragmentOnPartialChange()) {
                    fragmenter.add(anchor);
                }
            }
        }

        void execute() {

            // Rows below the sheet's last used row hold no cells, so the cell loop stops there.
            // The format and fill passes still use the full range.
            int formatLastRow = this.lastRow;
            if (formatLastRow > Sheet.this.getRow2()) {
                formatLastRow = Sheet.this.getRow2();
            }

            boolean resetRowHeights = false;
            boolean resetColumnWidths = false;
            boolean resetFormat = (this.clearType & 1) != 0;
            // Formats are compared by identity below. A derived copy therefore never equals the
            // default format, so with preserveAutoFilters on a protected sheet cells are blanked
            // one by one rather than dropped.
            CellFormat2 format = this.preserveAutoFilters
                    && Sheet.this.dirty ? Sheet.this.m_book.m_formats.derive(Sheet.this.m_book
                    .getDefaultFormat()) : Sheet.this.m_book.getDefaultFormat();

            if (resetFormat) {

                // Rows 0..1048575 cover a whole column (2^20 rows). Columns 0..16383 cover a whole
                // row (2^14 columns). Only then is the row or column format set directly.
                // Otherwise format cells may need to be recreated afterwards.
                if (this.firstRow == 0 && this.lastRow == 1048575) {
                    // whole columns: set the column format
                    Sheet.this.m_colInfo.setFormat(this.firstCol, this.lastCol, format);
                } else {
                    resetColumnWidths = true;
                }

                if (this.firstCol == 0 && this.lastCol == 16383) {
                    // whole rows: set the row format
                    Sheet.this.m_rowInfo.setFormat(this.firstRow, this.lastRow, format);
                } else {
                    resetRowHeights = true;
                }
            }

            // Every touched cell is stamped with this change count.
            int currentSaveLoadState = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();

            for (int row = this.firstRow; row <= formatLastRow; row++) {

                if (this.clearRows) {
                    Sheet.this.clearRow(row);
                } else {

                    CellArray cg = Sheet.this.m_rows.get(row);
                    if (cg != null) {
                        if ((this.clearType & 3) == 3
                                && (format == Sheet.this.m_book.getDefaultFormat() || !this.fillFormatCells)) {
                            // No need to create empty style cells, just remove any
                            // existing cells...
                            cg.clear(this.firstCol, this.lastCol - this.firstCol + 1);
                        } else {
                            // Stops at the row's last cell, since no cells exist past it.
                            int formatLastCol = cg.getCell2();
                            if (formatLastCol > this.lastCol) {
                                formatLastCol = this.lastCol;
                            }

                            for (int col = this.firstCol; col <= formatLastCol; col++) {

                                SheetCell yz = cg.m_cells[col];
                                if (yz != null) {

                                    yz.setLastChangeCount( currentSaveLoadState );

                                    if ((this.clearType & 1) != 0) {
                                        yz.setFormat(format);
                                    } else {

                                        // Without a format reset, a cell already in the target
                                        // format carries nothing worth keeping and is removed.
                                        // Other cells keep their format and lose their value.
                                        CellFormat2 f = yz.getFormat();
                                        if (f == format) {
                                            // If we are clearing the cell and the format is the same then remove
                                            // the cell...
                                            cg.clear(col);
                                        } else {
                                            // Make sure any previous value is blanked out...
                                            if (yz.isExtendedCell()) {
                                                // An extended cell is replaced by a plain cell that
                                                // carries only its old format, instead of being
                                                // blanked in place.
                                                cg.clear(col);
                                                yz = new SheetCell(Sheet.this, f);
                                                cg.setCell(col, yz);
                                            } else {
                                                yz.clearValue();
                                            }
                                        }
                                    }
                                    yz.setHyperlinkFollowed(false);
                                }
                            }
                        }

                        // Releases the row's storage if clearing left it with fewer cells.
                        Sheet.this.m_rows.shrink(row);
                    }
                }
            }

            if (this.fillFormatCells) {
                if (resetRowHeights) {
                    // recreate format cells where the row format differs
                    for (int row = this.firstRow; row <= this.lastRow;) {
                        RowColInfo rowIfno = Sheet.this.getRowInfo(row);
                        if (rowIfno.getFormat() != format) {
                            int lastRow = rowIfno.getLastRC();
                            if (lastRow > this.lastRow) {
                                lastRow = this.lastRow;
                            }

                            Sheet.this.createNewValueCells(row, this.firstCol, lastRow,
                                    this.lastCol, format);
                            row = rowIfno.getLastRC() + 1;
                        } else {
                            row = rowIfno.getLastRC() + 1;
                        }
                    }
                }
                if (resetColumnWidths) {
                    // recreate format cells where the column format differs
                    for (int col = this.firstCol; col <= this.lastCol;) {
                        RowColInfo colInfo = Sheet.this.getColInfo(col);
                        if (colInfo.getFormat() != format) {
                            int lastCol = colInfo.getLastRC();
                            if (lastCol > this.lastCol) {
                                lastCol = this.lastCol;
                            }

                            Sheet.this.createNewValueCells(this.firstRow, col, this.lastRow,
                                    lastCol, format);
                            col = colInfo.getLastRC() + 1;
                        } else {
                            col = colInfo.getLastRC() + 1;
                        }
                    }
                }
            }

            // Anchors fully inside the range are deleted before partially covered ones are split,
            // so split fragments never include a dying anchor.
            for (CellAnchor a = this.dyingAnchors; a != null; a = a.getNextHit()) {
                a.deleteAnchor(Sheet.this, false);
            }
            this.fragmenter.apply();

            Sheet.this.shrink();

            Sheet.this.m_book.m_relatedBooks.clearedCells();

            Sheet.this.refreshAfterClear();
            Sheet.this.m_book.afterCellsChanged();

            // Row updates run last, after cells, anchors and the book have been refreshed.
            Sheet.this.updateRows(this.firstRow, this.lastRow, false, true);
        }

        void release() {
            AnchorCollection.clearAnchorHits(this.dyingAnchors);
            this.params = null;
        }

        _Clear(int iRow1, int iCol1, int iRow2, int iCol2, boolean clearRows, short changeFlags,
                short clearType, boolean fillFormatCells, boolean processAnchors,
                boolean preserveAutoFilters, boolean moved) throws CellException, EditException {

            this.fragmenter = new Fragmenter();
            this.firstRow = iRow1;
            this.firstCol = iCol1;
            this.lastRow = iRow2;
            this.lastCol = iCol2;

            this.clearRows = clearRows;
            this.changeFlags = changeFlags;
            this.clearType = clearType;
            this.fillFormatCells = fillFormatCells;
            this.processAnchors = processAnchors;
            this.preserveAutoFilters = preserveAutoFilters;

            // A clear of type 1 also sets 0x4000 in the stored change flags.
            if (this.clearType == 1) {
                this.changeFlags |= 0x4000;
            }
            boolean forCellsMoved = false;
            if (processAnchors) {

                this.params = CellAnchor.Params.getClearParams(this.clearType, Sheet.this,
                        iRow1, iCol1, iRow2, iCol2);

                // If any anchors intersect this point we may need to chop the anchor into a number
                // of dedicated fragments

                do {

                    if (this.dyingAnchors != null) {
                        this.dyingAnchors.clearHits();
                        this.dyingAnchors = null;
                    }

                    AreaIndex.Iterator iterator = Sheet.this.m_anchors.getIterator(
                            null, this.firstRow, this.firstCol, this.lastRow, this.lastCol);
                    while (iterator.next()) {

                        CellAnchor anchor = (CellAnchor) iterator.get();
                        // With preserveAutoFilters on, autofilter anchors survive even when inside
                        // the range.
                        if (this.preserveAutoFilters && anchor.getType() == CellAnchor.eAutoFilter) {
                            // do not destroy autofilter anchors...
                            continue;
                        }

                        if (anchor.isContainedBy(iRow1, iCol1, iRow2, iCol2)) {
                            // On a move, anchors that move with their cells are collected. On a
                            // clear, anchors that die with this clear type are collected after
                            // checkDie(), which may throw.
                            if (moved ? anchor.movesWithCells() : anchor.diesWithCells(this.clearType)) {
                                if (!moved) {
                                    // prepare to die...
                                    anchor.checkDie(this.params);
                                }
                                // Dying anchors form a singly linked list through their hit link,
                                // newest first.
                                anchor.setNextHit(this.dyingAnchors);
                                this.dyingAnchors = anchor;
                            }
                        } else {
                            this.handlePartialChange(anchor);
                        }
                    }
                    iterator.release();
                } while (this.fragmenter.fragment(iRow1, iCol1, iRow2, iCol2));
            }

            // Runs after the anchor checks and before any change, so a locked range fails with the
            // sheet still unmodified.
            Sheet.this.checkLocked(iRow1, iCol1, iRow2, iCol2, changeFlags);

            if (forCellsMoved) {
                this.release();
            }
        }
    }

    TArea dirtyArea;

    boolean dirty;

    /**
     * bit flags for protecting the sheet...
     */
    int protectionFlags;

    /**
     * Sheet protection password
     */
    short passwordType;

    public RowColInfo2 m_rowInfo;

    public RowColInfo2 m_colInfo;

    public CellArray.Array m_rows;

    public final ConditionalFormatInfo.Array m_conditionalFormatInfos;

    public final AnchorCollection m_anchors;

    int activeRow, activeCol, colCount, colCount2, dirtyRowStart, dirtyRowEnd;

    CellFormat2 cellStyles[];

    private class Fragmenter extends CellAnchor.Fragmenter {
        @Override
        protected void apply() {
            // The moved count is read before the base apply runs. Conditional formats are
            // refreshed only when at least one anchor moved.
            boolean somethingHasMoved = this.getMovedCount() > 0;

            super.apply();

            if (somethingHasMoved) {
                Sheet.this.m_conditionalFormatInfos.update();
            }
        }
    }

    public final DVRecord.Array m_datavValidations;

    public final Book m_book;
}
