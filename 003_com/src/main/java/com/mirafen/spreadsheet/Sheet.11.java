package com.mirafen.spreadsheet;

import com.mirafen.util.CopyableObject;

public class Sheet
    extends CopyableObject
    implements RangeSource
{
    private _Clear clearState;

    CellFormat2[] rowFormats;
    CellFormat2[] cachedFormatSources;
    CellFormat2[] cacheCols;
    TArea rowRange;
    int[] addedIndexes;
    int anchorUpdateCount;
    int changeCount;
    /** Parent workbook. */
    public final Book m_book;
    int activeAnchorCol;
    int defaultFlags = 7;
    boolean autoFilterDirty;

    ColumnTextStore auxListA = new ColumnTextStore();
    ColumnTextStore auxListB = new ColumnTextStore();

    public RowColInfoList m_rowInfo;
    public RowColInfoList m_colInfo;

    // Rows of the sheet.
    public Row.Array m_rows = new Row.Array();

    /**
     * Pending shift of the block startRow..endRow by startCol..endCol, by addSize rows or
     * appendsByDefault columns, with anchor hit lists grouped by how each is fixed up when the
     * move is applied.
     */
    private class _Move
    {
        private boolean finished;
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;
        private int addSize;
        private int appendsByDefault;
        private boolean checkDie;
        private boolean checkMove;
        private boolean checkPartialChange;
        private boolean checkReplicate;
        private int checkShear;
        private CellAnchor checkSize;
        private CellAnchor clear;
        private CellAnchor clearAnchorHits;
        private CellAnchor clearHits;
        private CellAnchor clearedCells;
        private CellAnchor constrain;
        private CellAnchor copyRange;
        private CellAnchor cropBottom;
        private CellAnchor cropLeft;
        private CellAnchor.Params cropRight;
        private CellAnchor.Fragmenter cropTop;

        private RowColumnAxis axis() {

            // Only meaningful for a delete or move, and exactly one of the two shifts may be
            // nonzero.
            if (!checkDie && !checkMove) throw new AssertionError();
            if ((addSize != 0) == (appendsByDefault != 0)) throw new AssertionError();
            return addSize == 0
                    ? RowColumnAxis.COLUMNS
                    : RowColumnAxis.ROWS;

        }

        /**
         * Clears and drops nine hit lists; cropRight and cropTop are left untouched.
         */
        private void clearAllHits() {

            if (checkSize != null) {
                checkSize.clearHits();
                checkSize = null;
            }
            if (clear != null) {
                clear.clearHits();
                clear = null;
            }
            if (clearAnchorHits != null) {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null) {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearedCells != null) {
                clearedCells.clearHits();
                clearedCells = null;
            }
            if (constrain != null) {
                constrain.clearHits();
                constrain = null;
            }
            if (copyRange != null) {
                copyRange.clearHits();
                copyRange = null;
            }
            if (cropBottom != null) {
                cropBottom.clearHits();
                cropBottom = null;
            }
            if (cropLeft != null) {
                cropLeft.clearHits();
                cropLeft = null;
            }
        }

        /**
         * Anchors that fragment on a partial change are registered with cropTop, so
         * finishFragments in applyMove's finally block handles them.
         */
        private void trackShear(CellAnchor a)
                throws EditException
        {
            a.checkShear(cropRight);
            if (a.fragmentOnPartialChange())
                cropTop.track(a);
        }

        private void trackPartialChange(CellAnchor a)
                throws EditException
        {
            a.checkPartialChange(cropRight);
            if (a.fragmentOnPartialChange())
                cropTop.track(a);
        }

        void applyMove()
                throws LockedCellException, EditException, ChartException
        {
            // An empty or inverted block moves nothing.
            if (finished)
                return;

            if (startRow > endRow || startCol > endCol)
                return;
            boolean rowsShifted = addSize != 0;
            boolean colsShifted = appendsByDefault != 0;
            // Preserve old row and column ranges.
            int oldStartRow = startRow;
            int oldEndRow = endRow;
            int oldStartCol = startCol;
            int oldEndCol = endCol;
            // Destination bounds come from the unclamped values, so newRange can reach past the
            // sheet limits.
            int newStartRow = startRow + addSize;
            int newEndRow = endRow + addSize;
            int newStartCol = startCol + appendsByDefault;
            int newEndCol = endCol + appendsByDefault;

            // Clamp the source range to the sheet limits.
            if (startRow < 0)
                startRow = 0;
            if (endRow > 1073741823)
                endRow = 1073741823;
            if (startCol < 0)
                startCol = 0;
            if (endCol > 32767)
                endCol = 32767;
            TArea oldRange = new TArea(startRow, startCol, endRow, endCol);
            TArea newRange = new TArea(newStartRow, newStartCol, newEndRow, newEndCol);
            int colShiftFullRows = 0;
            int rowShiftFullCols = 0;
            int rowCount = Sheet.this.getRowCount();
            // The block spans every row and shifts sideways, so whole columns move and column info
            // must move with them.
            if (startRow == 0 && endRow == 1073741823 && appendsByDefault != 0)
                colShiftFullRows = 1;
            // The block spans every column and shifts vertically, so whole Row objects move along
            // with row info.
            if (startCol == 0 && endCol == 32767 && addSize != 0)
                rowShiftFullCols = 1;
            try {
                CellAnchor a;
                // The fixup origin is the lower edge of the old and new positions: startRow 10
                // with addSize -3 gives 7.
                for (a = cropLeft; a != null; a = a.getNextHit())
                    a.prepareForFixup(
                            rowsShifted,
                            colsShifted,
                            addSize >= 0
                            ? startRow
                            : startRow + addSize,
                            appendsByDefault >= 0
                            ? startCol
                            : startCol + appendsByDefault);
                for (a = copyRange; a != null; a = a.getNextHit())
                    if (a.floatsOverCells())
                        a.prepareForFixup(rowsShifted, colsShifted, startRow + addSize, startCol + appendsByDefault);
                for (a = checkSize; a != null; a = a.getNextHit())
                    if (a.floatsOverCells())
                        if (rowsShifted && !a.sizesWithCells(false) || colsShifted && !a.sizesWithCells(true))
                            a.prepareForFixup(rowsShifted, colsShifted, startRow, startCol);

                // Destination cells outside the source are cleared first, so the moved cells land
                // on empty slots.
                TArea areas[] = newRange.subtract(oldRange);
                for (int i = 0; i < areas.length; i++) {
                    TArea r = areas[i];
                    Sheet.this.initClear(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), r.isWholeRows(), (short) 6, (short) 7, false, false, true, false);
                }

                int row;
                // Rows past the last existing row hold no cells; if capping leaves row2 below
                // row1, the cell copy is skipped.
                if (oldRange.getRow2() >= rowCount)
                    oldRange.setRow2(rowCount - 1);
                if (oldRange.getRow2() >= oldRange.getRow1()) {
                    // Target rows must exist before cells are written into them.
                    Sheet.this.growRows(oldRange.getRow2() + addSize);
                    // Walk against the move direction so moved cells are not overwritten.
                    int rowStep = 1;
                    int colStep = 1;
                    if (appendsByDefault > 0) {
                        oldRange.swapCols();
                        colStep = -1;
                    }
                    if (addSize > 0) {
                        oldRange.swapRows();
                        rowStep = -1;
                    }
                    row = oldRange.getRow1();
                    do {
                        Row sourceRow;
                        for (sourceRow = Sheet.this.getRow(row); true;) {
                            if (rowShiftFullCols != 0) {
                                // Whole-row shifts move the Row object itself instead of
                                // individual cells.
                                Sheet.this.setRow(row, null);
                                Sheet.this.setRow(row + addSize, sourceRow);
                                break;
                            }
                            // A purely sideways shift stays inside one row.
                            if (addSize == 0) {
                                if (sourceRow != null) {
                                    sourceRow.move(startCol, startCol + appendsByDefault, endCol - startCol + 1);
                                    sourceRow.shrink();
                                }
                                break;
                            }
                            // -1 for a missing row makes the test below fail, so only the target
                            // span is cleared.
                            int sourceEndCol = -1;
                            if (sourceRow != null) {
                                sourceEndCol = endCol;
                                // Columns past the row's last cell hold nothing to move.
                                if (sourceEndCol > sourceRow.getCell2())
                                    sourceEndCol = sourceRow.getCell2();
                            }
                            if (sourceEndCol >= startCol) {
                                Row targetRow = Sheet.this.initRow(row + addSize);
                                targetRow.growCells(sourceEndCol + appendsByDefault);
                                int col = oldRange.getCol1();
                                int endCol1 = oldRange.getCol2();
                                do {
                                    Cell cell = sourceRow.getCell(col);
                                    if (cell != null) {
                                        sourceRow.setCell(col, null);
                                        targetRow.setCell(col + appendsByDefault, cell);
                                    } else {
                                        // A source gap must also empty the target slot, or a stale
                                        // cell would survive there.
                                        targetRow.clear(col + appendsByDefault);
                                    }
                                    if (col == endCol1)
                                        break;
                                    col += colStep;
                                } while (true);
                            } else {
                                Row targetRow = Sheet.this.getRow(row + addSize);
                                if (targetRow != null)
                                    targetRow.clear(startCol + appendsByDefault, endCol - startCol + 1);
                            }
                            Sheet.this.m_rows.shrink(row);
                            Sheet.this.m_rows.shrink(row + addSize);
                            break;
                        }
                        if (row == oldRange.getRow2())
                            break;
                        row += rowStep;
                    } while (true);
                    Sheet.this.shrink();
                }

                if (rowShiftFullCols != 0) {
                    Sheet.this.auxListA.move(startRow, startRow + addSize, endRow - startRow + 1);
                    Sheet.this.auxListA.shrink();
                    Sheet.this.m_rowInfo.moveEntries(startRow + addSize, startRow, endRow - startRow + 1);
                }

                if (colShiftFullRows != 0) {
                    Sheet.this.auxListB.move(startCol, startCol + appendsByDefault, endCol - startCol + 1);
                    Sheet.this.auxListB.shrink();
                    Sheet.this.m_colInfo.moveEntries(startCol + appendsByDefault, startCol, endCol - startCol + 1);
                }

                // Resets oldRange after the swaps and the row-count cap so later steps see the
                // clamped source block.
                oldRange.set(startRow, startCol, endRow, endCol);

                // After an insert, the inserted block oneArea (startRow..startRow+addSize-1, or
                // the column equivalent) is paired with the single row or column just before it.
                // Inserting at row or column 0 has no neighbour, so nothing is copied.
                if (checkDie) {
                    int copyRangeNeeded = 0;
                    TArea oneArea = new TArea(startRow, startCol, endRow, endCol);
                    newRange = new TArea(oneArea);
                    if (addSize != 0) {
                        if (startRow != 0) {
                            newRange.setRows(startRow - 1, startRow - 1);
                            oneArea.setRow2((startRow + addSize) - 1);
                            copyRangeNeeded = 1;
                        }
                    } else if (startCol != 0) {
                        newRange.setCols(startCol - 1, startCol - 1);
                        oneArea.setCol2((startCol + appendsByDefault) - 1);
                        copyRangeNeeded = 1;
                    }
                    if (copyRangeNeeded != 0) {
                        try {
                            Sheet.this.copyRange(oneArea, Sheet.this, newRange, null, (short) 0, false, (short) 4, false, true);
                        }
                        catch (SheetErrorTypes e) {
                            throw new com.mirafen.util.WrappedException(e);
                        }
                        InsertedAreaUpdater updater = new InsertedAreaUpdater(Sheet.this, oneArea, addSize != 0);
                        updater.update(false);
                    }
                } else if (!checkMove && Sheet.this.autoFilterDirty && checkReplicate) {
                    TArea vacatedAreas[] = oldRange.subtract(newRange);
                    for (int i = 0; i < vacatedAreas.length; i++) {
                        TArea r = vacatedAreas[i];
                        Sheet.this.initClear(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), r.isWholeRows(), (short) 0, (short) 7, true, false, true, false);
                    }
                }

                // Every anchor is removed from the index before its geometry changes and
                // re-inserted afterwards, so the index never holds stale bounds.
                for (a = checkSize; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.offset(addSize, appendsByDefault);
                    if (a.floatsOverCells())
                        if (rowsShifted && !a.sizesWithCells(false) || colsShifted && !a.sizesWithCells(true))
                            a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                for (a = clear; a != null; a = a.getNextHit()) {
                    if (a.replicatesWithCells(axis())) throw new AssertionError();
                    a.deleteAnchor(Sheet.this, true);
                    // Java parses this as (checkMove && colsShifted) ? column test : row test, so
                    // without checkMove the row test is used even for a column shift.
                    if (checkMove && colsShifted ? a.getCol2() < startCol : a.getRow2() < startRow) {
                        if (colsShifted)
                            a.cropRight(newStartCol - 1);
                        else
                            a.cropBottom(newStartRow - 1);
                    } else {
                        a.addSize(addSize, appendsByDefault);
                    }
                    a.insertAnchor(Sheet.this, true);
                }

                // Replication of single-line anchors happens only on an insert.
                if (clearAnchorHits != null && !checkDie) throw new AssertionError();
                for (a = clearAnchorHits; a != null; a = a.getNextHit()) {
                    if (colsShifted ? a.getCol2() != a.getCol1() : a.getRow2() != a.getRow1())
                        throw new AssertionError();
                    // Each one-line anchor is copied once per inserted line: addSize 3 yields
                    // copies at offsets +3, +2 and +1.
                    for (int k = colsShifted ? appendsByDefault : addSize; k > 0; k--) {
                        CellAnchor clone = a.replicate(axis(), false);
                        clone.offset(colsShifted ? 0 : k, colsShifted ? k : 0);
                        clone.insertAnchor(Sheet.this, false);
                    }

                }

                if (clearHits != null && !checkDie) throw new AssertionError();
                for (a = clearHits; a != null; a = a.getNextHit()) {
                    if (colsShifted ? a.getCol2() != a.getCol1() : a.getRow2() != a.getRow1())
                        throw new AssertionError();

                    if (a.floatsOverCells()) throw new AssertionError();

                    // The anchor moves with the shift, then copies fill the gap behind it: addSize
                    // 2 gives copies at -2 and -1 from the new position.
                    a.offset(addSize, appendsByDefault);
                    int k = colsShifted ? -appendsByDefault : -addSize;
                    do {
                        if (k >= 0)
                            break;
                        CellAnchor clone = a.replicate(axis(), true);
                        clone.offset(colsShifted ? 0 : k, colsShifted ? k : 0);
                        clone.insertAnchor(Sheet.this, false);
                        k++;
                    } while (true);
                }

                for (a = constrain; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    if (colsShifted) {
                        a.cropLeft(newStartCol);
                        a.cropRight(newStartCol - 1);
                    } else {
                        a.cropTop(newStartRow);
                        a.cropBottom(newStartRow - 1);
                    }
                    a.insertAnchor(Sheet.this, true);
                }

                for (a = copyRange; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    if (colsShifted)
                        a.cropLeft(newStartCol);
                    else
                        a.cropTop(newStartRow);
                    if (a.floatsOverCells())
                        a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                for (a = cropBottom; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.offset(addSize, appendsByDefault);
                    if (colsShifted)
                        a.cropLeft(newStartCol);
                    else
                        a.cropTop(newStartRow);
                    a.insertAnchor(Sheet.this, true);
                }

                for (a = cropLeft; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                for (a = clearedCells; a != null; a = a.getNextHit())
                    a.deleteAnchor(Sheet.this, false);
            } // end of try
            finally {
                cropTop.finishFragments();
                releaseHits();
                Sheet.this.m_book.endBatch();
            }


            // Whole-row or whole-column shifts touch the entire sheet; otherwise only the old and
            // new row spans are refreshed.
            if ((rowShiftFullCols | colShiftFullRows) != 0) {
                Sheet.this.invalidateAll(false, true);
            } else {
                Sheet.this.updateRows(oldRange.getRow1(), oldRange.getRow2(), false, true);
                oldRange.add(addSize, appendsByDefault);
                // The shifted range may fall outside the sheet, so it is pulled back in before the
                // second refresh.
                oldRange.constrain();
                Sheet.this.updateRows(oldRange.getRow1(), oldRange.getRow2(), false, true);
            }

            Sheet.this.invalidateCalcChain();
            Sheet.this.m_book.m_relatedBooks.clearedCells();
            Sheet.this.m_book.notifyChanged();
        }

        /**
         * Clears every hit list, but cropTop is left as it is.
         */
        void releaseHits() {

            AnchorIndex.clearAnchorHits(checkSize);
            AnchorIndex.clearAnchorHits(clear);
            AnchorIndex.clearAnchorHits(clearAnchorHits);
            AnchorIndex.clearAnchorHits(clearHits);
            AnchorIndex.clearAnchorHits(clearedCells);
            AnchorIndex.clearAnchorHits(constrain);
            AnchorIndex.clearAnchorHits(copyRange);
            AnchorIndex.clearAnchorHits(cropBottom);
            AnchorIndex.clearAnchorHits(cropLeft);
            cropRight = null;
        }

    }

}
