package com.mirafen.spreadsheet;

import com.mirafen.paint.FontRuns;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableObject;

public class Sheet extends CopyableObject implements RangeSource {
    CellFormat2 rowFormats[];

    int beginIteration;

    int anchorUpdateCount;
    int changeCount;
    public final Book m_book;

    int activeAnchorRow;
    int activeAnchorCol;

    int m_flags = 7;

    boolean autoFilterDirty;
    ColumnTextStore auxListA = new ColumnTextStore();
    ColumnTextStore auxListB = new ColumnTextStore();

    public RowColInfoList m_rowInfo;
    public RowColInfoList m_colInfo;

    public Row.Array m_rows = new Row.Array();
    private final SheetViewInfoCollection sheetViewInfos;
    public final AnchorIndex m_anchors;
    private byte[] partialChangeFlags;

    private class Fragmenter extends CellAnchor.Fragmenter {

        protected void finishFragments() {
            // The count is read before the base call finishes the fragments; duplicate conditional
            // formats are removed only when at least one anchor was actually split.
            boolean bChanged = getFragmentCount() > 0;

            super.finishFragments();
            if (bChanged) {
                m_conditionalFormatInfos.removeDuplicates();
            }
        }
    }

    /**
     * The constructor validates the copy and collects anchors into three lists. clearHits holds
     * anchors to clone, clearValue anchors to move, and clearAnchorHits anchors to delete.
     * copyRange then applies them and copies the cells.
     */
    private class _CopyRange {
        private final boolean checkLocked;
        private final boolean checkMove;

        private final CellAnchor.Fragmenter checkPartialChange = new Fragmenter();

        CellAnchor clearHits;
        CellAnchor clearAnchorHits;
        CellAnchor clearValue;

        CellAnchor.Params clearedCells;

        // parameters for call
        TArea destArea;
        Sheet sourceSheet;
        TAreaConst sourceArea;
        Sheet secondSheet;
        short copyFlags;
        boolean beginIteration;
        short checkCopy;
        boolean checkDie;
        boolean checkEverything;

        /**
         * Empties all three hit lists so each repeated collection pass starts from nothing.
         */
        private void releaseAll() {
            if (clearAnchorHits != null) {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null) {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearValue != null) {
                clearValue.clearHits();
                clearValue = null;
            }
        }

        /**
         * Every partly covered anchor is checked against the cleared cells. Only anchors that
         * fragment on a partial change are queued for splitting.
         */
        private void trackPartialChange(CellAnchor a) throws EditException {
            a.checkPartialChange(clearedCells);
            if (a.fragmentOnPartialChange()) {
                checkPartialChange.track(a);
            }
        }

        /**
         * Only a copy within this sheet whose areas intersect is checked. Equal-sized areas may
         * always overlap. Otherwise the destination must start a whole number of source heights
         * and widths away, so it reads as a repeating pattern. Example: source rows 2..3 with
         * destination starting at row 6 passes ((6-2)%2 == 0), while a start at row 3 throws.
         */
        private void checkOverlap() throws EditException, SheetErrorTypes {
            // check to see if the source sheet and destArea overlaps one another
            if (sourceSheet == Sheet.this && sourceArea.intersects(destArea)) {
                if (sourceArea.getNrCols() != destArea.getNrCols() || sourceArea.getNrRows() != destArea.getNrRows()) {
                    // Java's % keeps the sign of the left operand, so a destination above or left
                    // of the source also passes when the offset is an exact multiple, e.g. -4 % 2
                    // == 0.
                    if (!(((destArea.getRow1() - sourceArea.getRow1()) % sourceArea.getNrRows() == 0)
                            && ((destArea.getCol1() - sourceArea.getCol1()) % sourceArea.getNrCols() == 0))) {
                        // an overlapping copy is only allowed as a repeating pattern copy
                        throw (new SheetErrorTypes(SheetErrorTypes.eCopyPasteOverlap));
                    }
                }

                if (Sheet.this.isFancyArea(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2())) {
                    throw new EditException(EditException.ePartialArrayFormula);
                }
            }
        }

        private void copyRange() throws LockedCellException, EditException, ChartException {
            boolean bOverlap;
            Sheet sheetDest = Sheet.this;
            Sheet sheetSrc = (Sheet) sourceSheet;
            Sheet sheetSrc2 = (Sheet) secondSheet;
            int doneEverything = 0;
            // bit 1: formulas, bit 2: values, bit 4: formats
            final boolean bCheckFormulas = (checkCopy & 1) != 0;
            if (bCheckFormulas) {
                checkCopy |= 2;
            }
            final boolean bCheckValues = (checkCopy & 2) != 0;
            final boolean bCheckFormats = (checkCopy & 4) != 0;
            boolean bCalcEngine = false;

            CopyContext ctx = new CopyContext(Sheet.this, sheetSrc);
            int nChangeValue = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
            // Copying formulas between calc engines first runs checkEverything on the source
            // engine.
            if (bCheckFormulas == true && ctx.isCopyBetweenCalcEngines()) {
                sheetSrc.m_book.getCalcEngine().checkEverything();
            }

            //Expand size
            if (destArea.getNrRows() == 1 && destArea.getNrCols() == 1 && beginIteration) {
                int row2 = destArea.getRow1() + sourceArea.getNrRows() - 1;

                if (row2 > 1073741823)
                    row2 = 1073741823;
                destArea.setRow2(row2);

                int col2 = destArea.getCol1() + sourceArea.getNrCols() - 1;

                if (col2 > 32767)
                    col2 = 32767;
                destArea.setCol2(col2);
            }

            final int cntRowsDest = destArea.getNrRows();
            final int cntColsDest = destArea.getNrCols();
            final int cntRowsSrc = sourceArea.getNrRows();
            final int cntColsSrc = sourceArea.getNrCols();

            // These areas are recorded after a possible expansion, so they hold the final
            // destination size.
            Sheet.this.copySourceArea.copy(sourceArea);
            Sheet.this.copyDestArea.copy(destArea);

            // The destination is tiled in source-sized steps, and every anchor in clearHits is
            // cloned once per tile at that tile's offset.
            for (int row = destArea.getRow1(); row <= destArea.getRow2(); row += sourceArea.getNrRows()) {
                for (int col = destArea.getCol1(); col <= destArea.getCol2(); col += sourceArea.getNrCols()) {
                    ctx.beginIteration();
                    for (CellAnchor ap = clearHits; ap != null; ap = ap.getNextHit()) {
                        ap.cloneAtOffset(ctx, row - sourceArea.getRow1(), col - sourceArea.getCol1())
                                .insertAnchor(Sheet.this, false);
                    }
                    ctx.endIteration();
                }
            }

            // Anchors in clearValue are moved: they are cloned once at the top-left offset and
            // then deleted from the source sheet.
            for (CellAnchor ap = clearValue; ap != null; ap = ap.getNextHit()) {
                ap.cloneAtOffset(ctx, destArea.getRow1() - sourceArea.getRow1(), destArea.getCol1() - sourceArea.getCol1())
                        .insertAnchor(Sheet.this, false);
                ap.deleteAnchor(sheetSrc, false);
            }

            // Anchors that die with the destination cells are deleted before any cell is written.
            for (CellAnchor ap = clearAnchorHits; ap != null; ap = ap.getNextHit()) {
                ap.deleteAnchor(Sheet.this, false);
            }

            // now handle the cells in detail

            invalidateCharts();
            invalidateCalcChain();

            //copy cells
            sheetDest.updateRows(destArea.getRow1(), destArea.getRow2(), false, true);

            // resize destination rows
            int m = cntRowsDest;
            // When the row counts match, rows lying past the last row of both sheets need no work,
            // so m is cut by that overhang. Example: m = 10, source 3 rows past its sheet's end,
            // destination 5 rows past → delta 3, m = 7. An overhang larger than m means there is
            // nothing to copy.
            if (m == cntRowsSrc) {
                int delta = Math.min(sourceArea.getRow2() - sheetSrc.getRow2(),
                        destArea.getRow2() - sheetDest.getRow2());
                if (delta > m) {
                    m = 0;
                } else if (delta > 0) {
                    m -= delta;
                }
            }
            // The destination rows are grown before initRow and the direct m_cells indexing below
            // use them.
            if (m > 0)	//we possibly increased upper bound.
            {
                Sheet.this.growRowsTo(destArea.getRow1() + m - 1, true);
            }

            CalcEngine calc = Sheet.this.m_book.getCalcEngine();
            // walk backwards when the destination overlaps the end of the source
            bOverlap = sheetSrc == (Sheet) sheetDest && (destArea.getRow1() <= sourceArea.getRow2())
                    && (destArea.getRow2() >= sourceArea.getRow2());
            int j, i = bOverlap ? (m - 1) : 0;
            int iStop = bOverlap ? -1 : m;
            byte iAdv = bOverlap ? (byte) -1 : (byte) 1;

            Row rowSrc, rowDest;
            Cell cellSrc, cellDest;

            for (; i != iStop; i += iAdv) {
                // The modulo repeats the source when the destination is larger. With 3 source
                // rows, i = 4 reads source row1 + 1.
                rowSrc = sheetSrc.getRow(sourceArea.getRow1() + i % cntRowsSrc);
                final int row_dest_r = destArea.getRow1() + i;

                rowDest = sheetDest.initRow(row_dest_r);

                j = cntColsDest;
                // Same trimming per column. A missing source row counts as ending at column 0.
                if (j == cntColsSrc) {
                    int delta = Math.min(sourceArea.getCol2() - ((rowSrc == null) ? 0 : (rowSrc.getColCount() - 1)),
                            destArea.getCol2() - (rowDest.getColCount() - 1));
                    if (delta > j) {
                        j = 0;
                    } else if (delta > 0) {
                        j -= delta;
                    }
                }
                if (j > 0)	//we possibly increased upper bound.
                {
                    rowDest.growCells(destArea.getCol1() + j - 1, true);
                }

                // Column direction is decided again for each row, using the same overlap rule as
                // for rows.
                bOverlap = sheetSrc == (Sheet) sheetDest && (destArea.getCol1() <= sourceArea.getCol2())
                        && (destArea.getCol2() >= sourceArea.getCol2());
                int j2 = bOverlap ? (j - 1) : 0;
                int j2Stop = bOverlap ? -1 : j;
                byte j2Adv = bOverlap ? (byte) -1 : (byte) 1;

                for (; j2 != j2Stop; j2 += j2Adv) {
                    int col_src_r = sourceArea.getCol1() + j2 % cntColsSrc;

                    cellSrc = (rowSrc == null) ? null : rowSrc.getCell(col_src_r);

                    final int col_dest_r = destArea.getCol1() + j2;
                    cellDest = rowDest.m_cells[col_dest_r];
                    // A missing cell is treated as having the book's default format.
                    CellFormat2 chFormatDest = cellDest == null ? Sheet.this.m_book.getDefaultFormat() : cellDest.getFormat();
                    CellFormat2 chFormatSrc = chFormatDest;
                    FontRuns ft = null;

                    boolean diffLock = this.checkLocked;

                    if (bCheckFormats) {
                        chFormatSrc = sheetSrc.m_book.getDefaultFormat();

                        if (cellSrc != null) {
                            chFormatSrc = cellSrc.getFormat();

                            if (bCheckValues) {
                                ft = cellSrc.getTextRuns();
                            }
                        }

                        if (ctx.isCopyBetweenBooks()) {
                            chFormatSrc = (CellFormat2) chFormatSrc.getDstCopy(ctx);
                        }

                        if (diffLock) {
                            chFormatSrc = Sheet.this.m_book.m_formats.getUniqueFormat(chFormatSrc, false);
                        }

                        if (Sheet.this.autoFilterDirty && checkMove) {
                            chFormatSrc = Sheet.this.m_book.m_formats.getUniqueFormat(chFormatSrc);
                        }
                    }

                    // we don't have to copy anything if nothing changes.
                    boolean bFormulaSrc = cellSrc != null && cellSrc.isFormula();
                    boolean bFormulaDest = cellDest != null && cellDest.isFormula();
                    boolean bArrayFormulaSrc = cellSrc != null && cellSrc.isMatrix();
                    boolean bArrayFormulaDest = cellDest != null && cellDest.isMatrix();

                    bCalcEngine |= bFormulaDest & bCheckFormulas;
                    // Says whether the destination should end up as a formula. When formulas are
                    // copied it follows the source; when only values are copied it is never a
                    // formula; for a formats-only copy the destination keeps what it had.
                    boolean bDestFormat = bCheckFormulas ? bFormulaSrc : (bCheckValues ? false : bFormulaDest);
                    boolean bArrayFormat = bCheckFormulas ? false : (bCheckValues ? false : bArrayFormulaDest);

                    if ((bCheckFormulas && bFormulaSrc) || (bCheckFormulas && bArrayFormulaSrc)
                            || bDestFormat != bFormulaDest || bArrayFormat != bArrayFormulaDest
                            || (bCheckFormats && chFormatDest != chFormatSrc)
                            || (bCheckValues && cellSrc != null && cellSrc.isValue())) {
                        // The cell is updated in place only when its formula and array category
                        // stays the same. Otherwise a new cell replaces it.
                        if (cellDest != null && bDestFormat == bFormulaDest && bArrayFormat == bArrayFormulaDest) {
                            if (bCheckFormulas && bFormulaSrc) {
                                cellDest.setFormula(getPcode(row_dest_r, col_dest_r, cellSrc, ctx));
                            }

                            if (bCheckFormats) {
                                cellDest.setFormat(chFormatSrc);
                            }

                            if (bCheckValues) {
                                if (cellSrc != null) {
                                    cellDest.copyValue(cellSrc);

                                    if (ft != null)
                                        cellDest.copyTextRuns(ft, ctx);
                                } else {
                                    cellDest.clearValue();
                                }
                            }
                        } else {
                            Cell cellMod;

                            // the cell has changed category from formula to value and
                            // hence must be recreated
                            if (bDestFormat) {
                                cellMod = calc.getFormulaCell(Sheet.this,
                                        bCheckFormats ? chFormatSrc : chFormatDest,
                                        row_dest_r, col_dest_r,
                                        getPcode(row_dest_r, col_dest_r, cellSrc, ctx));
                            } else {
                                cellMod = new Cell(Sheet.this, bCheckFormats ? chFormatSrc : chFormatDest);
                            }

                            if (bCheckValues) {
                                if (cellSrc != null) {
                                    cellMod.copyValue(cellSrc);

                                    if (ft != null)
                                        cellMod.copyTextRuns(ft, ctx);
                                }
                            } else if (cellDest != null) {
                                // A formats-only recreation keeps the destination's existing
                                // value.
                                cellMod.copyValue((CellValue) cellDest);
                            }
                            rowDest.m_cells[col_dest_r] = cellMod;
                            cellDest = cellMod;
                        }

                        if (cellDest != null) {
                            cellDest.setLastChangeCount(nChangeValue);
                            // A cell left with no value, no extended data and the default format
                            // is dropped to keep rows sparse. The related books are told a cell
                            // was cleared.
                            if (!cellDest.isValue()
                                    && !cellDest.isExtendedCell()
                                    && cellDest.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
                                rowDest.m_cells[col_dest_r] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                            }
                        }
                    }
                    else if (cellDest != null) {
                        if (cellSrc == null) {
                            // When all three parts are copied and the source cell is missing, the
                            // destination cell is removed outright.
                            if (checkCopy == 7) {
                                rowDest.m_cells[col_dest_r] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                                continue;
                            }
                            if (bCheckFormats) {
                                cellDest.setFormat(Sheet.this.m_book.getDefaultFormat());
                            }
                        }
                        if (bCheckValues && cellDest.isValue()) {
                            cellDest.clearValue();
                            cellDest.setLastChangeCount(nChangeValue);
                        }

                        boolean bCleared = !cellDest.isValue()
                                && cellDest.getFormat() == Sheet.this.m_book.getDefaultFormat();

                        // When formulas are copied and the source has none, a formula or array
                        // cell becomes a plain cell that keeps its value and format.
                        if (cellDest.isFormula()) {
                            if (bCheckFormulas) {
                                if (bCleared) {
                                    rowDest.m_cells[col_dest_r] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }

                                Cell cellMod = new Cell(Sheet.this, cellDest.getFormat());

                                cellMod.copyValue((CellValue) cellDest);

                                rowDest.m_cells[col_dest_r] = cellMod;
                                cellMod.setLastChangeCount(nChangeValue);
                            } else {
                                cellDest.setLastChangeCount(nChangeValue);
                            }
                        } else if (cellDest.isMatrix()) {
                            if (bCheckFormulas) {
                                if (bCleared) {
                                    rowDest.m_cells[col_dest_r] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }

                                Cell cellMod = new Cell(Sheet.this, cellDest.getFormat());

                                cellMod.copyValue((CellValue) cellDest);

                                rowDest.m_cells[col_dest_r] = cellMod;
                                cellMod.setLastChangeCount(nChangeValue);
                            } else {
                                cellDest.setLastChangeCount(nChangeValue);
                            }
                        } else if (bCleared) {
                            rowDest.m_cells[col_dest_r] = null;
                            Sheet.this.m_book.m_relatedBooks.clearedCells();
                        }
                    }
                    // The followed-hyperlink state carries over only when formulas, values and
                    // formats are all copied.
                    if (bCheckFormulas
                            && bCheckValues
                            && bCheckFormats
                            && cellSrc != null && cellSrc.isHyperlinkFollowed() && cellDest != null) {
                        cellDest.setHyperlinkFollowed(true);
                    }
                }
                // Each row is trimmed right after it is written; the sheet itself is trimmed once
                // all rows are done.
                Sheet.this.m_rows.shrink(row_dest_r);
            }
            Sheet.this.shrink();

            int i2 = 0;
            // i2 counts how many whole-row or whole-column copies ran. When both ran, the whole
            // sheet was copied, so the top-left text is copied as well.
            if (sourceArea.isWholeRows() && destArea.isWholeRows()) {
                //copy formatting
                if (bCheckFormats) {
                    Sheet.this.m_rowInfo.copyRange(destArea.getRow1(), destArea.getNrRows(), sourceArea.getRow1(), sourceArea.getNrRows(), sheetSrc.m_rowInfo, checkLocked, ctx);
                }

                if (bCheckValues) {
                    Sheet.this.auxListA.copyRange(destArea.getRow1(), destArea.getRow2(), sheetSrc.auxListA, sourceArea.getRow1(), sourceArea.getNrRows());
                }
                i2++;
            }

            if (sourceArea.isWholeCols() && destArea.isWholeCols()) {
                //copy formatting
                if (bCheckFormats) {
                    Sheet.this.m_colInfo.copyRange(destArea.getCol1(), destArea.getNrCols(), sourceArea.getCol1(), sourceArea.getNrCols(), sheetSrc.m_colInfo, checkLocked, ctx);
                }

                if (bCheckValues) {
                    Sheet.this.auxListB.copyRange(destArea.getCol1(), destArea.getCol2(), sheetSrc.auxListB, sourceArea.getCol1(), sourceArea.getNrCols());
                }
                i2++;
            }

            if (i2 != 0) {
                Sheet.this.invalidateAll(false, true);
                if (bCheckValues && i2 == 2) {
                    Sheet.this.setTopLeftText(sheetSrc.getTopLeftText());
                }
            }

            if (bCheckValues || bCheckFormulas) {
                boolean bReCalc = sheetSrc2 != null || checkDie || checkLocked;
                Sheet r = sheetSrc2 != null ? sheetSrc2 : sheetSrc;
            }
            doneEverything++;

            checkPartialChange.finishFragments();
            if (doneEverything == 0) {
                Sheet.this.m_book.repaintViews();
            }

            // Check for formulas -- if we copied we need to worry that the
            // copied formulas may change the value in other cells.
            Sheet.this.invalidateCalcChain();
            // A recalculation runs only if some destination cell was a formula while formulas were
            // being copied.
            if (bCalcEngine) {
                Sheet.this.m_book.recalcFormulas();
            }
        }

        /**
         * Clears the hit marks on all three lists and drops the collected parameters.
         */
        void releaseHits() {
            AnchorIndex.clearAnchorHits(clearAnchorHits);
            AnchorIndex.clearAnchorHits(clearHits);
            AnchorIndex.clearAnchorHits(clearValue);
            clearedCells = null;
        }

        /**
         * Parameters: p2 holds the checkCopy bits, p4 checkDie, p8 checkLocked and p16 checkMove.
         * All checks and anchor collection happen here, before copyRange changes anything.
         * destArea is copied so that growing it later leaves the caller's area unchanged.
         */
        _CopyRange(TAreaConst destArea, Sheet sourceSheet, TAreaConst sourceArea, Sheet secondSheet, short copyFlags,
                   boolean beginIteration, short p2, boolean p4, boolean p8, boolean p16)
                throws LockedCellException, EditException, SheetErrorTypes {

            this.destArea = new TArea(destArea);
            this.sourceSheet = sourceSheet;
            this.sourceArea = sourceArea;
            this.secondSheet = secondSheet;
            this.copyFlags = copyFlags;
            this.beginIteration = beginIteration;
            this.checkCopy = p2;
            this.checkDie = p4;
            this.checkLocked = p8;
            this.checkMove = p16;

            if (checkCopy == 4) {
                this.copyFlags |= 0x4000;
            }

            checkOverlap();

            // check to see if anything is locked in the destination
            checkLocked(destArea.getRow1(), destArea.getCol1(),
                    destArea.getRow2(), destArea.getCol2(), copyFlags);

            Sheet sourceRangeSheet = sourceSheet;
            short deleteFormulas = 0;
            if ((this.checkCopy & 4) != 0) {
                deleteFormulas |= 1;
                // A single source cell pasted onto exactly one merged area drops the format bit
                // and deleteFormulas bit 1, so the merged formatting stays. Both corner cells must
                // carry merged formats, and the first merged area found must equal the
                // destination.
                if (sourceArea.isSingleCell()) { // could be a merged cell
                    boolean bMergeCells = true;
                    Cell c2 = getCell(destArea.getRow1(), destArea.getCol1());
                    Cell c3 = getCell(destArea.getRow2(), destArea.getCol2());
                    if (c2 == null || c3 == null || !c2.m_format.m_bMergeCells || !c3.m_format.m_bMergeCells) {
                        bMergeCells = false;
                    }

                    if (bMergeCells) {
                        com.mirafen.paint.AnchorSet.Iterator i2 = getMergedCellsIterator(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2());
                        AreaAnchor area = (AreaAnchor) i2.getNext();
                        if (area != null && area.equals(destArea)) {
                            this.checkCopy &= 0xfffb;
                            deleteFormulas &= 0xfffe;
                        }
                        i2.release();
                    }
                }
            }
            // Copying values or formulas sets deleteFormulas bits 2 and 4.
            if ((this.checkCopy & 3) != 0) {
                deleteFormulas |= 6;
            }

            //
            // Collect the anchors that are copied, moved or die with the cells
            //
            if (!checkLocked) {
                clearedCells = CellAnchor.Params.getCopyParams(checkCopy, sourceRangeSheet,
                        sourceArea.getRow1(), sourceArea.getCol1(),
                        sourceArea.getRow2(), sourceArea.getCol2(),
                        Sheet.this, destArea.getRow1(), destArea.getCol1(), checkDie);
                // Splitting partially covered anchors changes the anchor set, so the hit lists are
                // rebuilt and collection repeats until fragmentAreas reports no further split.
                do {
                    releaseAll();

                    com.mirafen.paint.AnchorSet.Iterator it = m_anchors.getIterator(null, sourceArea, destArea);

                    if (sourceRangeSheet == Sheet.this) {
                        while (it.next()) {
                            CellAnchor a = (CellAnchor) it.get();
                            boolean bSourceContained = a.isContainedBy(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2());
                            boolean bDestContained = a.isContainedBy(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2());

                            // An anchor that reaches only partly into the source or the
                            // destination is tracked for fragmenting even when it is protected;
                            // protection only keeps it off the hit lists.
                            if ((!bSourceContained && a.intersects(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2()))
                                    || (!bDestContained && a.intersects(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2()))) {
                                trackPartialChange(a);
                            }
                            if (a.isProtected()) {
                                continue;
                            }

                            // Routing for this sheet: contained in the source and copying goes to
                            // clearHits. If it also dies with the destination cells, it goes to
                            // clearValue instead, which is moved. One that only dies goes to
                            // clearAnchorHits. Each list is built by prepending, so it runs in
                            // reverse iteration order.
                            boolean bCopy = bSourceContained && a.copiesWithCells(checkCopy);
                            boolean bMove = a.diesWithCells(deleteFormulas) && bDestContained;

                            if (bCopy) {
                                a.checkCopy(clearedCells);
                                if (bMove) {
                                    a.checkDie(clearedCells);
                                    a.setNextHit(clearValue);
                                    clearValue = a;
                                } else {
                                    a.setNextHit(clearHits);
                                    clearHits = a;
                                }
                            } else if (bMove) {
                                a.checkDie(clearedCells);
                                a.setNextHit(clearAnchorHits);
                                clearAnchorHits = a;
                            }
                        }
                        it.release();
                    } else {
                        it = sourceRangeSheet.m_anchors.getIterator(null, sourceArea);
                        while (it.next()) {
                            CellAnchor a = (CellAnchor) it.get();
                            if (a.isContainedBy(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2())) {
                                if (a.isProtected()) {
                                    continue;
                                }

                                // From another sheet, an anchor is taken only if it lies wholly in
                                // the source, and, when checkDie is set, only if it also moves
                                // with the cells.
                                if (a.copiesWithCells(checkCopy) && (!checkDie || a.movesWithCells())) {
                                    a.checkCopy(clearedCells);
                                    if (checkDie) {
                                        a.checkMove(clearedCells);
                                    }
                                    a.setNextHit(clearHits);
                                    clearHits = a;
                                }
                            } else {
                                trackPartialChange(a);
                            }
                        }
                        it.release();
                        it = null;
                    }

                    it = m_anchors.getIterator(null, destArea);
                    while (it.next()) {
                        CellAnchor a = (CellAnchor) it.get();

                        // Destination anchors that are protected or only partly covered are never
                        // deleted; they are tracked for fragmenting unless checkEverything is set.
                        if (a.isProtected() || !a.isContainedBy(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2())) {
                            if (!checkEverything) {
                                trackPartialChange(a);
                            }
                            continue;
                        }
                        if (a.diesWithCells(deleteFormulas)) {
                            a.checkDie(clearedCells);
                            a.setNextHit(clearAnchorHits);
                            clearAnchorHits = a;
                        }
                    }
                    it.release();
                } while (checkPartialChange.fragmentAreas(sourceArea, destArea));
            }

            boolean success = true;

            if (!success) {
                releaseHits();
            }
        }
    }
}
