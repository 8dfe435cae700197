package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

/**
 * What a pane paints in one pass, filled by SSView.getPaintInfo: for each laid-out row a block of
 * the cell values of the laid-out columns, the cell being edited, and the highlight of the row and
 * column headers and of the corner for the selection.
 */
class PaintInfo {

  CellValueBlock[] rows = new CellValueBlock[0];

  int[] rowIndices;

  int[] colIndices;

  int rowCount;

  int colCount;

  boolean showRowHeadings;

  boolean showColHeadings;

  boolean showFormulas;

  int editRow = -1;

  int editCol = -1;

  int selRow1;

  int selRow2 = -1;

  int selCol1;

  int selCol2 = -1;

  boolean allSelected;

  /** 1 when the selection is the sheet's active cell alone, so its shading keeps the wide inset. */
  int selectionMode;

  private Selection selection;

  private Sheet sheet;

  private final CellPos pos = new CellPos();

  private boolean valid;

  /** Fills the blocks of the rows and columns the pane has laid out. */
  void init(int[] rowIndices, int[] colIndices, boolean showRowHeadings, boolean showColHeadings, boolean showFormulas,
      SSView view) {
    this.rowIndices = rowIndices;
    this.colIndices = colIndices;
    this.showRowHeadings = showRowHeadings;
    this.showColHeadings = showColHeadings;
    this.showFormulas = showFormulas;
    valid = false;
    Sheet sheet = view == null ? null : view.getSheet();
    if (sheet == null || rowIndices == null || colIndices == null)
      return;
    // The arrays are the painter's AxisList.indices; entries past its count are spare and are filled
    // too, which is harmless.
    rowCount = rowIndices.length;
    colCount = colIndices.length;
    if (rows.length < rowCount) {
      CellValueBlock[] grown = new CellValueBlock[rowIndices.length];
      System.arraycopy(rows, 0, grown, 0, rows.length);
      rows = grown;
    }
    for (int r = 0; r < rowCount; r++) {
      CellValueBlock block = rows[r];
      if (block == null)
        block = rows[r] = new CellValueBlock();
      fillRow(sheet, rowIndices[r], block);
    }
    Selection sel = view.getSelection();
    this.selection = sel;
    this.sheet = sheet;
    editRow = editCol = -1;
    Controller controller = (Controller) view.getController();
    if (controller != null && controller.isEditing()) {
      editRow = sel.getActiveRow();
      editCol = sel.getActiveCol();
    }
    selRow2 = selCol2 = -1;
    allSelected = false;
    if (sel.getAreaCount() > 0) {
      TAreaConst a = sel.getAreaConst(0);
      selRow1 = a.getRow1();
      selRow2 = a.getRow2();
      selCol1 = a.getCol1();
      selCol2 = a.getCol2();
      allSelected = selRow1 == 0 && selCol1 == 0 && selRow2 >= 1048575 && selCol2 >= 16383;
    }
    selectionMode = sel.getAreaCount() == 1 && selRow1 == selRow2 && selCol1 == selCol2 ? 1 : 0;
    valid = true;
  }

  private void fillRow(Sheet sheet, int row, CellValueBlock block) {
    if (block.values == null || block.values.length < colCount) {
      CellValue[] values = new CellValue[Math.max(colCount, 16)];
      for (int c = 0; c < values.length; c++)
        values[c] = new CellValue();
      block.values = values;
    }
    block.startRow = block.endRow = row;
    block.startCol = (short) (colCount > 0 ? colIndices[0] : 0);
    for (int c = 0; c < colCount; c++)
      fillCell(sheet, row, colIndices[c], block.values[c]);
    // The nearest filled cells outside the laid-out columns, for text that overflows into view.
    if (block.head == null)
      block.head = new CellValue();
    if (block.tail == null)
      block.tail = new CellValue();
    int first = colCount > 0 ? colIndices[0] : 0;
    int last = colCount > 0 ? colIndices[colCount - 1] : -1;
    block.head.clear();
    block.headCol = block.tailCol = -1;
    for (int col = first - 1; col >= 0; col--) {
      fillCell(sheet, row, col, block.head);
      if (!block.head.isEmpty()) {
        block.headCol = col;
        break;
      }
    }
    block.tail.clear();
    for (int col = last + 1; col <= Math.min(16383, last + 256); col++) {
      fillCell(sheet, row, col, block.tail);
      if (!block.tail.isEmpty()) {
        block.tailCol = col;
        break;
      }
    }
  }

  private static void fillCell(Sheet sheet, int row, int col, CellValue out) {
    out.clear();
    out.formula = out.matrix = false;
    CellArray cells = row < sheet.getRowCount() ? sheet.getUncheckedRow(row) : null;
    SheetCell cell = cells == null ? null : cells.getCell(col);
    if (cell != null) {
      out.copy(cell);
      out.formula = cell.isFormula();
      out.matrix = cell.isMatrix();
    } else
      out.setEmpty();
    if (out.format == null)
      out.format = sheet.getCellFormat2(row, col);
    // The cell is painted in the format of the first conditional format that its value meets.
    out.format = sheet.applyConditionalFormats(cell, row, col, out.format);
    out.area = sheet.getMergedCell(row, col);
  }

  boolean isValid() {
    return valid;
  }

  /** True for the cell being edited, given as positions among the laid-out rows and columns. */
  boolean isEditCell(int rowIdx, int colIdx) {
    return editRow >= 0 && rowIdx < rowCount && colIdx < colCount && rowIndices[rowIdx] == editRow
        && colIndices[colIdx] == editCol;
  }

  /** Non-zero when the whole sheet is selected. */
  int getCornerState() {
    return allSelected ? 1 : 0;
  }

  /** Non-zero when the column at position c lies in the selection. */
  int getColHeaderState(int c) {
    return c < colCount && colIndices[c] >= selCol1 && colIndices[c] <= selCol2 ? 1 : 0;
  }

  /** Non-zero when the row at position r lies in the selection. */
  int getRowHeaderState(int r) {
    return r < rowCount && rowIndices[r] >= selRow1 && rowIndices[r] <= selRow2 ? 1 : 0;
  }

  private boolean selected(int row, int col) {
    return row >= 0 && col >= 0 && selection.contains(row, col);
  }

  /**
   * Zero for a cell outside the selection and for the active cell; otherwise 1, with 4, 2, 0x10 and
   * 8 for a selected neighbour on the left, top, right and bottom, so the shading runs on into it.
   */
  int getSelectionFlags(int rowIdx, int colIdx, boolean activePane) {
    if (!valid || rowIdx >= rowCount || colIdx >= colCount)
      return 0;
    int row = rowIndices[rowIdx];
    int col = colIndices[colIdx];
    if (!selected(row, col) || row == selection.getActiveRow() && col == selection.getActiveCol())
      return 0;
    int flags = 1;
    if (selected(row, col - 1))
      flags |= 4;
    if (selected(row - 1, col))
      flags |= 2;
    if (selected(row, col + 1))
      flags |= 0x10;
    if (selected(row + 1, col))
      flags |= 8;
    return flags;
  }

  /** True when the cell at these positions lies in a pivot table of the sheet. */
  boolean isPivotButtonCell(int rowIdx, int colIdx) {
    if (!valid || rowIdx >= rowCount || colIdx >= colCount)
      return false;
    pos.row = rowIndices[rowIdx];
    pos.col = colIndices[colIdx];
    return sheet.getPivotRange(pos) != null;
  }
}
