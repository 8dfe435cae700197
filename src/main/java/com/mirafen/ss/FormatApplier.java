package com.mirafen.ss;

/**
 * Base for format changes over an area of a sheet, or over one format alone. The subclass edits a
 * cloned format in changeFormat and adds nothing in dontChangeFormat. The row and col fields tell
 * it where the current change applies.
 */
public abstract class FormatApplier {
  Sheet sheet;
  public Book m_book;

  public boolean m_bFill;
  TArea area;
  /** recompute every format, even one whose new index is already known */
  public boolean m_bCheckEveryFormat;

  int row;
  int col;

  /**
   * the cell being changed, only valid while applying
   */
  SheetCell currentCell;

  /**
   * the format returned for every format while merging
   */
  SharedCellFormat changeFormat;
  /**
   * when true every format is replaced by changeFormat
   */
  boolean merging;
  /**
   * is true just inside the actual apply operation
   */
  boolean applying;

  SharedCellFormat[] clearFormats;

  FormatApplier() {
    area = new TArea();
  }

  public abstract void changeFormat(SharedCellFormat cf);

  public abstract void dontChangeFormat(SharedCellFormat cf);

  public FormatApplier(Sheet sheet, TArea area) {
    this.area = new TArea(area);
    this.sheet = sheet;
    this.m_book = sheet.m_book;
    this.m_bFill = true;
  }

  /**
   * Works on the one format alone: the one-slot clearFormats array makes applyChanges skip the
   * area. The field is reset afterwards, so a later applyRange walks its cells again.
   */
  SharedCellFormat applyFormat(Sheet sheet, SharedCellFormat cf, boolean bAutoRecalc) {
    this.sheet = sheet;
    this.m_book = sheet.m_book;

    this.clearFormats = new SharedCellFormat[1];
    clearFormats[0] = cf;
    this.m_bFill = true;

    cf = applyChanges(bAutoRecalc);

    this.clearFormats = null;
    return cf;
  }

  /**
   * Applies the change over the area given at construction.
   */
  public void apply(boolean bAutoRecalc) {
    applyChanges(bAutoRecalc);
  }

  void applyRange(Sheet sheet, int nFirstRow, int nFirstCol, int nLastRow,
      int nLastCol, boolean bAutoRecalc) {
    area.set(nFirstRow, nFirstCol, nLastRow, nLastCol);
    this.sheet = sheet;
    this.m_book = sheet.m_book;
    this.m_bFill = true;
    applyChanges(bAutoRecalc);
  }

  /**
   * writes the cells where merging a row/col format with the changed format
   * gives another format than merging it with the original one.
   */
  void mergeFormats(int first, int last, RowColInfoChain SsOURCE,
      RowColInfoChain dest, boolean bRow) {

    TArea area = new TArea();
    int f = last;
    int l;
    // Each pass handles one run of source rows/cols with the same info. The run is clipped to
    // last, and the next pass starts just after it.
    for (int source = first; source <= f; source = l + 1) {
      RowColInfo colSource = SsOURCE.getInfo(source);
      l = Math.min(f, colSource.getLastRC());
      SharedCellFormat sourceCF = colSource.getFormat();
      SharedCellFormat sourceCFE = findFormat(sourceCF);
      for (RowColInfo colDest = dest.getFirstInfo(); colDest != null; colDest = colDest.next) {
        SharedCellFormat destCF = colDest.getFormat();
        SharedCellFormat after;
        SharedCellFormat before;
        if (bRow) {
          after = findFormat(sheet.mergeFormats(destCF, sourceCF));
          before = sheet.mergeFormats(destCF, sourceCFE);
        } else {
          after = findFormat(sheet.mergeFormats(sourceCF, destCF));
          before = sheet.mergeFormats(sourceCFE, destCF);
        }
        // A cell only gets its own format where the merged result would now differ from before;
        // elsewhere the row/col formats still give the right look.
        if (after != before) {
          if (bRow) {
            area.set(colDest.getFirstRC(), source, colDest.getLastRC(), l);
          } else {
            area.set(source, colDest.getFirstRC(), l, colDest.getLastRC());
          }
          after.setUnusedIndexFlag();
          sheet.createNewValueCells(area.getRow1(), area.getCol1(), area
              .getRow2(), area.getCol2(), after);
        }
      }
    }
  }

  /**
   * find the new cf
   */
  SharedCellFormat findFormat(SharedCellFormat cf) {
    if (merging) {
      return changeFormat;
    }
    // Each source format records the index of its result, so it is changed only once per run.
    // applyChanges clears these indexes before it starts.
    if (cf.isLegacyNewIndexDefined() && !m_bCheckEveryFormat) {
      cf = m_book.getFormat(cf.getLegacyNewIndex());
    } else {
      /* not called if merging */
      SharedCellFormat cfChanged = (SharedCellFormat) cf.clone(m_book.getNullCopyInfo());
      changeFormat(cfChanged);
      SharedCellFormat cfFinal = m_book.newFormat(cfChanged);
      cf.setLegacyNewIndex(m_book.m_formats.find(cfFinal));
      cf = cfFinal;
    }
    return cf;
  }

  /**
   * just copy the format and merge in the use flags if merging
   */

  SharedCellFormat copyMergedFormat(SharedCellFormat cf) {
    // While merging, the use flags of changeFormat are OR-ed in, so a flag that is set on either
    // format stays set.
    cf = (SharedCellFormat) cf.clone(m_book.getNullCopyInfo());

    if (merging) {
      cf.m_bUseAlignmentAndWrap |= changeFormat.m_bUseAlignmentAndWrap;
      cf.m_bUseBorder |= changeFormat.m_bUseBorder;
      cf.m_bUseFont |= changeFormat.m_bUseFont;
      cf.m_bUseFormat |= changeFormat.m_bUseFormat;
      cf.m_bUseLockedAndHidden |= changeFormat.m_bUseLockedAndHidden;
      cf.m_bUsePattern |= changeFormat.m_bUsePattern;
    } else {
      dontChangeFormat(cf);
    }

    return m_book.newFormat(cf);
  }

  /**
   * If anything throws, the formats created so far are left to the book's next garbage collection. Rows or the book are still
   * redrawn on both paths.
   */
  protected SharedCellFormat applyChanges(boolean bAutoRecalc) {
    boolean ok = false;
    try {
      currentCell = null;
      boolean bCellValueFormatsChanged = false;

      /*
       * handle finding the new cf.
       */
      m_book.m_formats.setNewIndexToUnused();

      if (clearFormats != null) {
        /*
         * just do the one format & exit
         */
        clearFormats[0] = findFormat(clearFormats[0]);
      } else {
        boolean bFill = m_bFill;
        boolean bEmptyCellCleanUpNeeded = false;
        boolean bRows = area.isWholeRows();
        boolean bCol = area.isWholeCols();
        // Only when one sheet covers the whole book: stored formats from index 21 up are changed
        // in place. The sheet's own row, col and sheet formats are left to the code below.
        if (bRows && bCol && m_book.getSheetCount() == 1) {

          /*
           * the whole sheet is changed, so change the stored formats
           * except the sheet's own ones
           */
          row = 1;
          col = 1;
          int REF21 = 21;
          for (int i = REF21; i < m_book.getFormatCount(); i++) {
            SharedCellFormat tempcf = m_book.getFormat(i);
            if (tempcf != sheet.bsCellV && tempcf != sheet.bsCellW
                && tempcf != sheet.baseFormat) {
              changeFormat(tempcf);
            }
          }
        }

        // && binds tighter than ||, so this is whole cols, or whole rows reaching the last row
        // (1048575).
        if (bCol || bRows
            && area.getRow2() == 1048575) {
          /*
           * merge the row formats into the changed cols
           */
          int iStart = area.getCol1();
          int iEnd = area.getCol2();
          if (!bRows) {
            mergeFormats(iStart, iEnd, sheet.m_colInfo, sheet.m_rowInfo, true);
          }
          /*
           * just a col or block of cols
           */
          bFill = false;
          row = area.getRow1() + 1;
          col = iStart;

          // The first, middle and last cols are applied in separate calls, with col set before
          // each. For cols 3..7 that is 3, then 4..6, then 7. With one or two cols there is no
          // middle call.
          int iCount = area.getNrCols();
          sheet.m_colInfo.applyFormats(col, col, this);
          if (iCount > 2) {
            sheet.m_colInfo.applyFormats(++col, area.getCol2() - 1, this);
          }
          if (iCount > 1) {
            sheet.m_colInfo.applyFormats(col = area.getCol2(), area.getCol2(), this);
          }

        }
        if (bRows) {
          if (area.getRow1() > 0
              && area.getRow2() == 1048575) {
            bFill = false;
            row = 0;
            col = area.getCol1() + 1;
            // Only the rows above the area, 0 to row1-1, are changed here.
            sheet.m_rowInfo.changeFormats(row, area.getRow1() - 1, this);

          } else {
            /*
             * merge the col formats into the changed rows
             */
            int iStart = area.getRow1();
            int iEnd = area.getRow2();
            if (!bCol) {
              mergeFormats(iStart, iEnd, sheet.m_rowInfo, sheet.m_colInfo,
                  false);
            }
            bFill = false;
            /*
             * just a row or block of rows
             */
            row = iStart;
            col = area.getCol1() + 1;
            iEnd = area.getRow2();
            if (bCol) {
              /*
               * find the last row without the default format
               */
              RowColInfo colInfo = sheet.getRowInfo(iEnd);
              while (colInfo != null
                  && colInfo.getFormat() == m_book.getDefaultFormat()) {
                colInfo = colInfo.getPrev();
              }
              if (colInfo != null) {
                iEnd = colInfo.getLastRC();
              } else {
                iEnd = -1;
              }
            }
            if (iEnd >= iStart) {
              int iCount = iEnd - iStart + 1;
              sheet.m_rowInfo.applyFormats(row, row, this);
              if (iCount > 2) {
                sheet.m_rowInfo.applyFormats(++row, iEnd - 1, this);
              }
              if (iCount > 1) {
                sheet.m_rowInfo.applyFormats(row = iEnd, iEnd, this);
              }
            }
          }
        }

        applying = true;
        boolean bAsDisplayed = m_book.isPrecisionAsDisplayed();

        // bFill stays true only when no whole row or col was handled above. Then every cell of the
        // area is visited; otherwise only cells the range iterator finds.
        if (bFill) {
          /*
           * visit every cell of the area
           */
          // Every place of the area gets a cell first, so that empty cells take the format too;
          // those left with only the default format are dropped again below.
          for (int r = area.getRow1(); r <= area.getRow2(); r++)
            for (int c = area.getCol1(); c <= area.getCol2(); c++)
              if (sheet.getCell(r, c) == null)
                sheet.newCell(r, c, false, true, false);
          CellIterator iterator = new CellIterator(sheet, area);

          if (iterator.getFirst()) {
            do {
              row = iterator.m_nRow;
              col = iterator.m_nCol;
              currentCell = iterator.m_cell;
              SharedCellFormat from = iterator.m_cell.m_format;
              SharedCellFormat to = findFormat(from);
              iterator.m_cell.setFormat(to);

              boolean bPrecisionAsDisplay = false;

              if (from.m_valueFormat != to.m_valueFormat) {
                bCellValueFormatsChanged = true;
                bPrecisionAsDisplay = bAsDisplayed
                    && iterator.m_cell.isNumber();
              }

              // An empty cell left with only the default format is removed from its row. The
              // emptied rows are cleaned up once after the loop, not during it.
              if (!iterator.m_cell.isExtendedCell()) {
                if (iterator.m_cell.isEmpty()
                    && iterator.m_cell.m_format == m_book.getDefaultFormat()) {
                  /*
                   * the empty cell now only holds the default format, so
                   * drop it from the row; empty rows are cleaned up later.
                   */
                  iterator.m_row.clear(col);
                  bEmptyCellCleanUpNeeded = true;
                } else if (bPrecisionAsDisplay) {
                  to.m_valueFormat.setPrecisionAsDisplayed(m_book
                      .getGroup(), iterator.m_cell);
                }
              }
            } while (iterator.getNext());
          }
        } else {
          /*
           * just change the cf of the cells found by the range iterator.
           */
          CellRangeIterator iterator = new CellRangeIterator(sheet, area);
          if (iterator.getFirst()) {
            do {
              row = iterator.m_nRow;
              col = iterator.m_nCol;
              currentCell = iterator.m_cell;
              SharedCellFormat from = iterator.m_cell.m_format;
              SharedCellFormat to = findFormat(from);
              iterator.m_cell.setFormat(to);

              boolean bPrecisionAsDisplay = false;

              if (from.m_valueFormat != to.m_valueFormat) {
                bCellValueFormatsChanged = true;
                bPrecisionAsDisplay = bAsDisplayed
                    && iterator.m_cell.isNumber();
              }

              if (!iterator.m_cell.isExtendedCell()) {
                if (iterator.m_cell.isEmpty()
                    && iterator.m_cell.m_format == m_book
                        .getDefaultFormat()) {
                  /*
                   * see case above.
                   */
                  iterator.m_row.clear(col);
                  bEmptyCellCleanUpNeeded = true;
                } else if (bPrecisionAsDisplay) {
                  to.m_valueFormat.setPrecisionAsDisplayed(m_book
                      .getGroup(), iterator.m_cell);
                }
              }
            } while (iterator.getNext());
          }
        }

        // A changed value format can change shown numbers, so formulas are marked for recalc.
        if (bCellValueFormatsChanged) {
          m_book.invalidateRecalc();
        }
        applying = false;
        if (bEmptyCellCleanUpNeeded) {
          sheet.cleanUpEmptyCells(area.getRow1(), area.getRow2());
        }
      }

      ok = true;
    } finally {
      applying = false;
      if (!ok) {
        m_book.scheduleGarbageCollection();
      }
      if (clearFormats != null) {
        m_book.invalidate(144);
      } else {
        sheet.updateRows(area.getRow1(), area.getRow2(),
            2080, 3, false,
            bAutoRecalc);
      }

    }
    return clearFormats == null ? null : clearFormats[0];
  }

}
