package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.drawing.Drawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.LocaleUtil;
import com.mirafen.util.LockableGroup;

public class Sheet extends CopyableObject implements RangeSource
{
  CellFormat2[] m_cachedFormats;
  // cell that was pushed out by the last newCell call
  private Cell m_replacedCell;
  short[] m_shortBuffer = new short[1];
  // bounds that a copied array formula's target range is clipped to
  private TArea m_destBounds = new TArea();
  // bounds that a copied array formula's source range is clipped to
  private TArea m_srcBounds = new TArea();
  private _Move m_move;
  Sheet m_relatedSheet;
  int m_state;
  int m_counter;
  private int m_flags;
  int m_row;
  int m_col;
  public final Book m_book;
  int activeAnchorRow;
  int activeAnchorCol;
  FormatHolder m_entry;
  int sheetIndex;
  boolean autoFilterDirty;
  int protectionFlags;
  boolean m_fullFlag;
  short protectionPassword;
  private int m_calcLimit = 255;
  short defaultFlags2;
  String m_tag;
  ItemList auxListA = new ItemList();
  ItemList auxListB = new ItemList();
  String sheetName;
  String codeName;
  public RowColInfoSet m_rowInfo;
  public RowColInfoSet m_colInfo;
  public Row.Array m_rows = new Row.Array();
  private final Cell.Factory m_cellFactory = new Cell.Factory();
  int m_fullCount;
  public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();
  private com.mirafen.util.Array m_nameList;
  PrintInfo printInfo;
  private boolean m_sheetNameChecked;
  CellFormat2 blankFormat;
  CellFormat2 blankRowFormat;
  CellFormat2 blankColFormat;

  void recalcRange(boolean bForce, boolean bCreateArray, boolean bInterruptible, short fromReason) throws InterruptedException
  {
    LockableGroup group = m_book.getGroup();
    if (group == null)
      return;

    int nRows = getRowCount();
    for (int row = 0; row < nRows; row++) {
      Row qe = m_rows.get(row);
      if (qe == null)
        continue;

      if (bInterruptible && group != null)
        group.checkForInterrupt();

      int nCols = qe.getColCount();
      Cell[] cells = qe.m_cells;
      for (int col = 0; col < nCols; col++) {
        Cell cell = cells[col];
        if (cell != null && cell.isFormula())
          cell.visitFormula(bForce, bCreateArray);
      }
    }

    if (bForce) {
      if (hasDrawing()) {
        Drawing drawingImpl = getDrawingImpl();
        for (int i = 0; i < drawingImpl.getShapeCount(); i++) {
          ShapeImpl shape = drawingImpl.getShapeImpl(i);
          if (shape.m_cd != null)
            shape.m_cd.visitFormulas(fromReason);

        }

      }

      int nRanges = getConditionalFormatInfoCount();
      while (true) {
        if (nRanges <= 0)
          break;

        nRanges--;
        ConditionalFormatRegion ranges = getConditionalFormatInfo(nRanges);
        ranges.setAllFormulasAsUsed();
      }
    }
  }

  public void setUsed()
  {
    RowCellIterator iter = new RowCellIterator(this);
    if (iter.getFirst()) {
      do {
        iter.m_cell.setUsed();
      }
      while (iter.getNext());
    }

    if (hasDrawing()) {
      Drawing drawingImpl = getDrawingImpl();
      for (int i = 0; i < drawingImpl.getShapeCount(); i++) {
        drawingImpl.getShapeImpl(i).m_cd.setFormulasUsed();
      }
    }

    m_rowInfo.moveFirst();
    do
      m_rowInfo.m_current.getFormat().setUsed();
    while (m_rowInfo.moveNext());

    m_colInfo.moveFirst();
    do
      m_colInfo.m_current.getFormat().setUsed();
    while (m_colInfo.moveNext());

    blankFormat.setUsed();
    blankRowFormat.setUsed();
    blankColFormat.setUsed();
    for (int i = 0; i < getPivotRangeCount(); i++)
      getPivotRangeImpl(i).setUsed();
  }

  void initRowColInfo()
  {
    m_rowInfo.init(1073741823, 255, 255, true);
    m_colInfo.init(32767, 2342, 1860, false);
    extendDirtyRange(0, 1073741823);
  }

  void initSheet(boolean bStandard)
  {
    SheetViewInfo svi = getHeadlessSheetViewInfo();

    initRowColInfo();
    m_fullCount = 0;
    defaultFlags2 = 0;
    autoFilterDirty = false;
    protectionFlags = 17408;
    m_fullFlag = false;
    m_sheetNameChecked = false;
    protectionPassword = 0;
    blankColFormat = null;
    blankRowFormat = null;
    blankFormat = null;
    svi.init();
    printInfo.init(LocaleUtil.getBasicLocaleInfo(m_book.getGroup()));
    codeName = getNextAvailableSheetName(false, true);
    setSheetName(getNextAvailableSheetName(false, false), true, false);

    for (int i = 0; i < 4; i++)
      if (svi.getSelection(i).getAreaCount() == 0)
        svi.getSelection(i).setSelection(0, 0);

    if (bStandard)
      ensureDefaultFormat();
  }

  public void initChartSheet()
  {
    setSheetType((short) 1);
    getHeadlessSheetViewInfo().initChartView();
  }

  private void clearSheet(boolean bInitAll)
  {
    super.clear();
    if (bInitAll) {
      m_tag = null;
      m_rowInfo.clear();
      m_colInfo.clear();
      initRowColInfo();

      getHeadlessSheetViewInfo().clear();

      auxListA.clear();
      auxListB.clear();

      printInfo.clear();
      codeName = "";
      sheetName = "";
      m_nameList.clear();
    }
  }

  void setRow(int row, Row qe)
  {
    m_rows.setObject(row, qe);
  }

  void putCell(int row, int col, Cell cell)
  {
    Row qe = m_rows.get(row);
    qe.m_cells[col] = cell;
  }

  public void clearCell(int row, int col)
  {
    Row qe = m_rows.get(row);
    if (qe != null && qe.getCell(col) != null)
      putCell(row, col, null);
  }

  void growRows(int nRows)
  {
    if (nRows >= m_rows.getSize()) {
      m_rows.setSize(nRows + 1, true);
    }
  }

  void growRowsTo(int nRows, boolean bCopyNulls)
  {
    if (nRows >= m_rows.getSize()) {
      m_rows.setSize(nRows + 1, bCopyNulls);
    }
  }

  void raiseCalcLimit(int nLPos)
  {
    if (nLPos > this.m_calcLimit)
      this.m_calcLimit = nLPos;
  }

  boolean isSheetName(String name)
  {
    return getBook().getGroup().equalsIgnoreCase(sheetName, name);
  }

  boolean isUniqueName(String name)
  {
    return getBook().getGroup().equalsIgnoreCase(codeName, name);
  }

  void setSheetName(String name, boolean bModify, boolean bAdjustNamedFormulas)
  {
    if (name == null != (sheetName == null) || (name != null) && (!name.equals(sheetName))) {
      this.sheetName = name;
      if (bModify) {
        m_book.modified(false);
        if (sheetIndex >= 0) {
          m_book.notifyModified(4, 32, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
        }

        if (bAdjustNamedFormulas) {
          updateSheetNameRefs();
          invalidateCalcChain();
        }
      }
    }
  }

  void ensureDefaultFormat()
  {
    if (this.blankFormat == null) {
      CellFormat2 format = new CellFormat2();
      format.init(m_book.getFont(0), m_book.getDefaultValueFormat(), m_book.getDefaultValidationRule(), false, false, false, false,
        4095, null, (short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, false, true, false, false, true, false, 0, 14, 0, false);

      format = m_book.getFormat(m_book.m_formats.makeNewIndex(format));

      this.blankColFormat = format;
      this.blankRowFormat = format;
      this.blankFormat = format;
    }
  }

  CellFormat2 mergeFormat(CellFormat2 rowFormat, CellFormat2 colFormat)
  {
    if (colFormat == m_book.getDefaultFormat()) {
      colFormat = rowFormat;
    } else if ((rowFormat != m_book.getDefaultFormat()) && (rowFormat != colFormat)) {
      CellFormat2 copy = (CellFormat2) colFormat.clone(m_book.getNullCopyInfo());
      copy.merge(rowFormat);
      colFormat = m_book.newFormat(copy);
    }

    return colFormat;
  }

  CellFormat2 getCellFormat2(int row, int col)
  {
    CellFormat2 rowFormat = m_rowInfo.getInfo(row).getFormat();
    CellFormat2 colFormat = m_colInfo.getInfo(col).getFormat();
    return mergeFormat(rowFormat, colFormat);
  }

  public Cell newCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows, Cell.Factory factory)
  {
    Row qe = initRow(row);

    Cell cellOld = qe.getCell(col);
    Cell cellNew = cellOld;

    this.m_replacedCell = null;

    BookChangeTracker bct = m_book.m_relatedBooks;

    int nChangeCountOld = cellOld == null ? bct.m_iCellsClearedChangeCount : cellOld.getLastChangeCount();
    if (nChangeCountOld <= 1)
    {
      bct.setLookAtStableCells();
    }

    if ((cellNew != null) && (bReplaceSpecial) && (cellNew.isReplaceable())) {
      this.m_replacedCell = cellNew;
      cellNew = null;
    }

    if ((cellNew == null) || (!factory.accepts(cellNew))) {
      CellFormat2 format = cellOld == null ? bBorrowFormat ? getCellFormat2(row, col) : m_book.getDefaultFormat() : cellOld.getFormat();

      cellNew = factory.create(this, format, row, col);
      if (cellOld != null) {
        if (this.m_replacedCell != null) {
          qe.setCell(col, null);
        } else {
          qe.clear(col);
        }
        invalidateCalcChain();
      } else {
        qe.prepareCell(col);
      }
      qe.setCell(col, cellNew);
    }

    cellNew.setLastChangeCount(bct.getNewChangeCount());

    if (bUpdateRows) {
      updateRowsForCell(row, col, cellNew);
    }

    if ((cellOld != null) && (cellOld.isHyperlinkFollowed())) {
      cellNew.setHyperlinkFollowed(true);
    }

    this.afterCellChange();
    return cellNew;
  }

  public Cell newCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows)
  {
    return newCell(row, col, bReplaceSpecial, bBorrowFormat, bUpdateRows, this.m_cellFactory);
  }

  public Cell newCalcCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows)
  {
    return newCell(row, col, bReplaceSpecial, bBorrowFormat, bUpdateRows, this.m_book.getCalcEngine().getCellFactory());
  }

  private void updateRowsForCell(int row1, int col, Cell cell)
  {
    int row2 = row1;
    if (cell.m_format.m_bMergeCells) {
      row2 = getMergedCell(row1, col).getRow2();
    }
    updateRows(row1, row2, false, true);
  }

  public FormatHolder getEntryDirect()
  {
    return this.m_entry;
  }

  FormatHolder initEntry() {
    if (this.m_entry == null) {
      this.m_entry = new FormatHolder();
    }
    this.m_entry.clear();
    return this.m_entry;
  }

  void invalidateColumn(int col, boolean bEntireColumn)
  {
    m_colInfo.invalidate(col);
    if (bEntireColumn)
      invalidateAll(false, false);
  }

  void invalidateRow(int row, boolean bEntireRow)
  {
    m_rowInfo.invalidate(row);
    if (bEntireRow)
      invalidateAll(false, false);
  }

  public void setModified()
  {
    m_book.modified(false);
  }

  public void invalidateAll(boolean bIncludeFormulaCells, boolean bUpdateModifyTime)
  {
    notifyChanged(bIncludeFormulaCells, bUpdateModifyTime, true);
  }

  void notifyChanged(boolean bIncludeFormulaCells, boolean bUpdateModifyTime, boolean bSendEvent)
  {
    if (bUpdateModifyTime)
      extendDirtyRange(0, 1073741823);

    if (bSendEvent) {
      m_book.modified(false);
    }

    int eocSubref = 4;
    int eocSubsubref;
    if (bIncludeFormulaCells) {
      eocSubref |= 8;
      eocSubsubref = 128;
    } else {
      eocSubsubref = 0;
    }

    if (sheetIndex >= 0) {
      m_book.notifyModified(eocSubref, eocSubsubref, sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
    }
  }

  void extendDirtyRange(int row1, int row2)
  {
    if (row1 > row2) {
      int row;
      row = row1;
      row1 = row2;
      row2 = row;
    }
    if (row1 < this.activeAnchorRow)
      this.activeAnchorRow = row1;
    if (row2 > this.activeAnchorCol)
      this.activeAnchorCol = row2;
  }

  void resetDirtyRange()
  {
    this.activeAnchorRow = 1073741823;
    this.activeAnchorCol = 0;
  }

  void recalc(int row1, int row2)
  {
    m_book.getCalcEngine().recalc(this, row1, row2);
  }

  void setColumnInfo(int col, int nWidth, boolean bHidden, int nHighUsed, CellFormat2 format, int nFlags, boolean bAdjustToCol, boolean bAfterImport) throws CellException
  {
    this.m_book.modified(false);
    this.m_colInfo.setInfo(col, nWidth, bHidden, false, nHighUsed, format, nFlags, bAdjustToCol, bAfterImport);
  }

  public void setColWidth(int col, int nWidth, int nPromptID, boolean bPeek) throws CellException
  {
    this.m_book.beginUpdate();
    beginFixup(false, true, 0, col);
    this.m_colInfo.setSize(col, nWidth, nPromptID, bPeek, false);
    invalidateAll(false, true);
    endFixup(false, true, 0, col);
    this.m_book.endUpdate();
  }

  public void setDefaultColWidth(int nWidth) throws EditException
  {
    beginFixup(false, true, 0, 0);
    this.m_colInfo.setDefaultSize(nWidth, false);
    invalidateAll(false, true);
    endFixup(false, true, 0, 0);
  }

  public void setColHidden(int col, int nPromptID, boolean bHidden)
    throws CellException
  {
    beginFixup(false, true, 0, col);
    this.m_colInfo.setHidden(col, nPromptID, bHidden);
    invalidateAll(false, true);
    endFixup(false, true, 0, col);
  }

  public void setRowInfo(int row, int nHeight, boolean bHidden, boolean bCollapsed, int nOutlineLevel, CellFormat2 format, int nFlags, boolean bAdjustToRow, boolean bAfterImport)
    throws CellException
  {
    this.m_book.modified(false);
    this.m_rowInfo.setInfo(row, nHeight, bHidden, bCollapsed, nOutlineLevel, format, nFlags, bAdjustToRow, bAfterImport);
  }

  public void setRowHeight(int row, int nHeight, int nPromptID, boolean bPeek, boolean bFromChart)
    throws CellException
  {
    this.m_book.beginUpdate();
    beginFixup(true, false, row, 0);
    this.m_rowInfo.setSize(row, nHeight, nPromptID, bPeek, bFromChart);
    invalidateAll(false, bFromChart);
    endFixup(true, false, row, 0);
    this.m_book.endUpdate();
  }

  void setDefaultRowHeight(int nHeight, boolean bPeek)
    throws EditException
  {
    beginFixup(true, false, 0, 0);
    this.m_rowInfo.setDefaultSize(nHeight, bPeek);
    invalidateAll(false, bPeek);
    endFixup(true, false, 0, 0);
  }

  public void setRowHidden(int row, int nPromptID, boolean bHidden)
    throws CellException
  {
    if ((bHidden) || (!hasDataFilter()) || (!getDataFilter().isHidingData()))
      setRowHiddenDirect(row, nPromptID, bHidden);
  }

  public void setRowHiddenDirect(int row, int nPromptID, boolean bHidden)
    throws CellException
  {
    beginFixup(true, false, row, 0);
    this.m_rowInfo.setHidden(row, nPromptID, bHidden);
    invalidateAll(false, !bHidden);
    endFixup(true, false, row, 0);
  }

  boolean isValueCell(int row, int col)
  {
    Cell cell = this.getCell(row, col);
    return cell != null && cell.isValue();
  }

  void updateRow(int row1, boolean bUp, boolean bFinal)
  {
    int row2 = row1;
    updateRows(row1, row2, bUp, bFinal);
  }

  // Returns the formula to place at (row, col) when copying the given cell; array formulas
  // are clipped to the source and destination bounds.
  private CompiledFormula getFormulaForCopy(int row, int col, Cell cell, CopyContext context)
  {
    CompiledFormula formula = cell.getFormula();
    if (!formula.isArrayFormula()) {
      return formula.clone(context);
    }
    int row1 = formula.getArrayRow1();
    int col1 = formula.getArrayCol1();
    int row2 = formula.getArrayRow2();
    int col2 = formula.getArrayCol2();
    if ((row >= row1) && (row <= row2) && (col >= col1) && (col <= col2) && (cell.m_sheet == this))
    {
      return formula;
    }
    if (row1 < this.m_srcBounds.getRow1())
      row1 = this.m_srcBounds.getRow1();
    if (row2 > this.m_srcBounds.getRow2())
      row2 = this.m_srcBounds.getRow2();
    if (col1 < this.m_srcBounds.getCol1())
      col1 = this.m_srcBounds.getCol1();
    if (col2 > this.m_srcBounds.getCol2())
      col2 = this.m_srcBounds.getCol2();
    int cellRow = cell.getRow();
    int cellCol = cell.getCol();
    if ((cellRow != row1) || (cellCol != col1))
    {
      return this.getCell(row - (cellRow - row1), col - (cellCol - col1)).getFormula();
    }
    formula = formula.clone(context);
    int area1Row1 = row;
    int area1Col1 = col;
    int area1Row2 = row + (row2 - row1);
    int area1Col2 = col + (col2 - col1);
    if (area1Row1 < this.m_destBounds.getRow1())
      area1Row1 = this.m_destBounds.getRow1();
    if (area1Row2 > this.m_destBounds.getRow2())
      area1Row2 = this.m_destBounds.getRow2();
    if (area1Col1 < this.m_destBounds.getCol1())
      area1Col1 = this.m_destBounds.getCol1();
    if (area1Col2 > this.m_destBounds.getCol2())
      area1Col2 = this.m_destBounds.getCol2();
    formula.setArrayRange(m_book.getCalcEngine(), area1Row1, area1Col1, area1Row2, area1Col2);
    return formula;
  }

  public void createNewValueCells(int row1, int col1, int row2, int col2, CellFormat2 format)
  {
    int nChangeCount = this.m_book.m_relatedBooks.getNewChangeCount();
    growRows(row2);
    for (int row = row1; row <= row2; row++) {
      Row qe = initRow(row);
      qe.growCells(col2);
      Cell[] cells = qe.m_cells;
      for (int col = col1; col <= col2; col++)
        if (cells[col] == null)
        {
          Cell cell = new Cell(this, format);
          cells[col] = cell;
          cell.setLastChangeCount(nChangeCount);
        }
    }
  }

  void clearRow(int row)
  {
    if (row <= getRow2())
    {
      Row qe = getRow(row);
      if (qe != null) {
        setRow(row, (Row)null);
      }
    }
  }

  public void deleteCells(RowColumnAxis bHorizontal, int top, int left, int bottom, int right)
    throws LockedCellException, EditException, ChartException
  {
    assert (((bottom >= top) && (top >= 0) && (bottom <= 1073741823)));
    assert (((right >= left) && (left >= 0) && (right <= 32767)));
    assert (((bHorizontal != RowColumnAxis.ROWS) || ((top > 0) || (bottom < 1073741823))));
    assert (((bHorizontal != RowColumnAxis.COLUMNS) || ((left > 0) || (right < 32767))));

    assert (((bHorizontal == RowColumnAxis.ROWS) || (bHorizontal == RowColumnAxis.COLUMNS)));

    if (bHorizontal == RowColumnAxis.ROWS)
    {
      move(bottom + 1, left, 1073741823, right, top - bottom - 1, 0, false, true, true, false, 0);
    }
    else
    {
      move(top, right + 1, bottom, 32767, 0, left - right - 1, false, true, true, false, 0);
    }
  }

  boolean isFormatUsedByColumns(CellFormat2 format)
  {
    RowColInfo info = this.m_colInfo.getFirst();
    do
      if (format != info.getFormat())
        return true;
    while ((info = info.next) != null);
    return false;
  }

  public void prepareForMove(int row1, int col1, int row2, int col2, int xRel, int yRel, boolean bWarnOnDelete, boolean bThrowOnLockedCells, boolean bAdjustformulas, boolean bMoveFormatOnly, int nFlags)
    throws EditException
  {
    this.m_move = new _Move(row1, col1, row2, col2, xRel, yRel, bWarnOnDelete, bThrowOnLockedCells, bAdjustformulas, bMoveFormatOnly, nFlags);
  }

  public void cleanupMove()
  {
    if (this.m_move != null) {
      this.m_move.cleanup();
      this.m_move = null;
    }
  }

  public void move(int row1, int col1, int row2, int col2, int xRel, int yRel, boolean bWarnOnDelete, boolean bThrowOnLockedCells, boolean bAdjustformulas, boolean bMoveFormatOnly, int nFlags)
    throws LockedCellException, EditException, ChartException
  {
    prepareForMove(row1, col1, row2, col2, xRel, yRel, bWarnOnDelete, bThrowOnLockedCells, bAdjustformulas, bMoveFormatOnly, nFlags);
    finishMove();
  }

  public void finishMove()
    throws LockedCellException, EditException, ChartException
  {
    this.m_move.execute();
    cleanupMove();
  }

  void addConditionalFormats(ConditionalFormat[] formats, TAreaConst[] regions)
  {
    if ((formats == null) || (formats.length == 0) || (regions == null)) return;

    ConditionalFormatRegion ranges = null;
    int nRanges = getConditionalFormatInfoCount();
    for (int i = 0; i < nRanges; i++) {
      ConditionalFormatRegion tmp = getConditionalFormatInfo(i);
      if (tmp.equals(formats)) {
        ranges = tmp;
        break;
      }
    }
    if (ranges == null) {
      ranges = ConditionalFormatRegion.create(this);
      for (int i = 0; i < formats.length; i++) {
        ranges.add(formats[i]);
      }
      this.m_conditionalFormatInfos.add(ranges);
    }

    Region range = new Region();
    for (int i = 0; i < regions.length; i++) {
      range.add(regions[i]);
    }
    ranges.addRegion(range);
  }
}
