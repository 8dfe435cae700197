package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.paint.AreaCollection;
import com.mirafen.ss.TextRuns;
import com.mirafen.util.OperationException;
import com.mirafen.util.SheetBase;
import com.mirafen.util.SpreadsheetException;

import java.util.ArrayList;

public class Sheet extends SheetBase implements ChartAccess {

    boolean checkLocked = false;
    public final Book m_book;
    public final AnchorCollection m_anchors;
    public RowColInfo2 m_rowInfo;
    public RowColInfo2 m_colInfo;
    public CellArray.Array m_rows;
    CellFormat2[] cellStyles;
    TArea dirtyArea;
    private ArrayList checkPartialChange;
    private TArea addAutoShape;
    private TArea addFormControl;
    int activeRow;
    int bookIndex;
    int colCount2;
    int colOffset;
    boolean dirty;
    private int beginIteration;
    CellTextArray cellNames;
    CellTextArray cellStyles2;

    private class Fragmenter extends CellAnchor.Fragmenter {
        // Conditional formats are refreshed only when fragmenting had hits to work on.
        @Override
        protected void fragment() {
            // The count is read before the base fragment runs, so the refresh decision rests on
            // the hits present going in.
            int hitCount = this.getHitCount();
            boolean justDidWork = hitCount > 0;
            super.fragment();
            if (justDidWork) {
                Sheet.this.m_conditionalFormatInfos.refresh();
            }

        }
    }

    private class _CopyRange {
        private final CellAnchor.Fragmenter checkPartialChange;
        short flags;
        /**
         * Heads of three chains linked through setNextHit, each pushed at the head so it runs in
         * reverse order of discovery. clearValue holds anchors that copy and die, clearHits those
         * that only copy, and clearAnchorHits those that only die.
         */
        CellAnchor clearValue;
        CellAnchor clearHits;
        CellAnchor clearAnchorHits;
        boolean checkDie;
        boolean beginIteration;
        TArea copyArea;
        Sheet sourceSheet;
        CellAnchor.Params clearedCells;
        /**
         * Bit mask of what is copied: 1 formulas, 2 values, 4 formats. A value of 7 copies all
         * three, and doCopy adds bit 2 whenever bit 1 is set.
         */
        short checkCopy;
        private final boolean checkMove;
        private final boolean checkLocked;
        TAreaConst pattern;
        boolean checkEverything;
        Sheet destSheet;

        /**
         * Clears each chain and nulls its head so a retry pass starts empty.
         */
        private void clearHitLists() {
            if (this.clearAnchorHits != null) {
                this.clearAnchorHits.clearHits();
                this.clearAnchorHits = null;
            }

            if (this.clearHits != null) {
                this.clearHits.clearHits();
                this.clearHits = null;
            }

            if (this.clearValue != null) {
                this.clearValue.clearHits();
                this.clearValue = null;
            }

        }

        /**
         * Every partial hit is told about the change, but it is queued for fragmenting only when
         * it asks to be.
         */
        private void addPartialHit(CellAnchor anchor) throws SpreadsheetException {
            anchor.checkPartialChange(this.clearedCells);
            if (anchor.fragmentOnPartialChange()) {
                this.checkPartialChange.addHit(anchor);
            }
        }

        // A copy onto an overlapping area of the same sheet must repeat the source exactly.
        private void checkOverlap() throws SpreadsheetException, CopyPasteException {
            if (this.sourceSheet == Sheet.this && this.pattern.intersects(this.copyArea)) {
                // Overlapping tiles must line up with the source. Example: a 2-row source at row 1
                // with a target starting at row 2 gives offset 1 % 2 != 0 and is refused, while a
                // target starting at row 3 is accepted. Equal-size overlaps always pass this test,
                // because the backward walk in doCopy handles them.
                if ((this.pattern.getNrCols() != this.copyArea.getNrCols() || this.pattern.getNrRows() != this.copyArea.getNrRows())
                        && ((this.copyArea.getRow1() - this.pattern.getRow1()) % this.pattern.getNrRows() != 0
                        || (this.copyArea.getCol1() - this.pattern.getCol1()) % this.pattern.getNrCols() != 0)) {
                    throw new CopyPasteException(CopyPasteException.eCopyPasteOverlap);
                }

                if (Sheet.this.hasPartialArrayFormula(this.pattern.getRow1(), this.pattern.getCol1(), this.pattern.getRow2(), this.pattern.getCol2())) {
                    throw new SpreadsheetException(SpreadsheetException.ePartialArrayFormula);
                }
            }
        }

        private void doCopy() throws OperationException, SpreadsheetException, FormulaException {
            Sheet fromSheet = this.sourceSheet;
            Sheet toSheet = this.destSheet;
            int i = 0;
            int formulasReplaced = 0;
            // Copying formulas forces the values bit on, so copyValues is set whenever
            // copyFormulas is.
            int copyFormulas = (this.checkCopy & 1) != 0 ? 1 : 0;
            if (copyFormulas != 0) {
                this.checkCopy |= 2;
            }
            int copyValues = (this.checkCopy & 2) != 0 ? 1 : 0;
            int copyFormats = (this.checkCopy & 4) != 0 ? 1 : 0;
            CopyContext context = new CopyContext(Sheet.this, fromSheet);
            // Every cell touched below is stamped with this change count.
            int newChangeCount = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
            // Before formulas are read across calc engines, the source engine runs
            // checkEverything.
            if (copyFormulas != 0 && context.isCopyBetweenCalcEngines()) {
                fromSheet.m_book.getCalcEngine().checkEverything();
            }
            // A single target cell expands to the size of the source area.
            if (this.copyArea.getNrRows() == 1 && this.copyArea.getNrCols() == 1 && this.beginIteration) {
                int lastRow = this.copyArea.getRow1() + this.pattern.getNrRows() - 1;
                // The target is clamped to the last row index. Example: row 1048570 plus a 10-row
                // source gives 1048579, which is cut to 1048575. Columns are clamped the same way
                // at 16383.
                if (lastRow > 1048575) {
                    lastRow = 1048575;
                }
                this.copyArea.setRow2(lastRow);
                int lastCol = this.copyArea.getCol1() + this.pattern.getNrCols() - 1;
                if (lastCol > 16383) {
                    lastCol = 16383;
                }
                this.copyArea.setCol2(lastCol);
            }
            int nrRows = this.copyArea.getNrRows();
            int nrCols = this.copyArea.getNrCols();
            int srcRows = this.pattern.getNrRows();
            int srcCols = this.pattern.getNrCols();
            Sheet.this.addFormControl.copy(this.pattern);
            Sheet.this.addAutoShape.copy(this.copyArea);
            // Anchors in clearHits are cloned once per tile, stepping by the source size. Example:
            // a 2-row source at row 0 copied to rows 0-5 gives row offsets 0, 2 and 4.
            for (int row1 = this.copyArea.getRow1(); row1 <= this.copyArea.getRow2(); row1 += this.pattern.getNrRows()) {
                for (int col1 = this.copyArea.getCol1(); col1 <= this.copyArea.getCol2(); col1 += this.pattern.getNrCols()) {
                    context.beginIteration();
                    for (CellAnchor anchor = this.clearHits; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.cloneAtOffset(context, row1 - this.pattern.getRow1(), col1 - this.pattern.getCol1())
                                .insertAnchor(Sheet.this, false);
                    }
                    context.endIteration();
                }
            }
            // Anchors that both copy and die are cloned once, at the top-left offset, and then
            // deleted from the source sheet.
            for (CellAnchor anchor = this.clearValue; anchor != null; anchor = anchor.getNextHit()) {
                anchor.cloneAtOffset(context, this.copyArea.getRow1() - this.pattern.getRow1(),
                        this.copyArea.getCol1() - this.pattern.getCol1()).insertAnchor(Sheet.this, false);
                anchor.deleteAnchor(fromSheet, false);
            }
            // Anchors that only die are removed from this sheet.
            for (CellAnchor anchor = this.clearAnchorHits; anchor != null; anchor = anchor.getNextHit()) {
                anchor.deleteAnchor(Sheet.this, false);
            }
            Sheet.this.syncAnchors();
            Sheet.this.updateLayout();
            Sheet.this.updateRows(this.copyArea.getRow1(), this.copyArea.getRow2(), false, true);
            // When target and source heights match, trailing rows past getRow2() on both sheets
            // are not walked. Example: source 10-19 with its sheet at row 16 gives 3, and target
            // 30-39 with this sheet at row 35 gives 4. The smaller, 3, leaves rows 30-36 to walk.
            // When the heights differ, every row is walked.
            int rowCount = nrRows;
            if (rowCount == srcRows) {
                int min = Math.min(this.pattern.getRow2() - fromSheet.getRow2(), this.copyArea.getRow2() - Sheet.this.getRow2());
                if (min > rowCount) {
                    rowCount = 0;
                } else if (min > 0) {
                    rowCount -= min;
                }
            }
            if (rowCount > 0) {
                Sheet.this.growRows(this.copyArea.getRow1() + rowCount - 1, true);
            }
            CalcEngine calcEngine = Sheet.this.m_book.getCalcEngine();
            // Walk backwards when the target overlaps the end of the source, so source cells are read first.
            int backwardRows = this.sourceSheet == Sheet.this && this.copyArea.getRow1() <= this.pattern.getRow2()
                    && this.copyArea.getRow2() >= this.pattern.getRow2() ? 1 : 0;
            // Example: with source rows 5-9 and target rows 7-11, r runs 4..0. Source row 9 lands
            // on 11 first, and source row 7 is read at r=2 before it is overwritten at r=0.
            int firstRow = backwardRows != 0 ? rowCount - 1 : 0;
            int endRow = backwardRows != 0 ? -1 : rowCount;
            byte rowStep = (byte) (backwardRows != 0 ? -1 : 1);
            for (int r = firstRow; r != endRow; r += rowStep) {
                // r % srcRows repeats the source rows across tiles. Example: r=5 with srcRows=2
                // reads source row offset 1. srcRow is null for an empty row.
                CellArray srcRow = fromSheet.getRow(this.pattern.getRow1() + r % srcRows);
                int dstRowIndex = this.copyArea.getRow1() + r;
                // dstRow is used without a null check below, so initRow must return a row for this
                // index.
                CellArray dstRow = Sheet.this.initRow(dstRowIndex);
                int colCount = nrCols;
                // Per row, the same trim applies to columns, using each row's column count. An
                // absent source row counts as 0 columns.
                if (colCount == srcCols) {
                    int min = Math.min(this.pattern.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1),
                            this.copyArea.getCol2() - (dstRow.getColCount() - 1));
                    if (min > colCount) {
                        colCount = 0;
                    } else if (min > 0) {
                        colCount -= min;
                    }
                }
                if (colCount > 0) {
                    dstRow.growCells(this.copyArea.getCol1() + colCount - 1, true);
                }
                int backwardCols = this.sourceSheet == Sheet.this && this.copyArea.getCol1() <= this.pattern.getCol2()
                        && this.copyArea.getCol2() >= this.pattern.getCol2() ? 1 : 0;
                int firstCol = backwardCols != 0 ? colCount - 1 : 0;
                int endCol = backwardCols != 0 ? -1 : colCount;
                byte colStep = (byte) (backwardCols != 0 ? -1 : 1);
                for (int c = firstCol; c != endCol; c += colStep) {
                    int srcCol = this.pattern.getCol1() + c % srcCols;
                    SheetCell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
                    int dstCol = this.copyArea.getCol1() + c;
                    // m_cells is indexed directly, which relies on growCells having made room up
                    // to the last walked column.
                    SheetCell dstCell = dstRow.m_cells[dstCol];
                    // An empty target cell takes the default format when formats are copied, and
                    // otherwise whatever getTmpFormat gives for its position.
                    CellFormat2 oldFormat = dstCell == null
                            ? copyFormats != 0 ? Sheet.this.m_book.getDefaultFormat() : Sheet.this.getTmpFormat(dstRowIndex, dstCol, 0)
                            : dstCell.getFormat();
                    CellFormat2 newFormat = oldFormat;
                    TextRuns textRuns = null;
                    boolean checkLocked = this.checkLocked;
                    if (copyFormats != 0) {
                        // An empty source cell supplies its own book's default format, which is
                        // mapped into this book when the copy crosses books.
                        newFormat = fromSheet.m_book.getDefaultFormat();
                        if (srcCell != null) {
                            newFormat = srcCell.getFormat();
                            if (copyValues != 0) {
                                // Text runs travel only when values are copied as well.
                                textRuns = srcCell.getTextRuns();
                            }
                        }
                        if (context.isCopyBetweenBooks()) {
                            newFormat = (CellFormat2) newFormat.getDstCopy(context);
                        }
                        if (checkLocked) {
                            newFormat = Sheet.this.m_book.m_formats.copyFormat(newFormat, false);
                        }
                        if (Sheet.this.dirty && this.checkMove) {
                            newFormat = Sheet.this.m_book.m_formats.adjustFormat(newFormat);
                        }
                    }
                    int srcFormula = srcCell != null && srcCell.isFormula() ? 1 : 0;
                    int dstFormula = dstCell != null && dstCell.isFormula() ? 1 : 0;
                    int srcMatrix = srcCell != null && srcCell.isMatrix() ? 1 : 0;
                    int dstMatrix = dstCell != null && dstCell.isMatrix() ? 1 : 0;
                    // If any formula in the target is overwritten by a formula copy, the book is
                    // recalculated at the end.
                    formulasReplaced |= dstFormula & copyFormulas;
                    // With formulas copied, the target is a formula exactly when the source is.
                    // With values only, the formula is dropped. With formats only, the target
                    // keeps its own formula. The matrix flag survives only when neither formulas
                    // nor values are copied.
                    int wantFormula = copyFormulas != 0 ? srcFormula : copyValues != 0 ? 0 : dstFormula;
                    int wantMatrix = copyFormulas != 0 ? 0 : copyValues != 0 ? 0 : dstMatrix;
                    if (copyFormulas != 0 && srcFormula != 0 || copyFormulas != 0 && srcMatrix != 0 || dstFormula != wantFormula
                            || dstMatrix != wantMatrix || copyFormats != 0 && oldFormat != newFormat
                            || copyValues != 0 && srcCell != null && srcCell.isValue()) {
                        // When the kind of cell already matches, it is updated in place. Otherwise
                        // a new cell replaces it.
                        if (dstCell != null && dstFormula == wantFormula && dstMatrix == wantMatrix) {
                            if (copyFormulas != 0 && srcFormula != 0) {
                                dstCell.setFormula(Sheet.this.beginIteration(dstRowIndex, dstCol, srcCell, context));
                            } else if (copyFormulas != 0 && srcMatrix != 0 && dstMatrix != 0) {
                                SheetCell matrixSource = srcCell;
                                SheetCell matrixTarget = dstCell;
                            }
                            if (copyFormats != 0) {
                                dstCell.setFormat(newFormat);
                            }
                            if (copyValues != 0) {
                                if (srcCell != null) {
                                    dstCell.copyValue(srcCell);
                                    if (textRuns != null) {
                                        dstCell.copyTextRuns(textRuns, context);
                                    }
                                } else {
                                    dstCell.clearValue();
                                }
                            }
                        } else {
                            SheetCell newCell;
                            if (wantFormula != 0) {
                                newCell = calcEngine.getFormulaCell(Sheet.this, copyFormats != 0 ? newFormat : oldFormat, dstRowIndex, dstCol,
                                        Sheet.this.beginIteration(dstRowIndex, dstCol, srcCell, context));
                            } else {
                                newCell = new SheetCell(Sheet.this, copyFormats != 0 ? newFormat : oldFormat);
                            }
                            if (copyValues != 0) {
                                if (srcCell != null) {
                                    newCell.copyValue(srcCell);
                                    if (textRuns != null) {
                                        newCell.copyTextRuns(textRuns, context);
                                    }
                                }
                            } else if (dstCell != null) {
                                newCell.copyValue(dstCell);
                            }
                            SheetCell[] cells = dstRow.m_cells;
                            dstCell = newCell;
                            cells[dstCol] = newCell;
                        }
                        if (dstCell != null) {
                            dstCell.setLastChangeCount(newChangeCount);
                            // A cell with no value, not extended and in the default format is
                            // dropped back to null so rows hold no empty cells. relatedBooks is
                            // told of each removal.
                            if (!dstCell.isValue() && !dstCell.isExtendedCell()
                                    && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
                                dstRow.m_cells[dstCol] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                            }
                        }
                    } else if (dstCell != null) {
                        if (srcCell == null) {
                            // A full copy (7) from an empty source cell removes the target cell
                            // outright.
                            if (this.checkCopy == 7) {
                                dstRow.m_cells[dstCol] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                                continue;
                            }
                            if (copyFormats != 0) {
                                dstCell.setFormat(Sheet.this.m_book.getDefaultFormat());
                            }
                        }
                        if (copyValues != 0 && dstCell.isValue()) {
                            dstCell.clearValue();
                            dstCell.setLastChangeCount(newChangeCount);
                        }
                        // Empty here means no value and the default format.
                        int emptyCell = !dstCell.isValue() && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat() ? 1 : 0;
                        if (dstCell.isFormula()) {
                            if (copyFormulas != 0) {
                                if (emptyCell != 0) {
                                    dstRow.m_cells[dstCol] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }
                                SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
                                plainCell.copyValue(dstCell);
                                dstRow.m_cells[dstCol] = plainCell;
                                plainCell.setLastChangeCount(newChangeCount);
                            } else {
                                dstCell.setLastChangeCount(newChangeCount);
                            }
                        } else if (dstCell.isMatrix()) {
                            if (copyFormulas != 0) {
                                if (emptyCell != 0) {
                                    dstRow.m_cells[dstCol] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }
                                SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
                                plainCell.copyValue(dstCell);
                                dstRow.m_cells[dstCol] = plainCell;
                                plainCell.setLastChangeCount(newChangeCount);
                            } else {
                                dstCell.setLastChangeCount(newChangeCount);
                            }
                        } else if (emptyCell != 0) {
                            dstRow.m_cells[dstCol] = null;
                            Sheet.this.m_book.m_relatedBooks.clearedCells();
                        }
                    }
                    // The followed-hyperlink flag is carried over only on a full copy and only
                    // onto a surviving target cell.
                    if (copyFormulas != 0 && copyValues != 0 && copyFormats != 0 && srcCell != null && srcCell.isHyperlinkFollowed()
                            && dstCell != null) {
                        dstCell.setHyperlinkFollowed(true);
                    }
                }
                Sheet.this.m_rows.shrink(dstRowIndex);
            }
            Sheet.this.shrink();
            int wholeCount = 0;
            // For whole rows, row info follows the formats and cellNames follows the values. Whole
            // columns do the same at line 362 with colInfo and cellStyles2.
            if (this.pattern.isWholeRows() && this.copyArea.isWholeRows()) {
                if (copyFormats != 0) {
                    Sheet.this.m_rowInfo.copyFrom(this.copyArea.getRow1(), this.copyArea.getNrRows(), this.pattern.getRow1(),
                            this.pattern.getNrRows(), fromSheet.m_rowInfo, this.checkLocked, context);
                }
                if (copyValues != 0) {
                    Sheet.this.cellNames.copyFrom(this.copyArea.getRow1(), this.copyArea.getRow2(), fromSheet.cellNames,
                            this.pattern.getRow1(), this.pattern.getNrRows());
                }
                wholeCount++;
            }
            if (this.pattern.isWholeCols() && this.copyArea.isWholeCols()) {
                if (copyFormats != 0) {
                    Sheet.this.m_colInfo.copyFrom(this.copyArea.getCol1(), this.copyArea.getNrCols(), this.pattern.getCol1(),
                            this.pattern.getNrCols(), fromSheet.m_colInfo, this.checkLocked, context);
                }
                if (copyValues != 0) {
                    Sheet.this.cellStyles2.copyFrom(this.copyArea.getCol1(), this.copyArea.getCol2(), fromSheet.cellStyles2,
                            this.pattern.getCol1(), this.pattern.getNrCols());
                }
                wholeCount++;
            }
            if (wholeCount != 0) {
                Sheet.this.invalidateAll(false, true);
                // Only a copy covering whole rows and whole columns takes the top-left text.
                if (copyValues != 0 && wholeCount == 2) {
                    Sheet.this.setTopLeftText(fromSheet.getTopLeftText());
                }
            }
            if (copyValues != 0 || copyFormulas != 0) {
                int needsUpdate = toSheet == null && !this.checkDie && !this.checkLocked ? 0 : 1;
                Sheet updateSheet = toSheet == null ? fromSheet : toSheet;
            }
            int done = 1;
            // Anchors queued as partial hits are split here. Conditional formats are refreshed
            // only if there were any.
            this.checkPartialChange.fragment();
            if (done == 0) {
                Sheet.this.m_book.refresh();
            }
            Sheet.this.updateLayout();
            if (formulasReplaced != 0) {
                Sheet.this.m_book.recalc();
            }
        }

        /**
         * Releases all three chains through AnchorCollection and drops the copy parameters.
         */
        void releaseHits() {
            AnchorCollection.clearAnchorHits(this.clearAnchorHits);
            AnchorCollection.clearAnchorHits(this.clearHits);
            AnchorCollection.clearAnchorHits(this.clearValue);
            this.clearedCells = null;
        }

        /**
         * The parameter named pattern is the target area and is copied into copyArea, while
         * pattern2 is the source and is stored as this.pattern. Every use below follows that swap,
         * so the two must not be exchanged when calling.
         */
        _CopyRange(TAreaConst pattern, Sheet sheetFrom, TAreaConst pattern2, Sheet sheetTo, short flags, boolean beginIteration, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove) throws CellException, SpreadsheetException, CopyPasteException {
            this.checkPartialChange = new Fragmenter();
            this.copyArea = new TArea(pattern);
            this.sourceSheet = sheetFrom;
            this.pattern = pattern2;
            this.destSheet = sheetTo;
            this.flags = flags;
            this.beginIteration = beginIteration;
            this.checkCopy = checkCopy;
            this.checkDie = checkDie;
            this.checkLocked = checkLocked;
            this.checkMove = checkMove;
            if (this.checkCopy == 4) {
                this.flags = (short) (this.flags | 16384);
            }

            int i = 0;
            // Both checks run before any anchor is collected, so a refused copy leaves the hit
            // chains empty.
            this.checkOverlap();
            Sheet.this.checkLocked(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2(), flags);
            Sheet fromSheet = sheetFrom;
            short dieFlags = 0;
            // dieFlags, passed to diesWithCells, gets bit 1 when formats are copied. Line 442 adds
            // 6 (bits 2 and 4) when formulas or values are copied.
            if ((this.checkCopy & 4) != 0) {
                dieFlags = (short) (dieFlags | 1);
                // Copying one merged area onto itself leaves its formats alone.
                if (pattern2.isSingleCell()) {
                    SheetCell firstCell = Sheet.this.getCell(pattern.getRow1(), pattern.getCol1());
                    SheetCell lastCell = Sheet.this.getCell(pattern.getRow2(), pattern.getCol2());
                    if (firstCell != null && lastCell != null && firstCell.m_format.m_bMergeCells && lastCell.m_format.m_bMergeCells) {
                        AreaCollection.Iterator it = Sheet.this.getMergedCellsIterator(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2());
                        MergedArea area = (MergedArea) it.getNext();
                        if (area != null && area.equals(pattern)) {
                            // & -5 clears the formats bit (4) from checkCopy, and & -2 clears bit
                            // 1 from dieFlags. Pasting one cell onto the very merged area it
                            // starts then keeps that area's formats and format-bound anchors.
                            this.checkCopy = (short) (this.checkCopy & -5);
                            dieFlags = (short) (dieFlags & -2);
                        }

                        it.release();
                    }
                }
            }

            if ((this.checkCopy & 3) != 0) {
                dieFlags = (short) (dieFlags | 6);
            }

            // When checkLocked is set, no anchors are collected: clearedCells stays null and all
            // three chains stay empty.
            if (!this.checkLocked) {
                this.clearedCells = CellAnchor.Params.getCopyParams(this.checkCopy, fromSheet, pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2(), Sheet.this, pattern.getRow1(), pattern.getCol1(), this.checkDie);
                // The hit chains are rebuilt from scratch on every pass until refragment reports
                // nothing further to split. clearHitLists at the top of each pass keeps earlier
                // passes from leaving stale links.
                do {
                    this.clearHitLists();
                    AreaCollection.Iterator iterator = Sheet.this.m_anchors.getIterator(null, pattern2, pattern);
                    CellAnchor anchor;
                    // On the same sheet, one iterator covers anchors meeting either area. An
                    // anchor that crosses the edge of the source or of the target is a partial
                    // hit. Protected anchors are never copied or deleted.
                    if (fromSheet == Sheet.this) {
                        while (iterator.next()) {
                            anchor = (CellAnchor) iterator.get();
                            boolean inSource = anchor.isContainedBy(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2());
                            boolean inTarget = anchor.isContainedBy(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2());
                            if (!inSource && anchor.intersects(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2()) || !inTarget && anchor.intersects(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2())) {
                                this.addPartialHit(anchor);
                            }

                            if (!anchor.isProtected()) {
                                boolean copies = inSource && anchor.copiesWithCells(this.checkCopy);
                                int dies = anchor.diesWithCells(dieFlags) && inTarget ? 1 : 0;
                                if (copies) {
                                    anchor.checkCopy(this.clearedCells);
                                    if (dies != 0) {
                                        anchor.checkDie(this.clearedCells);
                                        anchor.setNextHit(this.clearValue);
                                        this.clearValue = anchor;
                                    } else {
                                        anchor.setNextHit(this.clearHits);
                                        this.clearHits = anchor;
                                    }
                                } else if (dies != 0) {
                                    anchor.checkDie(this.clearedCells);
                                    anchor.setNextHit(this.clearAnchorHits);
                                    this.clearAnchorHits = anchor;
                                }
                            }
                        }

                        iterator.release();
                    } else {
                        // Across sheets, only source anchors fully inside the source are copied.
                        // With checkDie set, they must also move with cells, and checkMove is
                        // applied to them.
                        AreaCollection.Iterator sourceIterator = fromSheet.m_anchors.getIterator(null, pattern2);

                        while (sourceIterator.next()) {
                            anchor = (CellAnchor) sourceIterator.get();
                            if (!anchor.isContainedBy(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2())) {
                                this.addPartialHit(anchor);
                            } else if (!anchor.isProtected() && anchor.copiesWithCells(this.checkCopy) && (!this.checkDie || anchor.movesWithCells())) {
                                anchor.checkCopy(this.clearedCells);
                                if (this.checkDie) {
                                    anchor.checkMove(this.clearedCells);
                                }

                                anchor.setNextHit(this.clearHits);
                                this.clearHits = anchor;
                            }
                        }

                        sourceIterator.release();
                        AreaCollection.Iterator targetIterator = Sheet.this.m_anchors.getIterator(null, pattern);

                        while (targetIterator.next()) {
                            anchor = (CellAnchor) targetIterator.get();
                            // A target anchor that is protected or not fully inside the target
                            // counts as a partial hit, unless checkEverything is set.
                            if (!anchor.isProtected() && anchor.isContainedBy(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2())) {
                                if (anchor.diesWithCells(dieFlags)) {
                                    anchor.checkDie(this.clearedCells);
                                    anchor.setNextHit(this.clearAnchorHits);
                                    this.clearAnchorHits = anchor;
                                }
                            } else if (!this.checkEverything) {
                                this.addPartialHit(anchor);
                            }
                        }

                        targetIterator.release();
                    }
                } while (this.checkPartialChange.refragment(pattern2, pattern));
            }

            if (1 == 0) {
                this.releaseHits();
            }

        }
    }

    private class _Move {
        private int startRow;
        private int ROWS;
        private int offset1;
        private int offset2;
        private int add;
        private boolean checkPartialChange;
        private boolean checkDie;
        private boolean checkMove;
        private int addSize;
        private boolean appendsByDefault;
        private int checkReplicate;
        private CellAnchor clearAnchorHits;
        private CellAnchor clearedCells;
        private CellAnchor copyRange;
        private CellAnchor cropBottom;
        private CellAnchor constrain;
        private CellAnchor checkSize;
        private CellAnchor checkShear;
        private CellAnchor clear;
        private CellAnchor clearHits;
        private boolean COLUMNS;
    }

}
