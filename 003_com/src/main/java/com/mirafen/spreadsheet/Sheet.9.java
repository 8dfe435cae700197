package com.mirafen.spreadsheet;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.ModelException;
import java.util.HashMap;

public class Sheet extends CopyableObject
  implements RangeSource
{
  CellFormat2[] cachedFormats;
  CellFormat2[] pendingFormats;
  private TArea workArea = new TArea();
  private TArea spareArea = new TArea();
  private _Move move;
  private int borrowedCount;
  int rowMark;
  int colMark;
  public final Book m_book;
  int rowLimit;
  int colLimit;
  boolean sheetLocked;
  // A set bit allows the matching action on a protected sheet.
  int protectionFlags;
  short protectionPassword;
  public RowColInfoList m_rowInfo;
  public RowColInfoList m_colInfo;
  public Row.Array m_rows = new Row.Array();
  public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();
  private com.mirafen.util.ObjectTable anchorList;
  PrintInfo printInfo;
  private final SheetViewInfoCollection sheetViews;
  CellFormat cellFormat;
  public final AnchorIndex m_anchors;
  public final DVRecord.Array m_datavValidations = new DVRecord.Array();
  private byte[] sheetLayoutData;
  private int sheetTabColor;
  private String controlsContent;
  private HashMap controlsRels;
  private ShapeCollection headerFooterShapes;
  
  SheetViewInfo getSheetViewInfo(BookViewInfo bookViewInfo)
  {
    SheetViewInfo sheetViewInfo = sheetViews.get(bookViewInfo.getViewId());
    // A sheet with no view for this book view falls back to the headless view.
    return sheetViewInfo != null ? sheetViewInfo : getHeadlessSheetViewInfo();
  }
  
  void setSheetLocked2(boolean locked, Actions.Record record)
  {
    sheetLocked = locked;
  }
  
  /**
   * Protection view over the outer sheet's fields. Every instance reads and writes the same sheet
   * state.
   */
  public class RWSheetImpl
  {
    private RWSheetImpl() {}
    
    public boolean isObjectsLocked()
    {
      return (protectionFlags & 0x1) == 0;
    }
    
    public void setObjectsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFFE;
      } else {
        protectionFlags |= 0x1;
      }
    }
    
    public boolean isScenariosLocked()
    {
      return (protectionFlags & 0x2) == 0;
    }
    
    public void setScenariosLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFFD;
      } else {
        protectionFlags |= 0x2;
      }
    }
    
    public boolean isAutoFilterLocked()
    {
      return (protectionFlags & 0x1000) == 0;
    }
    
    public void setAutoFilterLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFEFFF;
      } else {
        protectionFlags |= 0x1000;
      }
    }
    
    public boolean isDeleteColumnsLocked()
    {
      return (protectionFlags & 0x100) == 0;
    }
    
    public void setDeleteColumnsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFEFF;
      } else {
        protectionFlags |= 0x100;
      }
    }
    
    public boolean isDeleteRowsLocked()
    {
      return (protectionFlags & 0x200) == 0;
    }
    
    public void setDeleteRowsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFDFF;
      } else {
        protectionFlags |= 0x200;
      }
    }
    
    public boolean isFormatCellsLocked()
    {
      return (protectionFlags & 0x4) == 0;
    }
    
    public void setFormatCellsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFFB;
      } else {
        protectionFlags |= 0x4;
      }
    }
    
    public boolean isFormatColumnsLocked()
    {
      return (protectionFlags & 0x8) == 0;
    }
    
    public void setFormatColumnsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFF7;
      } else {
        protectionFlags |= 0x8;
      }
    }
    
    public boolean isFormatRowsLocked()
    {
      return (protectionFlags & 0x10) == 0;
    }
    
    public void setFormatRowsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFEF;
      } else {
        protectionFlags |= 0x10;
      }
    }
    
    public boolean isInsertColumnsLocked()
    {
      return (protectionFlags & 0x20) == 0;
    }
    
    public void setInsertColumnsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFDF;
      } else {
        protectionFlags |= 0x20;
      }
    }
    
    public boolean isInsertHyperlinksLocked()
    {
      return (protectionFlags & 0x80) == 0;
    }
    
    public void setInsertHyperlinksLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFF7F;
      } else {
        protectionFlags |= 0x80;
      }
    }
    
    public boolean isInsertRowsLocked()
    {
      return (protectionFlags & 0x40) == 0;
    }
    
    public void setInsertRowsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFFBF;
      } else {
        protectionFlags |= 0x40;
      }
    }
    
    public boolean isPivotTablesLocked()
    {
      return (protectionFlags & 0x2000) == 0;
    }
    
    public void setPivotTablesLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFDFFF;
      } else {
        protectionFlags |= 0x2000;
      }
    }
    
    public boolean isSelectLockedCellsLocked()
    {
      return (protectionFlags & 0x400) == 0;
    }
    
    public void setSelectLockedCellsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFFBFF;
      } else {
        protectionFlags |= 0x400;
      }
    }
    
    public boolean isSelectUnlockedCellsLocked()
    {
      return (protectionFlags & 0x4000) == 0;
    }
    
    public void setSelectUnlockedCellsLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFBFFF;
      } else {
        protectionFlags |= 0x4000;
      }
    }
    
    public boolean isSheetLocked()
    {
      return sheetLocked;
    }
    
    public void setSheetLocked(boolean locked)
    {
      sheetLocked = locked;
    }
    
    public boolean isSortLocked()
    {
      return (protectionFlags & 0x800) == 0;
    }
    
    public void setSortLocked(boolean locked)
    {
      if (locked) {
        protectionFlags &= 0xFFFFF7FF;
      } else {
        protectionFlags |= 0x800;
      }
    }
    
    public short getProtectionPassword()
    {
      return protectionPassword;
    }
    
    public void setProtectionPassword(short password)
    {
      protectionPassword = password;
    }
    
    public boolean isChartSheet()
    {
      return Sheet.this.isChartSheet();
    }
  }
  
  void copyFrom(Sheet source, com.mirafen.util.UndoContext context)
  {
    source.setDstCopy(this, context);
    com.mirafen.drawing.DrawingUtil.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
    m_rowInfo.copyFrom(source.m_rowInfo);
    m_colInfo.copyFrom(source.m_colInfo);
  }
  
  public DVRecord getValidation(int index)
  {
    return m_datavValidations.get(index);
  }
  
  /**
   * Searches from the last validation to the first, so the most recently added match wins. Returns
   * null when none contains the cell or the list is empty.
   */
  public DVRecord getValidation(int row, int col)
  {
    int index = getValidationCount();
    DVRecord validation;
    do
    {
      if (index <= 0) {
        return null;
      }
      index--;
      validation = getValidation(index);
    } while (!validation.contains(row, col));
    return validation;
  }
  
  public void addValidation(DVRecord record)
  {
    m_datavValidations.add(record);
  }
  
  public void removeValidations(TAreaConst[] areas)
  {
    for (int i = 0; i < areas.length; i++) {
      removeValidations(areas[i]);
    }
  }
  
  public void removeValidations(TAreaConst area)
  {
    removeValidations(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
  }
  
  public void removeValidations(int row1, int col1, int row2, int col2)
  {
    // Cells are cut out of every overlapping validation. Records left with no area are removed
    // afterwards.
    updateRows(row1, row2, false, true);
    for (int j = getValidationCount() - 1; j >= 0; j--)
    {
      DVRecord validation = getValidation(j);
      if (validation.intersects(row1, col1, row2, col2)) {
        validation.remove(row1, col1, row2, col2);
      }
    }
    removeEmptyValidations();
  }
  
  // Drops validations that cover no area or have no type.
  private void removeEmptyValidations()
  {
    // Walks backwards so removals do not shift indices not yet visited.
    for (int i = getValidationCount() - 1; i >= 0; i--)
    {
      DVRecord validation = getValidation(i);
      if ((validation.getAreaCount() == 0) || (validation.getType() == 0)) {
        m_datavValidations.remove(validation);
      }
    }
  }
  
  public void addValidation(DVRecord record, TAreaConst[] areas)
  {
    // Earlier validations are cut from these areas first, so a cell is never covered by two of
    // them.
    removeValidations(areas);
    if ((record != null) && (areas != null))
    {
      DVRecord target = null;
      int count = getValidationCount();
      // If an equal validation already exists, the areas are merged into it instead of adding a
      // duplicate record.
      for (int j = 0; j < count; j++)
      {
        DVRecord validation = getValidation(j);
        if (validation.equals(record))
        {
          target = validation;
          break;
        }
      }
      if (target == null)
      {
        target = record;
        m_datavValidations.add(record);
      }
      Region region = new Region();
      for (int k = 0; k < areas.length; k++) {
        region.add(areas[k]);
      }
      target.add(region);
    }
    // This runs even when record or areas is null, so a null record only clears the areas. A
    // record of type 0 is dropped here right after being added.
    removeEmptyValidations();
  }
  
  public int getValidationCount()
  {
    return m_datavValidations.getSize();
  }
  
  public void setDefaultRowHeight(int height)
  {
    m_rowInfo.defaultSize = height;
  }
  
  public void setDefRowHeightAuto(boolean auto)
  {
    m_rowInfo.defaultSizeAuto = auto;
  }
  
  public void setDefaultColumnWidth(int width)
  {
    m_colInfo.setDefaultSize(width, false);
  }
  
  public Pivot.PivotFieldSet makePivotRange()
  {
    return new Pivot.PivotFieldSet(m_book, this);
  }
  
  public byte[] getSheetLayoutData()
  {
    return sheetLayoutData;
  }
  
  public void setSheetLayoutData(byte[] sheetLayoutData)
  {
    this.sheetLayoutData = sheetLayoutData;
  }
  
  public int getSheetTabColor()
  {
    return sheetTabColor;
  }
  
  public void setSheetTabColor(int sheetTabColor)
  {
    this.sheetTabColor = sheetTabColor;
  }
  
  /**
   * A new wrapper is made on each call. All wrappers share this sheet's protection state.
   */
  public RWSheetImpl getRWSheet()
  {
    return new RWSheetImpl();
  }
  
  public void setControlsContent(String controlsContent)
  {
    this.controlsContent = controlsContent;
  }
  
  public String getControlsContent()
  {
    return controlsContent;
  }
  
  public void setControlsRels(HashMap controlsRels)
  {
    this.controlsRels = controlsRels;
  }
  
  public HashMap getControlsRels()
  {
    return controlsRels;
  }
  
  /**
   * Created on first request and kept for later calls.
   */
  public ShapeCollection getHeaderFooterShapes()
  {
    if (headerFooterShapes == null) {
      headerFooterShapes = new ShapeCollection(this);
    }
    return headerFooterShapes;
  }
  
  public void clearAllComments()
    throws ModelException
  {
    int i = getDrawingImpl().getShapeCount();
    // Walks backwards because deleting a shape shifts the indices after it.
    while (i > 0)
    {
      ShapeImpl shapeImpl = getDrawingImpl().getShapeImpl(i - 1);
      if ((shapeImpl instanceof com.mirafen.drawing.CellTextShape)) {
        if (shapeImpl.m_eShape == 4) {
          getDrawingImpl().deleteShape(shapeImpl);
        }
      }
      i--;
    }
  }
  
  private class _Clear
  {
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    boolean clearRows;
    short lockFlags;
    short clearFlags;
    boolean keepRowColFormats;
    boolean handleAnchors;
    boolean keepAutoFilter;
    private final CellAnchor.Fragmenter fragmenter = new Fragmenter();
    CellAnchor hitAnchors;
    CellAnchor.Params params;
    
    /**
     * The anchor is checked first, which may throw. It is queued for fragmenting only when anchors
     * are handled and it fragments on partial change.
     */
    private void clearPartialAnchor(CellAnchor anchor)
      throws EditException
    {
      anchor.checkPartialChange(params);
      if ((handleAnchors) && (anchor.fragmentOnPartialChange())) {
        fragmenter.track(anchor);
      }
    }
    
    void clearCells()
    {
      // Rows past the sheet's last row hold no cells, so the cell loop stops at getRow2(). The
      // format steps and updateRows still use the full lastRow.
      int row2 = lastRow;
      if (row2 > getRow2()) {
        row2 = getRow2();
      }
      boolean rowInfoSkipped = false;
      boolean colInfoSkipped = false;
      boolean clearFormats = (clearFlags & 0x1) != 0;
      // A protected sheet that keeps its AutoFilter gets a format derived from the default, not
      // the default itself. That new object also stops the fast whole-row clear below.
      CellFormat2 format = (keepAutoFilter) && (sheetLocked) ? m_book.m_formats.derive(m_book.getDefaultFormat()) : m_book.getDefaultFormat();
      if (clearFormats) {
        // Column formats change only when the range spans every row (0 through 1073741823).
        // Otherwise columns keep their formats and the step is marked as skipped.
        if ((firstRow == 0) && (lastRow == 1073741823)) {
          m_colInfo.setFormat(firstCol, lastCol, format);
        } else {
          colInfoSkipped = true;
        }
      }
      if (clearFormats) {
        // Row formats change only when the range spans every column (0 through 32767).
        if ((firstCol == 0) && (lastCol == 32767)) {
          m_rowInfo.setFormat(firstRow, lastRow, format);
        } else {
          rowInfoSkipped = true;
        }
      }
      int changeCount = m_book.m_relatedBooks.getNewChangeCount();
      for (int row = firstRow; row <= row2; row++) {
        if (clearRows)
        {
          clearRow(row);
        }
        else
        {
          Row rowData = m_rows.get(row);
          if (rowData != null)
          {
            // The fast path drops the cells outright. It runs only when both low clear bits are
            // set, the format bit 0x1 among them, and either the target is the default format or
            // row and column formats are not kept.
            if (((clearFlags & 0x3) == 3) && ((format == m_book.getDefaultFormat()) || (!keepRowColFormats))) {
              rowData.clear(firstCol, lastCol - firstCol + 1);
            } else {
              int col2 = rowData.getCell2();
              if (col2 > lastCol) {
                col2 = lastCol;
              }
              for (int col = firstCol; col <= col2; col++)
              {
                Cell cell = rowData.m_cells[col];
                if (cell != null)
                {
                  cell.setLastChangeCount(changeCount);
                  if ((clearFlags & 0x1) != 0)
                  {
                    cell.setFormat(format);
                  }
                  else
                  {
                    CellFormat2 cellFormat = cell.getFormat();
                    // If the cell already has the target format, nothing would be left on it, so
                    // the whole cell is removed.
                    if (cellFormat == format)
                    {
                      rowData.clear(col);
                    }
                    else if (cell.isExtendedCell())
                    {
                      rowData.clear(col);
                      rowData.setCell(col, cell = new Cell(Sheet.this, cellFormat));
                    }
                    else
                    {
                      cell.clearValue();
                    }
                  }
                  cell.setHyperlinkFollowed(false);
                }
              }
            }
            // Called after each row so a row left empty can be trimmed right away.
            m_rows.shrink(row);
          }
        }
      }
      if (keepRowColFormats)
      {
        // Rows whose own format differs from the target would show through once cells are gone.
        // New cells carrying the target format are created over each such run. The end of a run is
        // clamped to lastRow.
        if (rowInfoSkipped)
        {
          RowColInfo rowInfo;
          // This steps one run at a time. For example, a run covering rows 5 to 9 moves the loop
          // from row 5 to row 10.
          for (int row = firstRow; row <= lastRow; row = rowInfo.getLastRC() + 1)
          {
            rowInfo = getRowInfo(row);
            if (rowInfo.getFormat() != format)
            {
              int lastRC = rowInfo.getLastRC();
              if (lastRC > lastRow) {
                lastRC = lastRow;
              }
              createNewValueCells(row, firstCol, lastRC, lastCol, format);
            }
          }
        }
        if (colInfoSkipped)
        {
          RowColInfo colInfo;
          for (int col = firstCol; col <= lastCol; col = colInfo.getLastRC() + 1)
          {
            colInfo = getColInfo(col);
            if (colInfo.getFormat() != format)
            {
              int lastRC = colInfo.getLastRC();
              if (lastRC > lastCol) {
                lastRC = lastCol;
              }
              createNewValueCells(firstRow, col, lastRow, lastRC, format);
            }
          }
        }
      }
      for (CellAnchor anchor = hitAnchors; anchor != null; anchor = anchor.getNextHit()) {
        anchor.deleteAnchor(Sheet.this, false);
      }
      fragmenter.finishFragments();
      shrink();
      m_book.m_relatedBooks.clearedCells();
      invalidateCalcChain();
      m_book.refresh();
      // This uses the requested rows, not the clamped row2, so rows past the last stored row are
      // updated too.
      updateRows(firstRow, lastRow, false, true);
    }
    
    void release2()
    {
      // This resets the hit marks left on the anchors in hitAnchors.
      AnchorIndex.clearAnchorHits(hitAnchors);
      params = null;
    }
    
    _Clear(int row1, int col1, int row2, int col2, boolean clearRows, short lockFlags, short clearFlags, boolean keepRowColFormats, boolean handleAnchors, boolean keepAutoFilter, boolean moveAnchors)
      throws LockedCellException, EditException
    {
      firstRow = row1;
      firstCol = col1;
      lastRow = row2;
      lastCol = col2;
      this.clearRows = clearRows;
      this.lockFlags = lockFlags;
      this.clearFlags = clearFlags;
      this.keepRowColFormats = keepRowColFormats;
      this.handleAnchors = handleAnchors;
      this.keepAutoFilter = keepAutoFilter;
      // A formats-only clear also adds lock bit 0x4000 to the check.
      if (this.clearFlags == 1) {
        this.lockFlags = ((short)(this.lockFlags | 0x4000));
      }
      if (handleAnchors)
      {
        params = CellAnchor.Params.getClearParams(clearFlags, Sheet.this, row1, col1, row2, col2);
        // Fragmenting may split anchors in the range, so the scan repeats until fragmentRange
        // reports no more work. The hit list is reset on each pass so no anchor is listed twice.
        do
        {
          if (hitAnchors != null)
          {
            hitAnchors.clearHits();
            hitAnchors = null;
          }
          com.mirafen.paint.RangeIndex.Iterator iterator = m_anchors.getIterator(null, row1, col1, row2, col2);
          while (iterator.next())
          {
            CellAnchor anchor = (CellAnchor)iterator.get();
            // When the AutoFilter is kept, AutoFilter anchors are left out of both the hit list
            // and fragmenting.
            if ((this.keepAutoFilter) && (anchor.getType() == CellAnchor.eAutoFilter)) {}
            else if (anchor.isContainedBy(row1, col1, row2, col2))
            {
              // A fully covered anchor is collected if it moves with cells (move mode) or dies
              // with them under these clear flags. checkDie may throw before it is listed.
              if (moveAnchors ? anchor.movesWithCells() : anchor.diesWithCells(clearFlags))
              {
                if (!moveAnchors) {
                  anchor.checkDie(params);
                }
                anchor.setNextHit(hitAnchors);
                hitAnchors = anchor;
              }
            }
            else {
              clearPartialAnchor(anchor);
            }
          }
          iterator.release();
        } while (fragmenter.fragmentRange(row1, col1, row2, col2));
      }
      // Locks are checked after the anchor scan, so an EditException from an anchor is raised
      // before a LockedCellException.
      checkLocked(row1, col1, row2, col2, lockFlags);
      if (1 == 0) {
        release2();
      }
    }
  }
  
  private class Fragmenter
    extends CellAnchor.Fragmenter
  {
    /**
     * Fragmenting can leave conditional-format regions duplicated, so they are deduplicated, but
     * only when at least one fragment existed.
     */
    protected void finishFragments()
    {
      boolean hadFragments = getFragmentCount() > 0;
      super.finishFragments();
      if (hadFragments) {
        Sheet.this.m_conditionalFormatInfos.removeDuplicates();
      }
    }
    
    private Fragmenter()
    {
      super();
    }
  }
}
