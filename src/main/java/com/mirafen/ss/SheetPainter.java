/*
 * Lays out and paints one pane of a spreadsheet view, and converts between sheet cell positions
 * and pane pixels for the drawing layer. Two AxisList objects, one per axis, map visible indices
 * to pixel spans whose startAux is the sheet row or column, and two AxisMetrics objects supply
 * each row height and column width. A paint runs bindDC and then paintSheet, which lays the lists
 * out, paints outline bars and headings, primes borderGrid with grid lines and calls paintCells
 * for the frozen and scrolled quadrants; paintCells drives paintRowRange row by row and draws the
 * collected borders afterwards, and on screen the selection and clipboard marks are then inverted.
 * Scratch objects such as textRect, textBounds, dropRect, region and formatOutput are shared
 * across methods, so their contents hold only until the next painting or geometry call.
 * invalidateChangedCells keeps a reusable list of UndoNode entries to find formula cells whose
 * shown value changed.
 */
package com.mirafen.ss;

import com.mirafen.drawing.DrawingHost;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.BorderGrid;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellBorderInfo;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.LineText;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.RectRegion;
import com.mirafen.paint.TextExtent;
import com.mirafen.paint.TextLayoutInfo;
import com.mirafen.util.CellContent;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ViewSettings;

/**
 * Paints one pane of a sheet view onto a DeviceContextBase; chart sheets are delegated to
 * ChartSheetPainter. A pane whose paneIndex has bit 0 clear is only visible when the view is split
 * by rows (isSplitY), and one with bit 1 clear only when it is split by columns (isSplitX).
 * Painting methods need a bound dc, so they must run between bindDC and releaseDC.
 */
public class SheetPainter implements com.mirafen.drawing.ClientPainter {

  /**
   * Pixels per inch of the context that was bound when updateMetrics last ran.
   */
  int logPixelsX;
  int logPixelsY;
  /**
   * Resolution scaled by the zoom percent with rounding: 96 at zoom 125 gives (96 * 125 + 50) /
   * 100 = 120. bindDC compares the X value with the context's raw resolution, so 0 forces a new
   * measurement; with 96 at zoom 125 the stored 120 never equals 96, so each bind measures again,
   * while at zoom 100 on the same context the check passes and the measurement is kept.
   */
  int scaledPixelsX;
  public int scaledPixelsY;
  /**
   * Border line thickness in device pixels, used to inset text and pad clip rectangles; 1 on
   * screen, and in high-resolution mode the number of pixels in 1/72 inch, at least 1.
   */
  int borderX;
  int borderY;
  /**
   * Half-line thickness by which fills and clip edges are shifted back; 1 on screen, and in
   * high-resolution mode the number of pixels in 1/144 inch, at least 1.
   */
  int halfBorderX;
  int halfBorderY;
  /**
   * Set by attach; every painting and geometry method reads them, so attach must run first.
   */
  Book book;
  Sheet sheet;
  SheetViewInfo viewInfo;
  BookViewInfo bookViewInfo;
  SSView ssView;
  Palette palette;
  /**
   * When true, pattern fills are skipped and text and heading colors fall back to color index 4;
   * attach sets it false.
   */
  boolean monochrome;
  /**
   * Set by markFormatDirty and cleared by updateRowCount, which updateLists reaches through
   * refreshColumnsIfDirty when bit 4 of its argument is set.
   */
  boolean formatDirty;
  /**
   * Copied from the view or print settings by bindDC and valid until the next bind.
   */
  boolean showGridLines;
  boolean showColHeadings;
  boolean showRowHeadings;
  /**
   * Holds the printing flag given to attach; when set, bindDC reads grid and heading switches from
   * the sheet's print info instead of the view info.
   */
  boolean appendMode;
  /**
   * Polled between columns in paintRowRange, between rows in paintCells and between heading rows
   * in paintSheet; once true those loops stop and leave the rest unpainted.
   */
  boolean interrupted;
  /**
   * Zoom in percent, taken from the view info at attach; updateMetrics, applyFont and the outline
   * font scaling read it.
   */
  int zoom;
  /**
   * Pane rectangle in device pixels; setClientRect keeps its edges equal to the lists' viewStart
   * and viewEnd.
   */
  IntRect clientRect;
  /**
   * Scratch rectangle for the selection ring, the clipboard marquee and drop feedback; each use
   * overwrites it.
   */
  com.mirafen.paint.RegionRect dropRect;
  /**
   * Scratch region that is built from rectangles and then inverted on the context.
   */
  RectRegion region;
  Region auxRegion;
  /**
   * Row and column sizes measured by updateMetrics at the pane's scaled resolution; a size of 0
   * marks a hidden row or column, which the border and overflow scans step over.
   */
  AxisMetrics rowBorders;
  AxisMetrics colBorders;
  /** The pane's scale as the resize tools and the model's width conversions read it. */
  final Metrics metrics = new Metrics();
  /** How often updateLists laid the lists out since attach; 0 means the pane was never laid out. */
  int layoutCount;
  /**
   * Layout of the visible rows and columns: spans[i] gives the pixel start and end of visible
   * index i and, in startAux, the sheet row or column it shows; indices holds the same sheet
   * numbers, and the first frozenCount entries are the frozen part.
   */
  public AxisList m_rowList;
  public AxisList m_colList;
  /**
   * The bound context; set by bindDC and null after releaseDC, so painting methods only work
   * between the two.
   */
  DeviceContextBase dc;
  /**
   * Shared text buffer for cell text, heading labels and outline level labels; each paint step
   * refills it before use.
   */
  FormatOutput formatOutput;
  /**
   * Output of getVisibleRange: the first and last visible index and their pixel positions.
   */
  VisibleRange rangeBounds;
  /**
   * Edge styles and colors of the cells being painted, indexed by visible row and column, with one
   * extra entry on each axis for the closing edges; paintRowRange writes into it and paintCells
   * draws it once all rows of a block are painted.
   */
  BorderGrid borderGrid;
  /**
   * Second edge grid for page breaks, frozen split lines and selection outlines, drawn over
   * borderGrid only when paintCells is told something was set.
   */
  BorderGrid overlayBorders;
  TextLayoutInfo textLayout;
  int paneIndex;
  boolean activePane;
  /**
   * Singly linked list of saved formula values that invalidateChangedCells fills and compares;
   * undoTail is the last node written and undoCursor the next node to reuse, or null when a new
   * one must be appended.
   */
  UndoNode undoHead;
  UndoNode undoTail;
  UndoNode undoCursor;
  /**
   * Lays out and paints chart sheets; the public geometry methods forward to it whenever
   * isChartSheetMode holds.
   */
  ChartSheetPainter chartPainter;
  private TArea pivotDrawArea;
  private ViewAdapter viewAdapter;
  /**
   * Scratch geometry reused for each cell by paintRowRange: textRect is the cell or merge being
   * painted, textBounds the box the text is laid out in, and measureRect and borderRect the
   * measured and clipping boxes.
   */
  private IntRect rowRect;
  private IntRect textRect;
  private IntRect textBounds;
  private TextExtent textSize;
  private TextExtent textSizeTmp;
  private IntRect borderRect;
  private IntRect measureRect;
  /**
   * Holds a copy of a merged area's top-left cell while paintRowRange paints that area.
   */
  CellValue tmpCell;
  IntRect clipRect;
  IntRect frameBounds;
  IntRect headerRect;
  /**
   * Per-row cell values, selection flags and edit-cell state for the laid-out indices, replaced by
   * updatePaintInfo before each paint.
   */
  PaintInfo activePaneInfo;
  /**
   * Font for outline level buttons; paintHeaderRange derives a copy with adjusted height when zoom
   * is not 100.
   */
  static Font defaultFont = new Font((CellGroup) null, "SansSerif", 140, false, false);
  private IntRect areaRect;
  /**
   * Width of the single-area selection ring and palette index of the plain selection fill; attach
   * replaces both when the adapter implements PaintExtensions.SelectionStyle.
   */
  private int selLineWidth = 3;
  private int selFillColor = 76;

  public DeviceContextBase getDC() {
    return dc;
  }

  public IntRect getRect() {
    return clientRect;
  }

  int getRowsExtent() {
    return m_rowList.hasFixedExtent ? m_rowList.fixedExtent : m_rowList.model.getCount();
  }

  int getColsExtent() {
    return m_colList.hasFixedExtent ? m_colList.fixedExtent : m_colList.model.getCount();
  }

  /**
   * Copies changed bounds into clientRect and into the lists' view start and end, then lays out
   * both axes again and marks the chart dirty; equal bounds cause no work.
   */
  void setClientRect(Bounds rect) {
    int right = rect.right();
    int bottom = rect.bottom();
    if (clientRect.left != rect.x || clientRect.right != right || clientRect.top != rect.y || clientRect.bottom != bottom) {
      m_colList.viewStart = clientRect.left = rect.x;
      clientRect.right = right;
      m_colList.viewEnd = right;
      m_rowList.viewStart = clientRect.top = rect.y;
      clientRect.bottom = bottom;
      m_rowList.viewEnd = bottom;
      refreshLayout();
    }
  }

  /**
   * Marks the chart layout dirty as well as relayouting both lists, so the call serves chart and
   * cell sheets alike.
   */
  void refreshLayout() {
    chartPainter.markDirty();
    m_rowList.relayout();
    m_colList.relayout();
  }

  /**
   * Pane index 3 has both bits set, so isPaneVisible holds for it whether or not the view is
   * split.
   */
  SheetPainter() {
    this(3);
  }

  SheetPainter(int paneIndex) {
    borderGrid = new BorderGrid();
    overlayBorders = new BorderGrid();
    chartPainter = new ChartSheetPainter();
    rowRect = new IntRect();
    textRect = new IntRect();
    textBounds = new IntRect();
    textSize = new TextExtent();
    textSizeTmp = new TextExtent();
    borderRect = new IntRect();
    measureRect = new IntRect();
    tmpCell = new CellValue();
    clipRect = new IntRect();
    frameBounds = new IntRect();
    headerRect = new IntRect();
    activePaneInfo = new PaintInfo();
    areaRect = new IntRect();
    this.paneIndex = paneIndex;
    rowBorders = new AxisMetrics(paneIndex);
    colBorders = new AxisMetrics(paneIndex);
    // Row model whose scrollTo also records the new top row for this pane in the view info and
    // resyncs the scroll views, skipping that when the view info already holds the row; the update
    // sits between reentryGuard.begin and end.
    m_rowList = new AxisList(new AxisList.RCModel() {
      @Override
      void scrollTo(int rc) {
        super.scrollTo(rc);
        if (ssView == null)
          return;
        SheetViewInfo viewInfo = ssView.getSheetViewInfo();
        if (viewInfo.getTopRowInPane(SheetPainter.this.paneIndex) == rc)
          return;
        ssView.reentryGuard.begin();
        viewInfo.setTopRowInPane(SheetPainter.this.paneIndex, rc);
        ssView.syncScrollViews();
        ssView.reentryGuard.end();
      }
    });
    // Same for columns, recording the pane's left column.
    m_colList = new AxisList(new AxisList.RCModel() {
      @Override
      void scrollTo(int rc) {
        super.scrollTo(rc);
        if (ssView == null)
          return;
        SheetViewInfo viewInfo = ssView.getSheetViewInfo();
        if (ssView != null && viewInfo.getLeftColInPane(SheetPainter.this.paneIndex) != rc) {
          ssView.reentryGuard.begin();
          viewInfo.setLeftColInPane(SheetPainter.this.paneIndex, rc);
          ssView.syncScrollViews();
          ssView.reentryGuard.end();
        }
      }
    });
    clientRect = new IntRect();
    dropRect = new com.mirafen.paint.RegionRect();
    region = new RectRegion();
    auxRegion = new Region();
    formatOutput = new FormatOutput();
    rangeBounds = new VisibleRange();
  }

  /**
   * True once attach has bound the painter to a sheet, so its axis lists and rectangles may be
   * read.
   */
  boolean isReady() {
    return sheet != null;
  }

  /** The first column the pane shows. */
  int getColumnStart() {
    return m_colList.getStart();
  }

  /** The first row the pane shows. */
  int getRowStart() {
    return m_rowList.getStart();
  }

  BookManager.Clipboard getClipboard() {
    return book.m_cache.clipboard;
  }

  /**
   * Binds the painter to a sheet and view and primes the lists from the view info. The sheet is
   * set first because isChartSheetMode reads it; for a chart sheet only the shared fields are set
   * and the lists keep their state.
   */
  void attach(Sheet sheet, BookViewInfo info, SSView view, ViewAdapter adapter, boolean antialiasing, boolean printing) {
    this.sheet = sheet;
    this.book = sheet.m_book;
    this.bookViewInfo = info;
    this.layoutCount = 0;
    this.viewInfo = this.sheet.createViewInfo(bookViewInfo);
    this.ssView = view;
    this.viewAdapter = adapter;
    if (adapter instanceof PaintExtensions.SelectionStyle) {
      selLineWidth = ((PaintExtensions.SelectionStyle) adapter).getSelLineWidth();
      selFillColor = ((PaintExtensions.SelectionStyle) adapter).getSelFillColor();
    }
    this.palette = book.getPalette();
    if (!isChartSheetMode()) {
      // The row and column limits passed here, 1048575 and 16383, are the same indices
      // clearTopBorder and clearRightBorder treat as the last row and column.
      m_rowList.init(this, true, antialiasing, 1048575, printing);
      m_colList.init(this, false, antialiasing, 16383, printing);
      this.appendMode = printing;
      // One-pixel borders until updateMetrics measures the bound context.
      borderX = borderY = halfBorderX = halfBorderY = 1;
      formatDirty = false;
      monochrome = false;
      // The minimum, maximum and first row and column come from this pane's entries in the view
      // info, so split panes keep their own scroll positions.
      m_colList.setMinIndex(viewInfo.getMinCol(paneIndex));
      m_rowList.setMinIndex(viewInfo.getMinRow(paneIndex));
      m_colList.setMaxIndex(viewInfo.getMaxCol(paneIndex));
      m_rowList.setMaxIndex(viewInfo.getMaxRow(paneIndex));
      m_colList.setFirstIndex(viewInfo.getLeftColInPane(paneIndex));
      m_rowList.setFirstIndex(viewInfo.getTopRowInPane(paneIndex));
      zoom = viewInfo.getScale();
      // forces updateMetrics() on the next bindDC()
      scaledPixelsX = 0;
    }
  }

  /** Forgets the metrics and the layout, so the next bindDC measures again at the current zoom. */
  void reset() {
    scaledPixelsX = 0;
    markListsDirty();
    markFormatDirty();
  }

  /** Measures again at a changed zoom with the bound context and lays both lists out anew. */
  void applyZoom() {
    updateMetrics();
    refreshLayout();
  }

  /**
   * Takes the grid line and heading switches for this pane from the print info when printing, else
   * from the view info, then keeps the context for painting.
   */
  void bindDC(DeviceContextBase dc) {
    ViewSettings vo = appendMode ? sheet.getPrintInfo() : viewInfo;
    showGridLines = vo.isShowGridLines();
    showRowHeadings = vo.isShowRowHeading(paneIndex);
    showColHeadings = vo.isShowColHeading(paneIndex);
    this.dc = dc;
    // Measures again when the scaled resolution does not equal the context's raw resolution; see
    // scaledPixelsX for when that holds.
    if (scaledPixelsX != dc.getLogPixelsX()) {
      updateMetrics();
    }
  }

  /**
   * Sets the context's font to null before dropping it; any painting call after this fails on the
   * null dc.
   */
  void releaseDC() {
    dc.setFont(null);
    dc = null;
  }

  /**
   * Recomputes resolution, line widths and row and column sizes for the bound context at the
   * current zoom; needs a bound dc, and chart sheets skip it.
   */
  void updateMetrics() {
    if (!isChartSheetMode()) {
      logPixelsX = dc.getLogPixelsX();
      logPixelsY = dc.getLogPixelsY();
      scaledPixelsX = (logPixelsX * zoom + 50) / 100;
      scaledPixelsY = (logPixelsY * zoom + 50) / 100;
      halfBorderY = 1;
      halfBorderX = 1;
      borderY = 1;
      borderX = 1;
      // In high-resolution mode a border is the pixels of 1/72 inch at the scaled resolution,
      // rounded: 300 at zoom 100 gives (300 + 36) / 72 = 4 and a half border of (300 + 72) / 144 =
      // 2; results of 0 at low resolutions are raised to 1.
      if (isAntialiasing()) {
        if ((borderX = (scaledPixelsX + 36) / 72) == 0)
          ++borderX;
        if ((borderY = (scaledPixelsY + 36) / 72) == 0)
          ++borderY;
        if ((halfBorderX = (scaledPixelsX + 72) / 144) == 0)
          ++halfBorderX;
        if ((halfBorderY = (scaledPixelsY + 72) / 144) == 0)
          ++halfBorderY;
      }
      // The '0' width is measured in the book's default font at the current zoom and passed to
      // both metrics as the character unit for column widths.
      applyFont(book.getDefaultFont());
      int defaultCharWidth = dc.getTextExtentX('0');
      // High-resolution mode reads sizes through the sheet's print settings, screen mode through
      // the view info.
      ViewSettings vo = isAntialiasing() ? sheet.getPrintInfo() : viewInfo;
      rowBorders.init(sheet, viewInfo, vo, scaledPixelsX, scaledPixelsY, defaultCharWidth, true, isAntialiasing());
      colBorders.init(sheet, viewInfo, vo, scaledPixelsX, scaledPixelsY, defaultCharWidth, false, isAntialiasing());
      // Falls back to 96 when the scaled resolution is 0, as a zoom of 0 would give: (96 * 0 + 50)
      // / 100 = 0.
      metrics.dpi = scaledPixelsY > 0 ? scaledPixelsY : 96;
    }
  }

  /** The vertical pixels per inch at the pane's zoom, from the last updateMetrics. */
  public int getDpi() {
    return metrics.dpi;
  }

  /** The pane's vertical resolution and its column width conversion, from the last updateMetrics. */
  class Metrics {
    /** The vertical pixels per inch at the pane's zoom. */
    int dpi = 96;

    /**
     * Converts a column width in 1/256 of the default character width to twips (toTwips), or twips
     * back to 1/256 characters, through the pane's '0' width and horizontal resolution.
     */
    int convertColWidth(int width, boolean toTwips) {
      // Falls back to 96 pixels per inch and a 7-pixel '0' width before the first measurement. At
      // 96 and 7, a width of 2560 (ten characters) gives 7 / 256 / (96 / 1440) * 2560 + .5 = 1050
      // twips, and 1050 twips convert back to 2560.
      int dpiX = scaledPixelsX > 0 ? scaledPixelsX : 96;
      int charWidth = colBorders.unitWidth > 0 ? colBorders.unitWidth : 7;
      return toTwips ? (int) (charWidth / 256.0 / (dpiX / 1440.0) * width + .5)
          : (int) (dpiX / 1440.0 / (charWidth / 256.0) * width + .5);
    }
  }

  private void applyFont(Font font) {
    dc.setFont(font, zoom, scaledPixelsY);
  }

  /**
   * Lets a context that implements PaintExtensions.FontChecker see text with characters beyond one
   * byte so it can check the current font supports them; other text and other contexts skip the
   * check.
   */
  private void checkCharBufferFont(Font font, CharBuffer charBuffer) {
    if (charBuffer != null && charBuffer.usesHiByte()) {
      String s = charBuffer.toString();
      if (dc instanceof PaintExtensions.FontChecker)
        ((PaintExtensions.FontChecker) dc).checkFontSupporting(s);
    }
  }

  /**
   * Writes one visited formula cell into the node at undoCursor, appending a node when none is
   * left, and steps the cursor on. For the cell being edited only its change count is kept, for
   * the others a copy of the cell; invalidateChangedCells reads the nodes back in the same visit
   * order, matching them to cells by position alone.
   */
  private void saveUndoCell(int rowIdx, int colIdx, SheetCell cell) {
    if (undoCursor == null) {
      undoCursor = new UndoNode();
      if (undoTail != null)
        undoTail.next = undoCursor;
      else
        undoHead = undoCursor;
    }
    if (activePaneInfo.isEditCell(rowIdx, colIdx) && cell.isFormula()) {
      undoCursor.changeCount = cell.getLastChangeCount();
    } else {
      undoCursor.value.copy(cell);
    }
    undoTail = undoCursor;
    undoCursor = undoCursor.next;
  }

  /**
   * For a cell flagged as merged, returns the top-left cell of its merge area, which holds the
   * shown value; an empty position gives null.
   */
  private SheetCell getCellOrMerged(int row, int col) {
    SheetCell cell = sheet.getCell(row, col);
    if (cell != null && cell.m_format.m_bMergeCells) {
      TArea merged = sheet.getMergedCell(row, col);
      cell = sheet.getCell(merged.getRow1(), merged.getCol1());
    }
    return cell;
  }

  /**
   * Invalidates the parts of visible rows whose formula results changed. A call with isFormatting
   * false records each visited formula cell through saveUndoCell; a later call with true walks the
   * same list in the same order, compares, and invalidates the pixel span the value covers,
   * widened for text that may spill into neighbors. Chart sheets, invalid paint info and an empty
   * pane do nothing.
   */
  void invalidateChangedCells(SSView view, boolean isFormatting, boolean constZRows, boolean constZCols) {
    if (!isChartSheetMode()) {
      if (activePaneInfo.isValid() && m_rowList.viewStart < m_rowList.viewEnd && m_colList.viewStart < m_colList.viewEnd) {
        // Both passes restart at the head, so the nodes written by the recording pass line up one
        // for one with the formula cells the comparing pass meets.
        UndoNode undoEntry = undoHead;
        undoCursor = undoHead;
        undoTail = null;
        m_rowList.getVisibleRange(rangeBounds, 0, 1048575, constZRows);
        int rowRangeStart = rangeBounds.firstIndex;
        int rowRangeEnd = rangeBounds.lastIndex;
        int lastActiveRow = sheet.getLastRow();
        m_colList.getVisibleRange(rangeBounds, 0, 1048575, constZCols);
        int colStartPos = rangeBounds.startPos;
        int colEndPos = rangeBounds.endPos;
        int colRangeStart = rangeBounds.firstIndex;
        int colRangeEnd = rangeBounds.lastIndex;
        // Rows are visited top to bottom, so the first row past the sheet's last used row ends the
        // whole walk.
        for (int r = rowRangeStart; r <= rowRangeEnd; r++) {
          int row = m_rowList.spans[r].startAux;
          if (row > lastActiveRow)
            return;
          int lastActiveCol = sheet.getLastColForRow(row);
          // A negative last column marks a row without cells, which cannot have changed.
          if (lastActiveCol >= 0) {
            boolean invalidate = false;
            boolean expandRight = false;
            // invalStart and invalEnd are pixel x positions of the span to repaint; expandRight
            // records that a change may still spill into the following columns.
            int invalStart = colStartPos;
            int invalEnd = 0;
            for (int c = colRangeStart; c <= colRangeEnd; c++) {
              int orgCol = m_colList.spans[c].startAux;
              int col = orgCol;
              SheetCell cell = getCellOrMerged(row, orgCol);
              // an empty first cell may show text overflowing from the left
              lookLeft: {
                // Starts at most one past the row's last used column and steps left over empty and
                // zero-width columns; only a general or left-aligned neighbor is taken, as only
                // such text runs rightwards into the view.
                if ((cell == null || cell.isEmpty() && !cell.isExtendedCell() && !cell.m_format.m_bMergeCells)
                    && c == colRangeStart) {
                  cell = null;
                  if (col > lastActiveCol + 1)
                    col = lastActiveCol + 1;
                  SheetCell neighbor;
                  do {
                    if (--col < 0)
                      break lookLeft;
                    neighbor = getCellOrMerged(row, col);
                  } while (neighbor == null || neighbor.isEmpty() && !neighbor.isExtendedCell() || colBorders.getSize(col) == 0);
                  if (neighbor.getFormat().isGeneralOrLeftAligned())
                    cell = neighbor;
                }
              }
              // an empty last cell may show text overflowing from the right
              lookRight: {
                // Steps right over empty and zero-width columns up to the row's last used column
                // and takes the neighbor only when its format lets text overflow.
                if ((cell == null || cell.isEmpty() && !cell.isExtendedCell() && !cell.m_format.m_bMergeCells)
                    && c == colRangeEnd) {
                  cell = null;
                  col = orgCol;
                  SheetCell neighbor;
                  do {
                    if (++col > lastActiveCol)
                      break lookRight;
                    neighbor = getCellOrMerged(row, col);
                  } while (neighbor == null || neighbor.isEmpty() && !neighbor.isExtendedCell() || colBorders.getSize(col) == 0);
                  if (neighbor.getFormat().canOverflowToNeighbors())
                    cell = neighbor;
                }
              }
              if (cell != null) {
                SheetCell formulaCell = cell.isFormula() ? cell : null;
                if (!isFormatting) {
                  if (formulaCell != null)
                    saveUndoCell(r, c, formulaCell);
                } else {
                  SharedCellFormat format = cell.getFormat();
                  boolean changed = false;
                  if (formulaCell != null) {
                    // The edit cell is compared by change count, other formula cells by value
                    // against the recorded node.
                    if (activePaneInfo.isEditCell(r, c) ? undoEntry.changeCount != cell.getLastChangeCount()
                        : !undoEntry.value.equals(formulaCell)) {
                      // A changed non-text value whose alignment is not 6 repaints only its own
                      // column, and only when it sits in that column rather than being a neighbor
                      // found by a scan; text or alignment 6 may spread, so expandRight is set.
                      if (!undoEntry.value.isText() && !formulaCell.isText() && format.getHorizontalAlignment() != 6) {
                        if (col == orgCol) {
                          changed = true;
                          expandRight = false;
                        }
                      } else {
                        expandRight = true;
                        changed = true;
                      }
                    }
                    // The node advances for every formula cell, changed or not, keeping the list
                    // aligned with the recording pass.
                    undoEntry = undoEntry.next;
                  }
                  if (changed) {
                    // Spreading text starts at this column unless its format can overflow into
                    // earlier columns; a format that is not general or left-aligned also ends the
                    // span at this column's right edge.
                    if (expandRight) {
                      if (!invalidate && !format.canOverflowToNeighbors())
                        invalStart = m_colList.spans[c].start;
                      if (!format.isGeneralOrLeftAligned()) {
                        invalEnd = m_colList.spans[c].end + 1;
                        expandRight = false;
                      }
                    } else {
                      if (!invalidate)
                        invalStart = m_colList.spans[c].start;
                      invalEnd = m_colList.spans[c].end + 1;
                    }
                    invalidate = true;
                  } else if (!cell.isEmpty()) {
                    if (expandRight) {
                      invalEnd = m_colList.spans[c].start;
                      expandRight = false;
                    } else if (!invalidate) {
                      invalStart = m_colList.spans[c].end + 1;
                    }
                  }
                }
              }
              // No cells lie right of the row's last used column, so the column scan stops there.
              if (orgCol >= lastActiveCol)
                break;
            }
            // A spread still open at the row's end reaches the right edge of the visible columns.
            if (expandRight)
              invalEnd = colEndPos + 1;
            if (invalidate) {
              int r1 = m_rowList.spans[r].start;
              // With invalStart 100 and invalEnd 181, from a column ending at 180, the width is
              // 181 - 100 + 1 = 82; a row from 40 to 59 gives a height of 59 - 40 + 2 = 21.
              view.invalidate(invalStart, r1, invalEnd - invalStart + 1, m_rowList.spans[r].end - r1 + 2);
            }
          }
        }
      }
    }
  }

  /**
   * Lays out the row list for bit 1 of i when it needs it, the column list for bit 2, and for bit
   * 4 recounts rows when formats are dirty; paintSheet passes 71, which has all three bits, and
   * getClientRect passes 3. Chart sheets lay the chart out instead. Returns true, and counts a
   * layout in layoutCount, when a list or the chart was laid out.
   */
  boolean updateLists(int i) {
    boolean painted = false;
    if (isChartSheetMode()) {
      painted = chartPainter.applyIfDirty();
    } else {
      if (m_rowList.needsUpdate() && (i & 1) != 0) {
        m_rowList.update();
        painted = true;
      }
      if (m_colList.needsUpdate() && (i & 2) != 0) {
        m_colList.update();
        painted = true;
      }
      if ((i & 4) != 0)
        refreshColumnsIfDirty();
    }
    if (painted)
      layoutCount++;
    return painted;
  }

  /**
   * Offsets within a row are in 256ths of its height and within a column in 1024ths of its width:
   * a 20-pixel row with offset 128 moves the start by 20 * 128 / 256 = 10 pixels.
   */
  private int scaleStartInt(AxisList ml, int index, short percent, int start) {
    return start + (int) ((double) ml.getMetrics().getSize(index) * percent / (ml.isRows ? 256.0 : 1024.0) + .5);
  }

  private long scaleStartLong(AxisList ml, int i, short scale, long start) {
    return start + (long) ((double) ml.getMetrics().getSize(i) * scale / (ml.isRows ? 256.0 : 1024.0) + .5);
  }

  /**
   * Moves the end back to the start of the last row or column and then forward by the offset: a
   * 64-pixel column with offset 512 ends 32 pixels after its start, and offset 1024 keeps the full
   * end.
   */
  private int scaleEndInt(AxisList ml, int index, short percent, int end) {
    int metric = ml.getMetrics().getSize(index);
    return end - metric + (int) ((double) metric * percent / (ml.isRows ? 256.0 : 1024.0) + .5);
  }

  private long scaleEndLong(AxisList ml, int i, short scale, long end) {
    int metric = ml.getMetrics().getSize(i);
    return end - metric + (long) ((double) metric * scale / (ml.isRows ? 256.0 : 1024.0) + .5);
  }

  /**
   * Converts a range with sub-cell offsets to pixels: the whole-cell rectangle comes from
   * calcRectForRange, then each edge moves in by its offset; returns the visibility code of
   * calcRectForRange.
   */
  public int rangeToPos(int row1, short nR1, int col1, short nC1, int row2, short nR2, int col2, short nC2, IntRect r) {
    int i = calcRectForRange(row1, col1, row2, col2, r, true, true);
    r.top = scaleStartInt(m_rowList, row1, nR1, r.top);
    r.bottom = scaleEndInt(m_rowList, row2, nR2, r.bottom);
    r.left = scaleStartInt(m_colList, col1, nC1, r.left);
    r.right = scaleEndInt(m_colList, col2, nC2, r.right);
    return i;
  }

  /**
   * Long-coordinate form, used by getRect and getCurrentRect for anchors that may lie beyond the
   * int range.
   */
  public int rangeToPos(int row1, short nR1, int col1, short nC1, int row2, short nR2, int col2, short nC2, LongRect r) {
    int i = calcLongRectForRange(row1, col1, row2, col2, r, true, true);
    r.top = scaleStartLong(m_rowList, row1, nR1, r.top);
    r.bottom = scaleEndLong(m_rowList, row2, nR2, r.bottom);
    r.left = scaleStartLong(m_colList, col1, nC1, r.left);
    r.right = scaleEndLong(m_colList, col2, nC2, r.right);
    return i;
  }

  public int rangeToPos(CellRange range, IntRect r) {
    return rangeToPos(range.getRow1(), range.m_nR1, range.getCol1(), range.m_nC1, range.getRow2(), range.m_nR2, range.getCol2(), range.m_nC2, r);
  }

  int rangeToPosLong(CellRange range, LongRect r) {
    return rangeToPos(range.getRow1(), range.m_nR1, range.getCol1(), range.m_nC1, range.getRow2(), range.m_nR2, range.getCol2(), range.m_nC2, r);
  }

  // returns 0 if the range is outside the view, 2 if partly visible, 1 if fully visible
  int calcRectForRange(int r1, int c1, int r2, int c2, IntRect r, boolean inclusive, boolean border) {
    m_rowList.calcRange(r1, r2, inclusive);
    r.top = (int) m_rowList.getRangeStart();
    r.bottom = (int) m_rowList.getRangeEnd();
    m_colList.calcRange(c1, c2, border);
    r.left = (int) m_colList.getRangeStart();
    r.right = (int) m_colList.getRangeEnd();
    // Code 2 is set when any edge lies before the frozen edge, past the data end or at or past the
    // view end; code 0 then overrides it when the range lies wholly before the frozen edge or
    // after the data end.
    int ret = 1;
    if (r.left < m_colList.frozenEdge || r.right > m_colList.dataEnd || r.right >= m_colList.viewEnd || r.top < m_rowList.frozenEdge
        || r.bottom > m_rowList.dataEnd || r.bottom >= m_rowList.viewEnd)
      ret = 2;
    if (r.right <= m_colList.frozenEdge || r.left > m_colList.dataEnd || r.bottom <= m_rowList.frozenEdge || r.top > m_rowList.dataEnd)
      ret = 0;
    // Moves top and left one pixel up and left of the range start.
    --r.top;
    --r.left;
    return ret;
  }

  /**
   * Same as calcRectForRange with long positions, so ranges far from the view are not cut to int.
   */
  int calcLongRectForRange(int r1, int c1, int r2, int c2, LongRect r, boolean inclusive, boolean border) {
    m_rowList.calcRange(r1, r2, inclusive);
    r.top = m_rowList.getRangeStart();
    r.bottom = m_rowList.getRangeEnd();
    m_colList.calcRange(c1, c2, border);
    r.left = m_colList.getRangeStart();
    r.right = m_colList.getRangeEnd();
    int ret = 1;
    if (r.left < m_colList.frozenEdge || r.right > m_colList.dataEnd || r.right >= m_colList.viewEnd || r.top < m_rowList.frozenEdge
        || r.bottom > m_rowList.dataEnd || r.bottom >= m_rowList.viewEnd)
      ret = 2;
    if (r.right <= m_colList.frozenEdge || r.left > m_colList.dataEnd || r.bottom <= m_rowList.frozenEdge || r.top > m_rowList.dataEnd)
      ret = 0;
    r.top -= 1L;
    r.left -= 1L;
    return ret;
  }

  public void posToRange(CellRange range, long x1pos, long y1pos, long x2pos, long y2pos) {
    // Each calcRCFromLPos result has to be read before the next call on the same list replaces it.
    // The offsets are in 256ths of a row and 1024ths of a column, as rangeToPos reads them, and
    // the start is one pixel past the left and top that rangeToPos gives.
    m_rowList.calcRCFromLPos(y1pos + 1, (short) 255);
    range.setRow1(m_rowList.getRCFromLPosRC());
    range.m_nR1 = m_rowList.getRCFromLPosOffset();
    m_rowList.calcRCFromLPos(y2pos, (short) 255);
    range.setRow2(m_rowList.getRCFromLPosRC());
    range.m_nR2 = m_rowList.getRCFromLPosOffset();
    m_colList.calcRCFromLPos(x1pos + 1, (short) 1023);
    range.setCol1(m_colList.getRCFromLPosRC());
    range.m_nC1 = m_colList.getRCFromLPosOffset();
    m_colList.calcRCFromLPos(x2pos, (short) 1023);
    range.setCol2(m_colList.getRCFromLPosRC());
    range.m_nC2 = m_colList.getRCFromLPosOffset();
  }

  /**
   * Counts the rows the scroll range should cover: the larger of the sheet's row count and the
   * current scroll position, plus 40, raised to the bottom anchor row of any live drawing shape
   * and capped at the list's last index. The selection is always invalidated, the scroll position
   * only when the stored size changed, and formatDirty is cleared at the end.
   */
  void updateRowCount() {
    int rowCount = sheet.getRowCount();
    if (ssView != null && rowCount < ssView.getRowScrollPos(paneIndex))
      rowCount = ssView.getRowScrollPos(paneIndex);
    rowCount += 40;
    if (sheet.hasDrawing()) {
      FormControlDrawing wd = sheet.getDrawingImpl();
      int len = wd.getShapeCount();
      for (int k = 0; k < len; k++) {
        ShapeImpl wgi = wd.getShapeImpl(k);
        if (wgi.m_cd != null && !wgi.isDeleted()) {
          ShapeWrapper cd = wgi.m_cd;
          if (cd.getAnchor().getRow2() > rowCount)
            rowCount = cd.getAnchor().getRow2();
        }
      }
    }
    if (ssView != null) {
      if (rowCount > m_rowList.getLastIndex())
        rowCount = m_rowList.getLastIndex();
      ssView.invalidateSelection();
      // (paneIndex & 1) ^ 1 picks slot 0 for panes with bit 0 set and slot 1 for the others: pane
      // 3 uses slot 0, pane 2 slot 1.
      if (ssView.lastPaneSize[paneIndex & 1 ^ 1] != rowCount) {
        ssView.lastPaneSize[paneIndex & 1 ^ 1] = rowCount;
        ssView.invalidateScrollPos(false);
      }
    }
    formatDirty = false;
  }

  final boolean hasContent(CellContent cell) {
    return cell != null && !cell.isEmpty();
  }

  /**
   * Copies a cell into the scratch value and records its merge area, or null for an unmerged cell,
   * which paintRowRange reads to tell merged copies apart.
   */
  private static void copyCellToTmp(SheetCell cell, int row, int col, CellValue tmpCell) {
    tmpCell.copy(cell);
    tmpCell.area = cell.m_format.m_bMergeCells ? cell.m_sheet.getMergedCell(row, col) : null;
  }

  /**
   * Paints the cells of visible row rowIdx from firstColIdx to lastColIdx: backgrounds, formatted
   * text with overflow into empty neighbors, and type markers, while recording each cell's edges
   * into borderGrid for paintCells to draw. ascending and bComp are passed to calcRange as its row
   * and column flags and pick the frozen or scrolled bounds; bComp also lets overflow reach the
   * list's last index instead of the last visible one. The column index c may jump forward inside
   * the body when text spans several columns.
   */
  void paintRowRange(int rowIdx, int lastRowIdx, int firstColIdx, int lastColIdx, boolean ascending, boolean bComp) {
    int borderOffset = borderX;
    int halfBorderOffset = halfBorderX;
    int halfHalfBorderOffset = halfBorderY;
    rowRect.top = m_rowList.spans[rowIdx].start;
    rowRect.bottom = m_rowList.spans[rowIdx].end;
    int row = m_rowList.spans[rowIdx].startAux;
    // Cell values for this row from the paint info; head and tail stand for the nearest cells left
    // of the first and right of the last listed column, with their sheet columns in headCol and
    // tailCol.
    CellValueBlock csvInfo = activePaneInfo.rows[rowIdx];
    int lastVisibleCol = bComp ? m_colList.getLastIndex() : m_colList.firstIndex + m_colList.visibleCount - 1;
    int defaultFontColorIndex = 4;
    // The scan for text overflowing in from the left runs at most once per row.
    boolean leftOverflowDone = false;
    boolean showFormulas = viewInfo.isShowFormulas();
    boolean hyperlinkFollowed = false;
    CellValue[] rowCsvs = csvInfo.values;
    rowLoop: for (int c = firstColIdx; c <= lastColIdx; c++) {
      if (interrupted) {
        return;
      }
      // textRect starts as this column's cell and textBounds as the text box; both widen for
      // merges and overflow.
      textRect.set(m_colList.spans[c].start, rowRect.top, m_colList.spans[c].end, rowRect.bottom);
      int col = m_colList.spans[c].startAux;
      int textCol = col;
      CellValue cell = rowCsvs[c];
      textBounds.copy(textRect);
      SharedCellFormat cellFormat = cell.format;
      boolean ownBorders = true;
      if (c == firstColIdx)
        clearLeftBorder(rowIdx, row, c, bComp);
      if (cell.area != null) {
        // merged area: borders come from the merge, text is painted in its last visible cell
        TArea area = cell.area;
        int cellRow = area.getRow1();
        int cellCol = area.getCol1();
        SheetCell srcCell = sheet.getCell(cellRow, cellCol);
        int firstVisRow;
        // The first and last visible row and column of the merge decide which of its edges are
        // outer: inner edges are zeroed, outer ones take the merge's border, or lose the default
        // grid line when the merge is filled.
        for (firstVisRow = area.getRow1(); firstVisRow < area.getRow2() && !m_rowList.isVisible(firstVisRow); firstVisRow++) {}
        int lastVisRow;
        for (lastVisRow = area.getRow2(); lastVisRow > firstVisRow && !m_rowList.isVisible(lastVisRow); lastVisRow--) {}
        int firstVisCol;
        for (firstVisCol = area.getCol1(); firstVisCol < area.getCol2() && !m_colList.isVisible(firstVisCol); firstVisCol++) {}
        int lastVisCol;
        for (lastVisCol = area.getCol2(); lastVisCol > firstVisCol && !m_colList.isVisible(lastVisCol); lastVisCol--) {}
        CellBorderInfo border = cellFormat.m_border;
        boolean hasFill = srcCell.m_format.m_nFillPattern != 0;
        if (col > firstVisCol) {
          borderGrid.m_borderStylesX[rowIdx][c] = 0;
        } else if (border.m_nLeftStyle != 0) {
          borderGrid.setX(c, rowIdx, border.m_nLeftStyle, border.m_nLeftColor);
        } else if (hasFill) {
          borderGrid.clearDefaultX(c, rowIdx);
        }
        if (row > firstVisRow) {
          borderGrid.m_borderStylesY[rowIdx][c] = 0;
        } else if (border.m_nTopStyle != 0) {
          borderGrid.setY(c, rowIdx, border.m_nTopStyle, border.m_nTopColor);
        } else if (hasFill) {
          borderGrid.clearDefaultY(c, rowIdx);
        }
        if (col < lastVisCol) {
          borderGrid.m_borderStylesX[rowIdx][c + 1] = 0;
        } else if (border.m_nRightStyle != 0) {
          borderGrid.setX(c + 1, rowIdx, border.m_nRightStyle, border.m_nRightColor);
        } else if (hasFill) {
          borderGrid.clearDefaultX(c + 1, rowIdx);
        }
        if (row < lastVisRow) {
          borderGrid.m_borderStylesY[rowIdx + 1][c] = 0;
        } else if (border.m_nBottomStyle != 0) {
          borderGrid.setY(c, rowIdx + 1, border.m_nBottomStyle, border.m_nBottomColor);
        } else if (hasFill) {
          borderGrid.clearDefaultY(c, rowIdx + 1);
        }
        // Text is drawn once, at the merge's last visible cell, or at the last painted row or
        // column when the merge reaches past them.
        if (lastVisRow != row && rowIdx != lastRowIdx || lastVisCol != col && c != lastColIdx)
          continue;
        col = textCol = area.getCol1();
        int mergeRow = area.getRow1();
        // textRect becomes the whole merge, inset by half a border on the left and top.
        calcRectForRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), textRect, ascending, bComp);
        cell = this.tmpCell;
        copyCellToTmp(srcCell, mergeRow, col, tmpCell);
        // For the cell being edited a formula shows its source text, unparsed in the book's basic
        // locale.
        if (srcCell.isFormula() && activePaneInfo.isEditCell(rowIdx, c))
          cell.setValue(sheet.unparse(srcCell, cellRow, cellCol, sheet.m_book.getGroup().getBasicLocaleInfo()));
        cell.formula = srcCell.isFormula();
        cell.matrix = srcCell.isMatrix();
        // Conditional formats may replace the stored format for display.
        cellFormat = cell.format = sheet.applyConditionalFormats(srcCell, mergeRow, col, cell.format);
        textBounds.copy(textRect);
        textRect.left += halfBorderOffset;
        textRect.top += halfHalfBorderOffset;
        // The merge already set its edges, so the border write at the end of the loop is skipped.
        ownBorders = false;
      } else {
        // An empty first column may show text from a cell further left; with formulas shown
        // nothing overflows.
        if (c == firstColIdx && !hasContent(cell)) {
          cell = null;
          if (!leftOverflowDone && !showFormulas) {
            // look for text overflowing from the left into the first column
            int scan = c;
            while (true) {
              int prev = scan;
              scan = prev - 1;
              CellValue csz;
              int cszCol;
              // Earlier columns come from the row's values; one step before the first listed
              // column reads the head cell, and any step further ends the scan.
              if (prev > 0) {
                csz = rowCsvs[scan];
                cszCol = m_colList.spans[scan].startAux;
              } else {
                if (scan != -1) {
                  break;
                }
                csz = csvInfo.head;
                cszCol = csvInfo.headCol;
              }
              SharedCellFormat afmt = csz.format;
              boolean isMerge = afmt == null ? false : afmt.m_bMergeCells;
              // Empty unmerged cells are skipped; the first cell with a value or a merge ends the
              // scan either way.
              if (!isMerge && !csz.isValue()) {
                continue;
              }
              // Text qualifies when general or left-aligned, other values only with alignment 6;
              // the -30000 check drops sources whose column starts farther left than that.
              if (!isMerge && (csz.isText() ? afmt.isGeneralOrLeftAligned() : afmt.getHorizontalAlignment() == 6)) {
                m_colList.calcRange(cszCol, cszCol, bComp);
                if (m_colList.getRangeStart() >= -30000L) {
                  textBounds.left = (int) m_colList.getRangeStart();
                  textBounds.right = (int) m_colList.getRangeEnd();
                  cell = csz;
                  textCol = cszCol;
                  leftOverflowDone = true;
                }
              }
              break;
            }
          }
        }
        // An empty cell may show text from a cell to its right; the scan moves right to the first
        // cell with a value or a merge, reading the tail cell one step past the last listed
        // column.
        if (!hasContent(cell) && !showFormulas) {
          // look for text overflowing from the right into this column
          cell = null;
          int scan = c;
          CellValue csz;
          SharedCellFormat afmt;
          boolean isMerge;
          do {
            scan++;
            if (scan < m_colList.count) {
              csz = rowCsvs[scan];
              textCol = m_colList.spans[scan].startAux;
            } else {
              // Past the tail nothing can overflow in, so the rest of the row gets backgrounds and
              // borders only and the column loop ends.
              if (scan != m_colList.count) {
                while (true) {
                  SharedCellFormat colFormat = rowCsvs[c].format;
                  paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, colFormat);
                  borderGrid.set(c, rowIdx, colFormat.m_border);
                  if (c == lastColIdx) {
                    break rowLoop;
                  }
                  c++;
                  textRect.left = m_colList.spans[c].start;
                  textRect.right = m_colList.spans[c].end;
                }
              }
              csz = csvInfo.tail;
              textCol = csvInfo.tailCol;
            }
            afmt = csz.format;
            isMerge = afmt == null ? false : afmt.m_bMergeCells;
          } while (!isMerge && !csz.isValue());
          // Text qualifies when its format lets it overflow, other values only with alignment 6;
          // the 30000 check drops sources ending farther right.
          if (!isMerge && (csz.isText() ? afmt.canOverflowToNeighbors() : afmt.getHorizontalAlignment() == 6)) {
            m_colList.calcRange(textCol, textCol, bComp);
            if (m_colList.getRangeEnd() <= 30000L) {
              textBounds.left = (int) m_colList.getRangeStart();
              textBounds.right = (int) m_colList.getRangeEnd();
              cell = csz;
            }
          }
          // Columns before the source get background and borders until the source column, whose
          // cell becomes the one drawn; a merged column on the way is stepped back to, so the next
          // loop pass treats it as a merge.
          while (cell == null) {
            paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
            borderGrid.set(c, rowIdx, cellFormat.m_border);
            if (c == lastColIdx) {
              break rowLoop;
            }
            c++;
            textRect.left = m_colList.spans[c].start;
            textRect.right = m_colList.spans[c].end;
            col = m_colList.spans[c].startAux;
            CellValue next = rowCsvs[c];
            cellFormat = next.format;
            if (cellFormat.m_bMergeCells) {
              c--;
              continue rowLoop;
            }
            if (col == textCol) {
              textBounds.left = textRect.left;
              textBounds.right = textRect.right;
              cell = next;
            }
          }
        }
      }
      boolean isTextFormat = false;
      SharedCellFormat actualCellFormat;
      boolean mayOverflow;
      boolean isText;
      boolean isNumberReformat;
      if (cell != null) {
        actualCellFormat = cell.format;
        // The cell being edited shows its raw input: formulas with a leading '=', matrix formulas
        // with '#', other values formatted as usual; overflow is allowed unless formulas are
        // shown.
        if (activePaneInfo.isEditCell(rowIdx, c)) {
          mayOverflow = !viewInfo.isShowFormulas();
          isText = true;
          isNumberReformat = false;
          if (cell.isFormula()) {
            formatOutput.resetFormat();
            formatOutput.append('=');
            formatOutput.append(cell.m_text);
          } else if (cell.isMatrix()) {
            formatOutput.resetFormat();
            formatOutput.append('#');
            formatOutput.append(cell.m_text);
          } else {
            ValueFormat format = actualCellFormat.m_valueFormat;
            isTextFormat = format.getType() == 8;
            format.format(book.getGroup(), cell, formatOutput);
          }
        } else {
          // A followed hyperlink whose font uses the palette entry nearest to palette color 64
          // gets a cached variant format with the font color nearest to RGB(128, 0, 128); other
          // fonts cache the cell's own format, as does any exception. The cached font color then
          // becomes the text color.
          if (hyperlinkFollowed = cell.hyperlinkFollowed) {
            try {
              if (cell.format.m_font.getColor().getIndex() == palette.getNearestPaletteIndex(palette.getRGB(64), 8)) {
                int idx = palette.getNearestPaletteIndex(Palette.RGB(128, 0, 128), 8);
                if (cell.format.m_hyperlinkFollowedFormat == null
                    || cell.format.m_hyperlinkFollowedFormat.m_font.getColor().getIndex() != idx) {
                  Font newFont = (Font) cell.format.m_font.clone(book.getNullCopyInfo());
                  SharedCellFormat fmt = (SharedCellFormat) cell.format.clone(book.getNullCopyInfo());
                  newFont.setColor(new ColorRef(idx));
                  fmt.m_font = sheet.m_book.newFont(newFont);
                  cell.format.m_hyperlinkFollowedFormat = sheet.m_book.newFormat(fmt);
                }
              } else {
                cell.format.m_hyperlinkFollowedFormat = cell.format;
              }
            } catch (Exception x) {
              cell.format.m_hyperlinkFollowedFormat = cell.format;
            }
            if (cell.format.m_hyperlinkFollowedFormat != null)
              defaultFontColorIndex = cell.format.m_hyperlinkFollowedFormat.m_font.getColor().getIndex();
          }
          mayOverflow = true;
          isText = cell.isText();
          // Numbers, and logical values in the evaluation mode the sheet reports, are laid out as
          // numbers, which right-aligns them under general alignment.
          isNumberReformat = cell.isNumber() || cell.isLogical() && sheet.isLotusEvaluation();
          // With zero display off a zero becomes empty text, so only background and borders
          // appear.
          if (isNumberReformat && !viewInfo.isShowZeroValues() && cell.isZero()) {
            isText = true;
            isNumberReformat = false;
            formatOutput.resetFormat();
          } else {
            ValueFormat vf = actualCellFormat.m_valueFormat;
            isTextFormat = vf.getType() == 8;
            vf.format(book.getGroup(), cell, formatOutput);
          }
        }
      } else {
        // Without a source cell the buffer is reset and the column gets its background and
        // borders.
        actualCellFormat = cellFormat;
        mayOverflow = false;
        isText = true;
        isNumberReformat = false;
        formatOutput.resetFormat();
      }
      // Layout runs only for text or a fill character; otherwise the column gets just its
      // background.
      if (formatOutput.getLength() != 0 || formatOutput.m_cFillChar != '\0') {
        Font actFont = actualCellFormat.m_font;
        applyFont(actFont);
        checkCharBufferFont(actFont, formatOutput);
        long drawFlags = 0L;
        int cx1 = textBounds.left;
        int cx2 = textBounds.right;
        short cRA = actualCellFormat.m_eOrientation;
        FontRunList fl = cell == null ? null : cell.textRuns;
        // low bits of drawFlags: 1 = left, 2 = center, 4 = right
        switch (actualCellFormat.getHorizontalAlignment()) {
          // General alignment: numbers go right, other non-text values centre; text follows the
          // reading order, and for context order the first character decides: digits, ASCII
          // letters and U+00C0 to U+00FF except U+00F7 go left, anything else left unless
          // resolveContextReadingOrder reports 2.
          case 0:
            if (!isText && !isTextFormat) {
              if (isNumberReformat) {
                drawFlags |= 4L;
                break;
              }
              drawFlags |= 2L;
              break;
            }
            switch (actualCellFormat.m_eReadingOrder) {
              case 0: {
                char ch = formatOutput.m_chars[0];
                drawFlags |= ch <= '9' && ch >= '0' || ch <= 'Z' && ch >= 'A' || ch <= 'z' && ch >= 'a'
                    || ch <= '\u00ff' && ch >= '\u00c0' && ch != '\u00f7'
                    || getTextLayout().resolveContextReadingOrder(formatOutput) != 2 ? 1L : 4L;
                break;
              }
              case 1:
                drawFlags |= 1L;
                break;
              case 2:
                drawFlags |= 4L;
                break;
              default:
                break;
            }
            break;
          case 1:
            drawFlags |= 1L | DeviceContextBase.getIndentValue(actualCellFormat.getIndent());
            break;
          case 2:
            drawFlags |= 2L;
            break;
          case 3:
            drawFlags |= 4L | DeviceContextBase.getIndentValue(actualCellFormat.getIndent());
            break;
          case 4:
            drawFlags |= 2L;
            break;
          case 5:
            drawFlags |= 8L;
            break;
          // Alignment 6 centres across the run of following cells in the row that are empty and
          // also have alignment 6: text in column 2 with columns 3 and 4 qualifying and column 5
          // not gives cx1 and cx2 spanning columns 2 to 4.
          case 6: {
            int mergedCenterRef;
            for (mergedCenterRef = textCol; mergedCenterRef < 16383; mergedCenterRef++) {
              SheetCell csz = sheet.getCell(row, mergedCenterRef + 1);
              if (hasContent(csz) || (csz == null ? sheet.getTmpFormat(row, mergedCenterRef + 1, 1) : csz.m_format)
                  .getHorizontalAlignment() != 6) {
                break;
              }
            }
            if (mergedCenterRef > textCol) {
              m_colList.calcRange(textCol, mergedCenterRef, bComp);
              cx1 = (int) m_colList.getRangeStart();
              cx2 = (int) m_colList.getRangeEnd();
            }
            drawFlags |= 2L;
            break;
          }
          default:
            break;
        }
        switch (actualCellFormat.m_eReadingOrder) {
          case 1:
            drawFlags |= 0x10000000L;
            break;
          case 2:
            drawFlags |= 0x20000000L;
            break;
          default:
            break;
        }
        // A nonzero orientation adds the context's rotation bits.
        if (cRA != 0)
          drawFlags |= DeviceContextBase.getRotationValue(cRA);
        // Width for the text: the cell or span capped at 30000, less four border widths and one
        // space; a 64-pixel cell with 1-pixel borders and a 3-pixel space leaves 64 - 4 - 3 = 57.
        int cellResultWidth = (cx2 - cx1 <= 30000 ? cx2 - cx1 : 30000) + 1 - borderOffset * 4 - dc.getTextExtentX(' ');
        // Length, space-character count and, later, width of the original text, kept for repeating
        // it under alignment 4.
        int forcedInsertKeyLen = formatOutput.getLength();
        int spChars = formatOutput.m_nSpaceChars;
        int tSzCx = -1;
        boolean isNumberFmt = formatOutput.m_bIsGeneral;
        // Measures and retries after each change: general numbers shrink until they fit, fill
        // characters take the spare width, and alignment 4 repeats the text while another copy
        // fits.
        while (true) {
          int x = 0;
          textSize.cy = 0;
          textSize.cx = 0;
          if (cRA == 0 && fl == null) {
            // Unrotated plain text is measured piece by piece around the buffer's space
            // characters, storing for each the width of the text before it and its own width for
            // the context to use when drawing.
            for (int i = 0; i < formatOutput.m_nSpaceChars; i++) {
              int endPos = formatOutput.m_spaceChars[i].m_nPos;
              if (endPos > x) {
                dc.getTextExtent(formatOutput, x, endPos - x, textSizeTmp);
                formatOutput.m_spaceChars[i].m_nWidthOfStringBefore = textSizeTmp.cx;
                textSize.cx += textSizeTmp.cx;
                textSize.cy = textSizeTmp.cy;
              } else {
                formatOutput.m_spaceChars[i].m_nWidthOfStringBefore = 0;
              }
              textSize.cx += formatOutput.m_spaceChars[i].m_nCharWidth = dc.getTextExtentX(formatOutput.m_spaceChars[i].m_cChar);
              x = formatOutput.m_spaceChars[i].m_nPos;
            }
            if (formatOutput.getLength() > x) {
              dc.getTextExtent(formatOutput, x, formatOutput.getLength() - x, textSizeTmp);
              textSize.cy = textSizeTmp.cy;
              textSize.cx += textSizeTmp.cx;
            }
            // Too wide: a general number is shortened and measured again; other text stays and may
            // overflow or be clipped.
            if (textSize.cx > cellResultWidth) {
              if (isNumberFmt && formatOutput.shrinkGeneralFormattedString()) {
                continue;
              }
            } else {
              // Once the text fits it is not shrunk on later passes.
              isNumberFmt = false;
              if (fl == null && actualCellFormat.m_eReadingOrder == 0) {
                if (dc.getTextExtentX(formatOutput.m_cFillChar) < 1) {
                  int fillCharsNeeded = 1;
                }
                int fillCharsNeeded;
                // Fill characters number the spare width over one character's width: 30 spare
                // pixels and 6-pixel characters insert 5; the buffer stays under 255 characters.
                if (formatOutput.m_cFillChar != '\0' && formatOutput.getLength() < 255
                    && (fillCharsNeeded = (cellResultWidth - textSize.cx) / dc.getTextExtentX(formatOutput.m_cFillChar)) > 0) {
                  formatOutput.insertFillChar(fillCharsNeeded);
                  continue;
                }
                // Alignment 4 appends another copy of the original text while it fits: text 20
                // wide in 57 pixels becomes 40 wide, and a third copy would need 60, so two copies
                // are drawn. The copy's space characters are registered at their shifted
                // positions.
                if (actualCellFormat.getHorizontalAlignment() == 4 && formatOutput.getLength() != 0
                    && formatOutput.getLength() + forcedInsertKeyLen <= 255) {
                  if (tSzCx == -1)
                    tSzCx = textSize.cx;
                  if (textSize.cx + tSzCx <= cellResultWidth) {
                    formatOutput.appendFromSelf(0, forcedInsertKeyLen);
                    for (int i = 0; i < spChars; i++)
                      formatOutput.addSpaceChar(formatOutput.m_spaceChars[i].m_cChar,
                          formatOutput.m_spaceChars[i].m_nPos + (formatOutput.getLength() - forcedInsertKeyLen));
                    continue;
                  }
                }
              }
            }
          } else {
            // Rotated text or text with font runs is measured by a drawText call with extra flag
            // bits that leaves the size in measureRect; a general number that is too tall or too
            // wide is shortened and measured again.
            dc.drawText(formatOutput, measureRect, drawFlags | 0x200L | 0x800L, fl);
            textSize.cx = measureRect.getWidth();
            textSize.cy = measureRect.getHeight();
            if ((textSize.cy >= textRect.getHeight() || textSize.cx > cellResultWidth) && isNumberFmt
                && formatOutput.shrinkGeneralFormattedString()) {
              continue;
            }
          }
          break;
        }
        // Case 1 centres in the cell and falls through to set the bottom, case 2 aligns to the
        // bottom, others keep the top: a cell from 100 to 120 with 14-pixel text spans 110 - 7 =
        // 103 to 117.
        switch (actualCellFormat.m_eVAlignment) {
          case 1:
            textBounds.top = (textRect.top + textRect.bottom) / 2 - textSize.cy / 2;
          default:
            textBounds.bottom = textBounds.top + textSize.cy;
            break;
          case 2:
            textBounds.top = textBounds.bottom - textSize.cy;
            break;
        }
        int tt1;
        int tt2;
        // tt1 and tt2 become the left and right pixel of the drawn text, which decide how far it
        // spills.
        switch ((int) (drawFlags & 7L)) {
          case 2:
            // Alignment 6 centres in the span cx1..cx2 and widens tt1 and tt2 only where the text
            // is wider than the span.
            if (actualCellFormat.getHorizontalAlignment() == 6) {
              tt1 = cx1;
              tt2 = cx2;
              int centerLeft = cx1 + ((cx2 - cx1 + 1) / 2 - textSize.cx / 2);
              textBounds.left = centerLeft;
              textBounds.right = centerLeft + textSize.cx;
              if (textBounds.left < tt1)
                tt1 = textBounds.left;
              if (textBounds.right - 1 > tt2)
                tt2 = textBounds.right - 1;
              break;
            }
            tt1 = textBounds.left = textBounds.left + (textBounds.right - textBounds.left + 1) / 2 - textSize.cx / 2;
            tt2 = textBounds.right = textBounds.left + textSize.cx;
            // Alignment 4 fills the cell, so its extent is the cell itself.
            if (actualCellFormat.getHorizontalAlignment() == 4) {
              tt1 = textRect.left;
              tt2 = textRect.right - 1;
            }
            break;
          // Right alignment: an indent under alignment 3 moves the right edge in by indent times
          // the average character width, and the text ends two border widths before it.
          case 4:
            if (actualCellFormat.getHorizontalAlignment() == 3 && actualCellFormat.getIndent() != 0)
              textBounds.right -= dc.getAverageCharWidth() * actualCellFormat.getIndent();
            tt1 = textBounds.left = textBounds.right - textSize.cx - borderOffset * 2;
            tt2 = (textBounds.right = textBounds.left + textSize.cx) - 1;
            break;
          // Left alignment: an indent under alignment 1 moves the left edge right by that many
          // average characters, and the text starts two border widths inside.
          default:
            if (actualCellFormat.getHorizontalAlignment() == 1 && actualCellFormat.getIndent() != 0)
              textBounds.left += dc.getAverageCharWidth() * actualCellFormat.getIndent();
            tt1 = textBounds.left += borderOffset * 2;
            tt2 = (textBounds.right = textBounds.left + textSize.cx) - 1;
            break;
        }
        // A followed hyperlink keeps the color chosen above; otherwise monochrome uses 4, a color
        // from the number format wins, and the font color is the fallback.
        if (!hyperlinkFollowed)
          defaultFontColorIndex = monochrome ? 4 : formatOutput.m_bIsColorIndex ? formatOutput.m_iColor : actFont.getColor().getIndex();
        // Text starting right of this column leaves the columns before it with background and
        // borders only, stepping c to the text's column; at the last painted column the row ends.
        while (tt1 > textRect.right) {
          paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
          borderGrid.set(c, rowIdx, cellFormat.m_border);
          if (c == lastColIdx) {
            break rowLoop;
          }
          c++;
          textRect.left = m_colList.spans[c].start;
          textRect.right = m_colList.spans[c].end;
          col = m_colList.spans[c].startAux;
          cellFormat = rowCsvs[c].format;
        }
        // Text with CR or LF is multi-line and is drawn only from its own column.
        boolean isMultiLine = isText && formatOutput.findCRLF(0) >= 0;
        if (tt2 >= textRect.left && (!isMultiLine || textCol == col)) {
          // The text fits the cell, or may not overflow, and is plain unrotated text, so it is
          // drawn clipped to the cell less half a border.
          if ((tt1 >= textRect.left && tt2 <= textRect.right || !mayOverflow) && !isMultiLine && cRA == 0
              && actualCellFormat.m_eReadingOrder == 0 && fl == null) {
            paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
            dc.setTextColor(defaultFontColorIndex);
            measureRect.set(textRect.left, textRect.top, textRect.right - halfBorderOffset + 1, textRect.bottom - halfHalfBorderOffset + 1);
            dc.textOut(formatOutput, textBounds, measureRect);
          } else if (!isText && (tt1 < cx1 || tt2 > cx2) && cRA == 0 && actualCellFormat.m_eReadingOrder == 0 && fl == null) {
            // a number that does not fit is shown as '#' characters
            formatOutput.resetFormat();
            // Adds '#' until the string is within 4 pixels of the cell width, dropping the last
            // one when 4 or more too wide, up to 255: in a 40-pixel cell with 7-pixel '#' the
            // sixth makes 42, and 42 - 4 is under 40, so six are drawn, centred and clipped to the
            // cell.
            while (true) {
              formatOutput.append('#');
              if (formatOutput.getLength() == 255) {
                break;
              }
              int ext = dc.getTextExtentX(formatOutput);
              if (ext + 4 < textRect.right - textRect.left) {
                continue;
              }
              if (ext - 4 >= textRect.right - textRect.left) {
                formatOutput.deleteLastChar();
              }
              break;
            }
            paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
            dc.setTextColor(defaultFontColorIndex);
            dc.textOut((textRect.left + textRect.right) / 2 - dc.getTextExtentX(formatOutput) / 2, textBounds.top, true,
                textRect, formatOutput);
          } else {
            // Text wraps when the format says so, when it has line breaks, or under alignment 5.
            boolean wrap = actualCellFormat.m_bWrap || isMultiLine || actualCellFormat.getHorizontalAlignment() == 5;
            boolean isCentreAligned = actualCellFormat.getHorizontalAlignment() == 6;
            // Wrapped text centred across cells: columns are walked right while cx2 reaches past
            // the current one, painting each background, setting its edges and removing the
            // vertical edges the text crosses; the text is then wrapped into cx1..cx2.
            if (wrap && isCentreAligned) {
              borderRect.set(textRect.left, textRect.top, textRect.right - halfBorderOffset + 1, textRect.bottom - halfHalfBorderOffset + 1);
              int spanCol = col;
              Span nextSpan = null;
              int csIdx = c + 1;
              while (true) {
                paintCellBackground(rowIdx, csIdx - 1, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
                CellValue ac = null;
                // The walk stops at the end of the span, at the last visible column, or at a
                // neighbor holding a value or a merge.
                boolean stop = !(cx2 > textRect.right && spanCol != lastVisibleCol);
                if (!stop) {
                  if (csIdx < m_colList.count) {
                    nextSpan = m_colList.spans[csIdx];
                    ac = rowCsvs[csIdx];
                  } else {
                    ac = csvInfo.tail;
                  }
                  if (ac != null && ac != cell && (ac.area != null || !ac.isEmpty())) {
                    stop = true;
                  }
                }
                if (ownBorders) {
                  borderGrid.set(csIdx - 1, rowIdx, cellFormat.m_border);
                }
                if (cx1 < textRect.left) {
                  borderGrid.m_borderStylesX[rowIdx][csIdx - 1] = 0;
                }
                if (!stop) {
                  borderRect.right += halfBorderOffset;
                  borderGrid.m_borderStylesX[rowIdx][csIdx] = 0;
                }
                if (stop || csIdx > lastColIdx) {
                  break;
                }
                textRect.left = nextSpan.start;
                borderRect.right = (textRect.right = nextSpan.end) - halfBorderOffset + 1;
                cellFormat = ac == null ? sheet.getTmpFormat(row, nextSpan.startAux, 0) : ac.format;
                spanCol = nextSpan.startAux;
                csIdx++;
              }
              dc.setTextColor(defaultFontColorIndex);
              if (wrap) {
                long wrapFlags = drawFlags | 0x100L;
                textBounds.left = cx1;
                textBounds.right = cx2;
                textBounds.top = textRect.top;
                textBounds.bottom = textRect.bottom;
                dc.drawText(formatOutput, textBounds, wrapFlags, fl);
              }
              // c becomes the last column walked and the row loop goes on while columns remain;
              // otherwise the method returns when the text reaches past the current cell, so
              // clearRightBorder and the markers are not run, and else leaves the loop to run
              // them.
              c = csIdx - 1;
              if (csIdx <= lastColIdx) {
                continue rowLoop;
              }
              if (tt2 > textRect.right) {
                return;
              }
              break rowLoop;
            }
            if (!wrap && cRA == 0) {
              // unwrapped text overflowing into empty neighbor cells
              borderRect.set(textRect.left, textRect.top, textRect.right - halfBorderOffset + 1, textRect.bottom - halfHalfBorderOffset + 1);
              int spanCol = col;
              Span nextSpan = null;
              int csIdx = c + 1;
              while (true) {
                paintCellBackground(rowIdx, csIdx - 1, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
                CellValue ac = null;
                // The walk goes on while the text's right pixel lies past the current column, the
                // column is not the last visible one, the format is not merged and the next cell
                // is empty; each crossed edge is removed and borderRect grows into the clip the
                // text is drawn in.
                boolean stop = !(tt2 > textRect.right && spanCol != lastVisibleCol && !actualCellFormat.m_bMergeCells);
                if (!stop) {
                  if (csIdx < m_colList.count) {
                    nextSpan = m_colList.spans[csIdx];
                    ac = rowCsvs[csIdx];
                  } else {
                    ac = csvInfo.tail;
                  }
                  if (ac != null && ac != cell && (ac.area != null || !ac.isEmpty())) {
                    stop = true;
                  }
                }
                if (ownBorders) {
                  borderGrid.set(csIdx - 1, rowIdx, cellFormat.m_border);
                }
                if (tt1 < textRect.left) {
                  borderGrid.m_borderStylesX[rowIdx][csIdx - 1] = 0;
                }
                if (!stop) {
                  borderRect.right += halfBorderOffset;
                  borderGrid.m_borderStylesX[rowIdx][csIdx] = 0;
                }
                if (stop || csIdx > lastColIdx) {
                  break;
                }
                textRect.left = nextSpan.start;
                borderRect.right = (textRect.right = nextSpan.end) - halfBorderOffset + 1;
                cellFormat = ac == null ? sheet.getTmpFormat(row, nextSpan.startAux, 0) : ac.format;
                spanCol = nextSpan.startAux;
                csIdx++;
              }
              dc.setTextColor(defaultFontColorIndex);
              // Plain reading order uses the ordinary text output; other orders pass the
              // reading-order bits to the context.
              if (actualCellFormat.m_eReadingOrder == 0) {
                dc.textOut(formatOutput, textBounds, borderRect, fl);
              } else {
                dc.textOut(textBounds.left, textBounds.top, true, borderRect, formatOutput, 0, formatOutput.m_nLength, fl,
                    drawFlags & 0x30000000L);
              }
              c = csIdx - 1;
              if (csIdx <= lastColIdx) {
                continue rowLoop;
              }
              if (tt2 > textRect.right) {
                return;
              }
              break rowLoop;
            }
            // Remaining text, wrapped, rotated, with runs or with a set reading order, is drawn
            // inside its own cell: the vertical alignment picks one of three flag bits, an
            // indented left edge is kept, and the box is inset two border widths on the left and
            // one on the right.
            paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
            long textFlags;
            switch (actualCellFormat.m_eVAlignment) {
              case 1:
                textFlags = drawFlags | 0x20L;
                break;
              case 2:
                textFlags = drawFlags | 0x40L;
                break;
              default:
                textFlags = drawFlags | 0x10L;
                break;
            }
            dc.setTextColor(defaultFontColorIndex);
            int textLeft = textBounds.left;
            textBounds.copy(textRect);
            if (actualCellFormat.getIndent() != 0)
              textBounds.left = textLeft;
            textBounds.left += borderOffset * 2;
            textBounds.right -= borderOffset;
            if (wrap)
              textFlags |= 0x100L;
            dc.drawText(formatOutput, textBounds, textFlags, fl);
          }
        } else {
          // Text ending before this column: when its source lies further left the column is taken
          // again from the top of the loop with its own value; otherwise only its background is
          // painted.
          if (textCol < col) {
            c--;
            continue;
          }
          paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
        }
      } else {
        paintCellBackground(rowIdx, c, textRect.left, textRect.top, textRect.right, textRect.bottom, cellFormat);
      }
      // Cells whose edges were not set as part of a merge write their format's borders now.
      if (ownBorders)
        borderGrid.set(c, rowIdx, cellFormat.m_border);
    }
    // Pulls in the left border of the column right of the painted range.
    clearRightBorder(rowIdx, row, lastColIdx, bComp);
    // Type markers outline each cell one pixel inside its column and row, with a pen color chosen
    // by content: formula, matrix, other non-empty value or empty; cells marked noTypeMarker are
    // skipped.
    if (bookViewInfo.isShowTypeMarkers()) {
      rowRect.top++;
      rowRect.bottom--;
      for (int c = firstColIdx; c <= lastColIdx; c++) {
        textRect.set(m_colList.spans[c].start + 1, rowRect.top, m_colList.spans[c].end - 1, rowRect.bottom);
        int col = m_colList.spans[c].startAux;
        CellValue cCell = rowCsvs[c];
        if (!cCell.noTypeMarker) {
          if (cCell.area != null) {
            TArea area = cCell.area;
            // markers of a merged area are drawn once, in its last cell
            if (area.getRow2() != row && rowIdx != lastRowIdx || area.getCol2() != col && c != lastColIdx)
              continue;
            calcRectForRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), textRect, ascending, bComp);
            textRect.left += halfBorderOffset;
            textRect.top += halfHalfBorderOffset;
          }
          int type = 64;
          if (cCell.isFormula())
            type = 6;
          else if (cCell.isMatrix())
            type = 70;
          else if (!cCell.isEmpty())
            type = 7;
          dc.setPen(1, type);
          dc.moveTo(textRect.left, textRect.top);
          dc.lineTo(textRect.right, textRect.top);
          dc.lineTo(textRect.right, textRect.bottom);
          dc.lineTo(textRect.left, textRect.bottom);
          dc.lineTo(textRect.left, textRect.top);
        }
      }
    }
  }

  /**
   * Format of a stored cell, or what getTmpFormat gives for an empty position.
   */
  SharedCellFormat formatAt(int row, int col) {
    SheetCell cell;
    return (cell = sheet.getCell(row, col)) == null ? sheet.getTmpFormat(row, col, 0) : cell.getFormat();
  }

  /**
   * Copies the right border of the column left of colIdx onto the left edge of colIdx in this row,
   * so a border set outside the painted block still shows. At the first column of the frozen or
   * scrolled part the sheet is searched leftwards for the nearest column of nonzero width, and at
   * column 0 nothing is copied: first column 5 with column 4 hidden uses column 3's right border.
   */
  void clearLeftBorder(int rowIdx, int row, int colIdx, boolean ascending) {
    int leftCol;
    if (colIdx > (ascending ? m_colList.frozenCount : 0)) {
      leftCol = m_colList.spans[colIdx - 1].startAux;
    } else {
      leftCol = m_colList.spans[colIdx].startAux;
      do {
        if (leftCol == 0)
          return;
      } while (colBorders.getSize(--leftCol) == 0);
    }
    CellBorderInfo border = formatAt(row, leftCol).m_border;
    if (border.m_nRightStyle != 0) {
      borderGrid.m_borderStylesX[rowIdx][colIdx] = (byte) border.m_nRightStyle;
      borderGrid.m_borderColorsX[rowIdx][colIdx] = (byte) border.m_nRightColor.getIndex();
    }
  }

  /**
   * Mirror of clearLeftBorder: copies the left border of the next column of nonzero width onto the
   * right edge of colIdx, giving up at column 16383.
   */
  void clearRightBorder(int rowIdx, int row, int colIdx, boolean ascending) {
    int rightCol;
    if (colIdx + 1 < (ascending ? m_colList.count : m_colList.frozenCount)) {
      rightCol = m_colList.spans[colIdx + 1].startAux;
    } else {
      rightCol = m_colList.spans[colIdx].startAux;
      do {
        if (rightCol == 16383)
          return;
      } while (colBorders.getSize(++rightCol) == 0);
    }
    CellBorderInfo border = formatAt(row, rightCol).m_border;
    if (border.m_nLeftStyle != 0) {
      borderGrid.m_borderStylesX[rowIdx][colIdx + 1] = (byte) border.m_nLeftStyle;
      borderGrid.m_borderColorsX[rowIdx][colIdx + 1] = (byte) border.m_nLeftColor.getIndex();
    }
  }

  /**
   * Copies the bottom borders of the row above onto the top edge of row index rowIdx for each
   * painted column, searching upwards past zero-height rows at the start of the frozen or scrolled
   * part.
   */
  void clearBottomBorder(int rowIdx, int firstColIdx, int lastColIdx, boolean ascending) {
    int aboveRow;
    if (rowIdx > (ascending ? m_rowList.frozenCount : 0)) {
      aboveRow = m_rowList.spans[rowIdx - 1].startAux;
    } else {
      aboveRow = m_rowList.spans[rowIdx].startAux;
      do {
        if (aboveRow == 0)
          return;
      } while (rowBorders.getSize(--aboveRow) == 0);
    }
    for (int c = firstColIdx; c <= lastColIdx; c++) {
      CellBorderInfo border = formatAt(aboveRow, m_colList.spans[c].startAux).m_border;
      if (border.m_nBottomStyle != 0) {
        borderGrid.m_borderStylesY[rowIdx][c] = (byte) border.m_nBottomStyle;
        borderGrid.m_borderColorsY[rowIdx][c] = (byte) border.m_nBottomColor.getIndex();
      }
    }
  }

  /**
   * Copies the top borders of the row below onto the bottom edge of row index rowIdx. At the end
   * of the part the search jumps over each run of hidden rows to its last row through getLastRC
   * and gives up at row 1048575.
   */
  void clearTopBorder(int rowIdx, int firstColIdx, int lastColIdx, boolean ascending) {
    int belowRow;
    if (rowIdx + 1 >= (ascending ? m_rowList.count : m_rowList.frozenCount)) {
      belowRow = m_rowList.spans[rowIdx].startAux;
      while (true) {
        if (belowRow == 1048575)
          return;
        RowColInfo xa = rowBorders.getInfo(++belowRow);
        if (xa.getSize() != 0)
          break;
        belowRow = xa.getLastRC();
      }
    } else {
      belowRow = m_rowList.spans[rowIdx + 1].startAux;
    }
    for (int c = firstColIdx; c <= lastColIdx; c++) {
      CellBorderInfo border = formatAt(belowRow, m_colList.spans[c].startAux).m_border;
      if (border.m_nTopStyle != 0) {
        borderGrid.m_borderStylesY[rowIdx + 1][c] = (byte) border.m_nTopStyle;
        borderGrid.m_borderColorsY[rowIdx + 1][c] = (byte) border.m_nTopColor.getIndex();
      }
    }
  }

  /**
   * Paints the visible indices that fall in the frozen or the scrolled part on each axis, as
   * scrollRows and scrollCols select, clipped to the given pixel box. Neighbor borders outside the
   * block are pulled in, each row is painted, then the border grid, and the overlay grid when
   * drawn is set or hasSelectedPivotRanges reports true.
   */
  void paintCells(int left, int top, int right, int bottom, int firstRow, int lastRow, int firstCol, int lastCol,
      boolean scrollRows, boolean scrollCols, boolean drawn) {
    // restrict to the frozen or the scrolled part
    if (scrollRows) {
      if (firstRow < m_rowList.frozenCount)
        firstRow = m_rowList.frozenCount;
    } else if (lastRow > m_rowList.frozenCount - 1)
      lastRow = m_rowList.frozenCount - 1;
    if (scrollCols) {
      if (firstCol < m_colList.frozenCount)
        firstCol = m_colList.frozenCount;
    } else if (lastCol > m_colList.frozenCount - 1)
      lastCol = m_colList.frozenCount - 1;
    if (firstRow <= lastRow && firstCol <= lastCol) {
      clipRect.set(left, top, right + 1, bottom + 1);
      // High-resolution mode widens the clip so edge lines fit: with borderX 4 and halfBorderX 2
      // the right edge moves from right + 1 to right + 6; left and top widen only at the first
      // column or row when no headings are shown.
      if (isAntialiasing()) {
        int bx = borderX;
        int by = borderY;
        if (firstCol == 0 && !isShowRowHeadings()) {
          clipRect.left = clipRect.left - bx + (bx - halfBorderX) / 2 - bx;
        }
        if (firstRow == 0 && !isShowColHeadings()) {
          clipRect.top = clipRect.top - by + (by - halfBorderY) / 2 - by;
        }
        clipRect.right = clipRect.right - bx + (bx - halfBorderX) / 2 + bx * 2;
        clipRect.bottom = clipRect.bottom - by + (by - halfBorderY) / 2 + by * 2;
      }
      dc.saveClip();
      // Nothing in the block is painted when clipEx reports 2; the saved clip is restored either
      // way.
      if (dc.clipEx(clipRect) != 2) {
        // The top edge takes the row above's borders before rows are painted, the bottom edge the
        // next row's borders after, and the grids are drawn last, over all fills.
        clearBottomBorder(firstRow, firstCol, lastCol, scrollRows);
        int r = firstRow;
        do {
          paintRowRange(r, lastRow, firstCol, lastCol, scrollRows, scrollCols);
        } while (!interrupted && ++r <= lastRow);
        clearTopBorder(lastRow, firstCol, lastCol, scrollRows);
        boolean overlay = drawn | hasSelectedPivotRanges();
        borderGrid.paint(dc, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);
        if (overlay) {
          overlayBorders.paint(dc, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);
        }
      }
      dc.restoreClip();
    }
  }

  boolean hasSelectedPivotRanges() {
    if (!isAntialiasing() && m_rowList.count != 0 && m_colList.count != 0) {
      boolean drawn = false;
      if (false && ssView.getSheet().isAllowed(8192)) {
        pivot.PivotRangeImpl sel = ssView.hasPivotRangeView() ? ssView.getPivotRangeView().getSelectedPivotRange() : null;
        if (sel != null) {
          for (int i = sel.getAreaCount() - 1; i >= 0; i--) {
            drawn |= drawSelectionBorders(sel.getArea(i).getSelectionArea());
          }
          return drawn;
        }
      }
      return drawn;
    }
    return false;
  }

  /**
   * For each pivot range that hides grid lines and overlaps the painted sheet area, removes the
   * default grid lines inside its bounds; pivotDrawArea first holds the painted area for the
   * overlap test and then the range's bounds.
   */
  private void hideGridlinesForPivots(int rStart, int cStart, int rEnd, int cEnd) {
    int pivotRangeCount = sheet.getPivotRangeCount();
    for (int i = 0; i < pivotRangeCount; i++) {
      pivot.PivotRangeImpl pivotRange = sheet.getPivotRangeImpl(i);
      if (pivotRange.isHidingGridlines()) {
        TArea prArea = pivotRange.getBounds();
        if (pivotDrawArea == null)
          pivotDrawArea = new TArea();
        pivotDrawArea.set(rStart, cStart, rEnd, cEnd);
        if (pivotDrawArea.intersects(prArea)) {
          pivotDrawArea.copy(prArea);
          clearHiddenBorders(pivotDrawArea);
        }
      }
    }
  }

  /**
   * Maps the area's rows and columns onto visible indices, which it expects in ascending order,
   * and clears negative edge styles, the style paintSheet gives shown grid lines, on the edges
   * inside the area but not on its left or top outer edge. An area starting past the last visible
   * column or row is ignored.
   */
  void clearHiddenBorders(TArea area) {
    int[] rows = m_rowList.indices;
    int[] cols = m_colList.indices;
    int rowCount = m_rowList.count;
    int colCount = m_colList.count;
    int c1;
    for (c1 = 0; c1 < colCount && cols[c1] < area.getCol1(); c1++) {}
    if (c1 >= colCount)
      return;
    int c2 = c1 - 1;
    for (int c = c1; c < colCount && cols[c] <= area.getCol2(); c++) {
      c2++;
    }
    int r1;
    for (r1 = 0; r1 < rowCount && rows[r1] < area.getRow1(); r1++) {}
    if (r1 >= rowCount)
      return;
    int r2 = r1 - 1;
    for (int r = r1; r < rowCount && rows[r] <= area.getRow2(); r++) {
      r2++;
    }
    for (int r = r1; r <= r2; r++) {
      byte[] bsX = borderGrid.m_borderStylesX[r];
      byte[] bsY = borderGrid.m_borderStylesY[r];
      for (int c = c1; c <= c2; c++) {
        if (c > c1 && bsX[c] < 0)
          bsX[c] = 0;
        if (r > r1 && bsY[c] < 0)
          bsY[c] = 0;
      }
    }
  }

  /**
   * Marks the outline of a sheet area in overlayBorders and reports whether any side was visible.
   * lcol, the first visible column at or after the area's first column, is found only when the
   * area does not start left of the first visible column; rcol, the last visible column inside it,
   * only when a visible column follows the area. Rows work the same way, and a missing end
   * defaults to the full visible span.
   */
  boolean drawSelectionBorders(TArea area) {
    boolean res = false;
    int[] rows = m_rowList.indices;
    int[] cols = m_colList.indices;
    int rowCount = m_rowList.count;
    int colCount = m_colList.count;
    int lcol = -1;
    int rcol = -1;
    int c1 = 0;
    if (cols[0] <= area.getCol1()) {
      for (; c1 < colCount; c1++) {
        if (cols[c1] >= area.getCol1()) {
          lcol = c1;
          break;
        }
      }
    }
    if (cols[0] <= area.getCol2()) {
      for (; c1 < colCount; c1++) {
        if (cols[c1] > area.getCol2() && c1 > 0) {
          rcol = c1 - 1;
          break;
        }
      }
    }
    int lrow = -1;
    int brow = -1;
    int r1 = 0;
    if (rows[0] <= area.getRow1()) {
      for (; r1 < rowCount; r1++) {
        if (rows[r1] >= area.getRow1()) {
          lrow = r1;
          break;
        }
      }
    }
    if (rows[0] <= area.getRow2()) {
      for (; r1 < rowCount; r1++) {
        if (rows[r1] > area.getRow2() && r1 > 0) {
          brow = r1 - 1;
          break;
        }
      }
    }
    if ((lcol >= 0 || rcol >= 0) && rows[0] <= area.getRow2() && rows[rowCount - 1] >= area.getRow1()) {
      res = true;
      // Side lines use style 2 and color index 75 down the visible rows of the area.
      drawVerticalBorders(overlayBorders, lcol, rcol, lrow >= 0 ? lrow : 0, brow >= 0 ? brow : rowCount - 1, (byte) 2, (byte) 75);
    }
    if ((lrow >= 0 || brow >= 0) && cols[0] <= area.getCol2() && cols[colCount - 1] >= area.getCol1()) {
      res = true;
      drawHorizontalBorders(overlayBorders, lrow, brow, lcol >= 0 ? lcol : 0, rcol >= 0 ? rcol : colCount - 1, (byte) 2, (byte) 75);
    }
    return res;
  }

  /**
   * Sets the left edge of column index left and the right edge of column index right in each row
   * from top to bottom; a negative index skips that side.
   */
  void drawVerticalBorders(BorderGrid borderGrid, int left, int right, int top, int bottom, byte value, byte col) {
    for (int y = top; y <= bottom; y++) {
      byte[] x = borderGrid.m_borderStylesX[y];
      byte[] col_x = borderGrid.m_borderColorsX[y];
      if (left >= 0) {
        x[left] = value;
        col_x[left] = col;
      }
      if (right >= 0) {
        x[right + 1] = value;
        col_x[right + 1] = col;
      }
    }
  }

  /**
   * Sets the top edge of row index top and the bottom edge of row index bottom over columns left
   * to right; a negative index skips that side.
   */
  void drawHorizontalBorders(BorderGrid borderGrid, int top, int bottom, int left, int right, byte value, byte col) {
    if (top >= 0) {
      byte[] y = borderGrid.m_borderStylesY[top];
      byte[] col_y = borderGrid.m_borderColorsY[top];
      for (int x = left; x <= right; x++) {
        y[x] = value;
        col_y[x] = col;
      }
    }
    if (bottom >= 0) {
      byte[] y = borderGrid.m_borderStylesY[bottom + 1];
      byte[] col_y = borderGrid.m_borderColorsY[bottom + 1];
      for (int x = left; x <= right; x++) {
        y[x] = value;
        col_y[x] = col;
      }
    }
  }

  /**
   * Hands the first rows and columns that the lists now lay out to their models, so that the view
   * info and the scroll bars follow a scroll that the layout made.
   */
  void commitScroll() {
    m_rowList.model.scrollTo(m_rowList.firstIndex);
    m_colList.model.scrollTo(m_colList.firstIndex);
  }

  /**
   * Rebuilds the paint info for the current row and column indices, passing the old object in for
   * reuse; it reads the layout, so it belongs after updateLists.
   */
  void updatePaintInfo() {
    if (!isChartSheetMode()) {
      activePaneInfo = ssView.getPaintInfo(activePaneInfo, m_rowList.indices, m_colList.indices, isShowRowHeadings(),
          isShowColHeadings(), viewInfo.isShowFormulas());
    }
  }

  /**
   * Draws an outline bracket as two-pixel lines. With h set and len above wid a line runs along
   * the top and a tick of wid - 1 pixels hangs at the right end; with h and len not above wid the
   * line runs along the bottom with a tick at the left; without h the line runs along the top with
   * a tick at the left. Lines of length 2 or less are left out; len 40, wid 8 gives a 40-pixel top
   * line and a 7-pixel tick.
   */
  void drawHeaderBorder(int x, int y, int len, int wid, boolean h) {
    if (h) {
      if (len > wid) {
        if (len > 2) {
          dc.fillWithColor(x, y, len, 1, 67); // top
          dc.fillWithColor(x, y + 1, len, 1, 71); // shadow
          ++y;
          wid--;
        }
        if (wid > 0) {
          dc.fillWithColor(x + len - 1, y, 1, wid, 67); // right
          dc.fillWithColor(x + len - 2, y, 1, wid, 71); // shadow
        }
      } else {
        if (len > 2) {
          dc.fillWithColor(x, y + wid - 1, len, 1, 67); // bottom
          dc.fillWithColor(x, y + wid - 2, len, 1, 71); // shadow
          wid--;
        }
        if (wid > 0) {
          dc.fillWithColor(x, y, 1, wid, 67); // left
          dc.fillWithColor(x + 1, y, 1, wid, 71); // shadow
        }
      }
    } else {
      if (len > 2) {
        dc.fillWithColor(x, y, len, 1, 67); // top
        dc.fillWithColor(x, y + 1, len, 1, 71); // shadow
        ++y;
        wid--;
      }
      if (wid > 0) {
        dc.fillWithColor(x, y, 1, wid, 67); // left
        dc.fillWithColor(x + 1, y, 1, wid, 71); // shadow
      }
    }
  }

  // paints the outline marker (dot, plus or minus button) of a row or column
  void paintSpan(int x, int y, Span span, SharedCellFormat fmt) {
    // x1 and y1 sit near the middle of the 13-pixel button; state 0 draws a small dot when endAux
    // is above 0, the others draw a button box, state 1 adds a horizontal bar, state 2 a vertical
    // one too, and other states keep the bare box.
    int x1 = x + 6 - 1;
    int y1 = y + 6 - 1;
    if (span.stateBits == 0) {
      if (span.endAux > 0) {
        dc.fillWithColor(x1 - 1, y1 - 1, 3, 3, 67);
        dc.fillWithColor(x1, y1, 2, 2, 71);
      }
    } else {
      formatOutput.clear();
      paintCellFill(fmt, formatOutput, x, y, x + 13 - 1, y + 13 - 1, false, false, 0);
      switch (span.stateBits) {
        case 1:
          break;
        case 2:
          dc.fillWithColor(x1, y1 - 2, 2, 6, 3);
          break;
        default:
          return;
      }
      dc.fillWithColor(x1 - 2, y1, 6, 2, 3);
    }
  }

  // paints the outline group lines and level buttons of the row or column headers
  void paintHeaderRange(boolean rows, boolean dimHeaders, int idx1, int idx2) {
    SharedCellFormat actCellFormat = rows ? sheet.getRowHeaderFormat() : sheet.getColHeaderFormat();
    AxisList ml = rows ? m_rowList : m_colList;
    RowColInfoChain ri = rows ? sheet.m_rowInfo : sheet.m_colInfo;
    Font font = SheetPainter.defaultFont;
    // The font height is divided by the zoom with rounding: 140 at zoom 200 gives (14000 + 100) /
    // 200 = 70.
    if (zoom != 100)
      font = new Font(book.getGroup(), font.m_name, (font.m_nHeight * 100 + zoom / 2) / zoom, font.m_bBold, font.m_bItalic);
    applyFont(font);
    dc.setTextColor(3);
    int y = (m_rowList.headerStart + m_rowList.headerEnd) / 2 - 6;
    int x = (m_colList.headerStart + m_colList.headerEnd) / 2 - 6;
    int r = rows ? m_colList.outlineLevels : m_rowList.outlineLevels;
    // Each outline level r, from the deepest down to 0, gets a 13-pixel lane 2 pixels into the
    // outline area, with its brackets drawn along the given index range and, when dimHeaders is
    // set, a level button labeled through formatRowNr.
    while (--r >= 0) {
      if (rows)
        x = m_colList.outlineStart + 2 + r * 13;
      else
        y = m_rowList.outlineStart + 2 + r * 13;
      if (idx1 <= idx2) {
        Span span = ml.spans[idx1];
        // With summaries below, a bracket opens at the first span when a group of level r already
        // encloses it, or where a span of level r starts a deeper group, and closes at the first
        // span whose group end level is not above r or at the range's last span; a closing span
        // ends the bracket 2 pixels early with an 8-pixel tick.
        if (ri.summaryBelow) {
          boolean outline = false;
          int start = span.start;
          if (span.endAux > r) {
            int group;
            RowColInfo xa;
            for (int rc = span.startAux; (group = ri.findGroup(rc)) >= 0; rc = xa.startRC) {
              xa = ri.getInfo(group);
              if (xa.level <= r) {
                if (xa.level == r)
                  outline = true;
                break;
              }
            }
          }
          for (int j = idx1; j <= idx2; j++) {
            Span span1 = ml.spans[j];
            int end = span1.endAux;
            int level = ri.findGroupEnd(span1.startAux);
            if (level <= ri.count)
              end = ri.getLevel(level);
            if (!outline && span1.endAux == r && end > r) {
              outline = true;
              start = (span1.start + span1.end) / 2;
            }
            if ((end <= r || j == idx2) && outline) {
              int w = 0;
              int h = 0;
              int x1 = x + 2;
              int y1 = y + 2;
              if (rows) {
                y1 = start;
                int yEnd = span1.end;
                if (end <= r) {
                  w = 8;
                  yEnd = span1.end - 2;
                }
                h = yEnd - y1 + 1;
              } else {
                x1 = start;
                int xEnd = span1.end;
                if (end <= r) {
                  h = 8;
                  xEnd = span1.end - 2;
                }
                w = xEnd - x1 + 1;
              }
              drawHeaderBorder(x1, y1, w, h, true);
              outline = false;
            }
          }
        } else {
          // Otherwise a bracket opens at the first span above level r and closes at a span of
          // exactly level r or at the range end; it is drawn only when the group chain from that
          // span reaches level r, ending mid-span at a level-r span and ticked with 8 pixels when
          // it has a head.
          boolean outline = span.endAux > r;
          int head = ri.findGroup(span.startAux);
          boolean isHead = head >= 0 && ri.getLevel(head) <= r;
          int start = span.start;
          for (int j = idx1; j <= idx2; j++) {
            Span span1 = ml.spans[j];
            if (!outline && span1.endAux > r) {
              outline = true;
              isHead = true;
              start = span1.start;
            }
            if ((span1.endAux == r || j == idx2) && outline) {
              int w = 0;
              int h = 0;
              int x1 = x + 2;
              int y1 = y + 2;
              int level = span1.endAux;
              int rc = span1.startAux;
              int group;
              RowColInfo xa;
              for (; level > r && (group = ri.findGroupEnd(rc)) <= ri.count; level = xa.level, rc = xa.endRC) {
                xa = ri.getInfo(group);
              }
              if (level == r) {
                if (rows) {
                  y1 = start;
                  if (isHead)
                    w = 8;
                  h = (span1.endAux != r ? span1.end : (span1.start + span1.end) / 2) - y1 + 1;
                } else {
                  x1 = start;
                  if (isHead)
                    h = 8;
                  w = (span1.endAux != r ? span1.end : (span1.start + span1.end) / 2) - x1 + 1;
                }
                drawHeaderBorder(x1, y1, w, h, false);
              }
              outline = false;
            }
          }
        }
      }
      if (dimHeaders) {
        formatOutput.clear();
        Helpers.formatRowNr(r, formatOutput);
        paintCellFill(actCellFormat, formatOutput, x, y, x + 13 - 2, y + 13 - 2, false, true, 0);
      }
    }
  }

  /**
   * Paints the part of the pane inside the box at startMetric, b with width l2 and height h2;
   * chart sheets paint their background instead. Needs a bound dc and a view; layout and paint
   * info are refreshed first.
   */
  void paintSheet(int startMetric, int b, int l2, int h2) {
    if (isChartSheetMode()) {
      chartPainter.paintBackground(startMetric, b, l2, h2);
    } else {
      updateLists(71);
      updatePaintInfo();
      activePane = ssView.getActivePane() == paneIndex;
      int right = startMetric + l2;
      int bottom = b + h2;
      if (!isAntialiasing()) {
        // fill the region beyond the last column and row
        if (m_colList.dataEnd + 1 < clientRect.right)
          dc.fillWithColor(m_colList.dataEnd + 1, clientRect.top, clientRect.right - m_colList.dataEnd,
              clientRect.bottom - clientRect.top + 1, viewInfo.getExtraColor());
        if (m_rowList.dataEnd + 1 < clientRect.bottom)
          dc.fillWithColor(clientRect.left, m_rowList.dataEnd + 1, m_colList.dataEnd - clientRect.left + 3,
              clientRect.bottom - m_rowList.dataEnd, viewInfo.getExtraColor());
      }
      // Outline bars show only when the axis has outline levels, the update box reaches into the
      // bar and the pane has the matching index bit.
      boolean validRectLeftHeader = m_colList.outlineLevels > 0 && startMetric < m_colList.outlineEnd && (paneIndex & 2) != 0;
      boolean validRectTopHeader = m_rowList.outlineLevels > 0 && b < m_rowList.outlineEnd && (paneIndex & 1) != 0;
      // Headings are painted only when shown and reached by the update box.
      boolean dimRowR = isShowRowHeadings() && startMetric <= m_colList.headerEnd;
      boolean dimColR = isShowColHeadings() && b <= m_rowList.headerEnd;
      int idx1 = 0;
      int idx2 = 0;
      int m = m_rowList.count - 1;
      int n = m_colList.count - 1;
      // Both grids get one more entry than columns and rows on each axis, for the closing edges.
      borderGrid.allocBorders(n + 2, m + 2);
      overlayBorders.allocBorders(n + 2, m + 2);
      // Narrows idx1..m and idx2..n to the rows and columns whose spans meet the update box.
      for (; idx1 <= m && b > m_rowList.spans[idx1].end; idx1++) {}
      for (; m >= idx1 && bottom <= m_rowList.spans[m].start; m--) {}
      for (; idx2 <= n && startMetric > m_colList.spans[idx2].end; idx2++) {}
      for (; n >= idx2 && right <= m_colList.spans[n].start; n--) {}
      int borderOffsetBck = borderX;
      int b1 = borderY;
      int x1 = m_rowList.headerEnd;
      int y1 = m_colList.headerEnd;
      if (validRectLeftHeader) {
        dc.fillWithColor(m_colList.outlineStart, m_rowList.outlineStart, m_colList.outlineEnd - m_colList.outlineStart - 1,
            m_rowList.viewEnd - m_rowList.outlineStart + 1, 2);
        dc.fillWithColor(m_colList.outlineEnd - 1, m_rowList.outlineStart, 1, m_rowList.viewEnd - m_rowList.outlineStart + 1, 72);
        dc.fillWithColor(m_colList.outlineStart, m_rowList.headerEnd, m_colList.outlineEnd - m_colList.outlineStart, 1, 72);
      }
      if (validRectTopHeader) {
        dc.fillWithColor(m_colList.outlineEnd, m_rowList.outlineStart, m_colList.viewEnd - m_colList.outlineEnd + 1,
            m_rowList.outlineEnd - m_rowList.outlineStart - 1, 2);
        dc.fillWithColor(m_colList.outlineStart, m_rowList.outlineEnd - 1, m_colList.viewEnd - m_colList.outlineStart + 1, 1, 72);
        dc.fillWithColor(m_colList.headerEnd, m_rowList.outlineStart, 1, m_rowList.outlineEnd - m_rowList.outlineStart, 72);
      }
      // The corner where both headings meet shows the sheet's top-left text, if any, in its header
      // format.
      if (dimColR && dimRowR) {
        formatOutput.clear();
        SharedCellFormat actualCellFormat = sheet.getTopLeftHeaderFormat();
        String actString = sheet.getTopLeftText();
        if (actString != null) {
          formatOutput.init(actString);
          Font actFont = actualCellFormat.m_font;
          applyFont(actFont);
          dc.setTextColor(monochrome ? 4 : actFont.getColor().getIndex());
        }
        paintCellFill(actualCellFormat, formatOutput, m_colList.headerStart, m_rowList.headerStart, y1, x1, true, false,
            activePaneInfo.getCornerState());
      }
      // Heading boxes after the first start later by half the difference between border and half
      // border: 0 on screen where both are 1, and 1 with borders of 4 and 2.
      int offset = (borderOffsetBck - halfBorderX) / 2;
      int border2Offset = (b1 - halfBorderY) / 2;
      if (validRectTopHeader) {
        paintHeaderRange(false, dimRowR, idx2, n);
      }
      if (validRectLeftHeader) {
        paintHeaderRange(true, dimColR, idx1, m);
      }
      if (dimColR | validRectTopHeader) {
        SharedCellFormat actCellFormat = sheet.getColHeaderFormat();
        if (dimColR) {
          Font actFont = actCellFormat.m_font;
          applyFont(actFont);
          dc.setTextColor(monochrome ? 4 : actFont.getColor().getIndex());
        }
        for (int c = idx2; c <= n; c++) {
          Span span = m_colList.spans[c];
          headerRect.set(span.start, m_rowList.headerStart, span.end, m_rowList.headerEnd);
          int spanRight = span.end + offset;
          if (c != 0)
            headerRect.left += offset;
          if (dimColR) {
            // Custom column text replaces the generated label; only generated labels are forced
            // left to right.
            String actString = sheet.getColText(span.startAux);
            if (actString != null) {
              formatOutput.init(actString);
            } else {
              formatOutput.clear();
              Helpers.formatColNr(span.startAux, formatOutput);
            }
            paintCellFill(actCellFormat, formatOutput, headerRect.left, headerRect.top, spanRight, x1, true,
                actString == null, activePaneInfo.getColHeaderState(c));
          }
          // Outline buttons sit in the lane of the span's own level, centred on the heading.
          if (validRectTopHeader) {
            paintSpan((headerRect.left + headerRect.right) / 2 - 6, m_rowList.outlineStart + 2 + span.endAux * 13, span,
                actCellFormat);
          }
        }
      }
      if (dimRowR | validRectLeftHeader) {
        SharedCellFormat actCellFormat1 = sheet.getRowHeaderFormat();
        int defaultColor = 4;
        if (dimRowR) {
          Font actFont = actCellFormat1.m_font;
          applyFont(actFont);
          byte color = monochrome ? (byte) 4 : (byte) actFont.getColor().getIndex();
          dc.setTextColor(color);
        }
        // interrupted also stops the row heading loop.
        for (int r = idx1; r <= m; r++) {
          if (interrupted)
            return;
          Span span = m_rowList.spans[r];
          headerRect.set(m_colList.headerStart, span.start, m_colList.headerEnd, span.end);
          int spanBottom = span.end + border2Offset;
          if (r != 0)
            headerRect.top += border2Offset;
          if (dimRowR) {
            String actString = sheet.getRowText(span.startAux);
            if (actString != null) {
              formatOutput.init(actString);
            } else {
              formatOutput.clear();
              Helpers.formatRowNr(span.startAux, formatOutput);
            }
            paintCellFill(actCellFormat1, formatOutput, headerRect.left, headerRect.top, y1, spanBottom, true,
                actString == null, activePaneInfo.getRowHeaderState(r));
          }
          if (validRectLeftHeader)
            paintSpan(m_colList.outlineStart + 2 + span.endAux * 13, (headerRect.top + headerRect.bottom) / 2 - 6, span,
                actCellFormat1);
        }
      }
      if (idx2 <= n && idx1 <= m) {
        int cellsLeft = m_colList.spans[idx2].start;
        int cellsRight = m_colList.spans[n].end;
        int cellsTop = m_rowList.spans[idx1].start;
        int cellsBottom = m_rowList.spans[m].end;
        // The cell area is filled with the view's back color, in high-resolution mode only when
        // not monochrome and the color is not 1.
        if (!isAntialiasing() || !monochrome && viewInfo.getBackColor() != 1) {
          dc.fillWithColor(cellsLeft, cellsTop, cellsRight - cellsLeft + 1, cellsBottom - cellsTop + 1, viewInfo.getBackColor());
        }
        boolean gridLines = isShowGridLines();
        int splitRow = -1;
        int splitCol = -1;
        // With frozen panes the split edge lies after the last listed column in panes with bit 2
        // set and before the first in the others; rows use bit 1 the same way.
        if (viewInfo.isFrozenPanes()) {
          if (viewInfo.isSplitX()) {
            splitCol = (paneIndex & 2) != 0 ? m_colList.count : 0;
          }
          if (viewInfo.isSplitY()) {
            splitRow = (paneIndex & 1) != 0 ? m_rowList.count : 0;
          }
        }
        // Grid color is 65 in high-resolution mode and 66 on screen; style -1 shows grid lines and
        // 0 hides them.
        byte gridColor = (byte) (isAntialiasing() ? 65 : 66);
        int gridStyle = gridLines ? -1 : 0;
        int splitStyle = -1;
        int maxRow = viewInfo.getMaxRow();
        int maxCol = viewInfo.getMaxCol();
        boolean drawOverlay = false;
        // Primes the vertical edges for columns idx2 to n + 1, each at the end of the previous
        // span or one pixel before the first; the overlay gets style 3 at page breaks, on screen
        // and before the last column only, and the split style at the split edge, and drawOverlay
        // notes whether any was set.
        for (int c = idx2; c <= n + 1; c++) {
          Span span = c <= 0 ? null : m_colList.spans[c - 1];
          borderGrid.initY(c, idx1, m, c != 0 ? span.end : m_colList.spans[0].start - 1, (short) gridStyle, gridColor);
          boolean pageBreak = c > 0 && span.startAux < maxCol && span.pageBreak && !isAntialiasing();
          boolean split = c == splitCol;
          drawOverlay |= pageBreak | split;
          overlayBorders.initY(c, idx1, m, c != 0 ? span.end : m_colList.spans[0].start - 1,
              pageBreak ? (short) 3 : split ? (short) splitStyle : (short) 0, !pageBreak && !split ? 0 : 0);
        }
        for (int r = idx1; r <= m + 1; r++) {
          Span span = r <= 0 ? null : m_rowList.spans[r - 1];
          borderGrid.initX(r, idx2, n, r != 0 ? span.end : m_rowList.spans[0].start - 1, (short) gridStyle, gridColor);
          boolean pageBreak = r > 0 && span.startAux < maxRow && span.pageBreak && !isAntialiasing();
          boolean split = r == splitRow;
          drawOverlay |= pageBreak | split;
          overlayBorders.initX(r, idx2, n, r != 0 ? span.end : m_rowList.spans[0].start - 1,
              pageBreak ? (short) 3 : split ? (short) splitStyle : (short) 0, !pageBreak && !split ? 0 : 0);
        }
        // Runs after the grids are primed and before paintCells, which draws them.
        hideGridlinesForPivots(m_rowList.spans[idx1].startAux, m_colList.spans[idx2].startAux, m_rowList.spans[m].startAux,
            m_colList.spans[n].startAux);
        // frozen/frozen, frozen rows, frozen columns and scrolled part
        paintCells(m_colList.headerEnd + 1, m_rowList.headerEnd + 1, m_colList.frozenEdge, m_rowList.frozenEdge, idx1, m, idx2, n,
            false, false, drawOverlay);
        paintCells(m_colList.frozenEdge + 1, m_rowList.headerEnd + 1, m_colList.dataEnd, m_rowList.frozenEdge, idx1, m, idx2, n,
            false, true, drawOverlay);
        paintCells(m_colList.headerEnd + 1, m_rowList.frozenEdge + 1, m_colList.frozenEdge, m_rowList.dataEnd, idx1, m, idx2, n,
            true, false, drawOverlay);
        paintCells(m_colList.frozenEdge + 1, m_rowList.frozenEdge + 1, m_colList.dataEnd, m_rowList.dataEnd, idx1, m, idx2, n,
            true, true, drawOverlay);
        // The selection and clipboard marks are inverted on top, on screen only.
        if (!isAntialiasing()) {
          Selection selection = ssView.getSelection();
          if (selection.isShowableSelection()) {
            if (selection.getAreaCount() == 1) {
              TAreaConst area = selection.getAreaConst(0);
              // A single area gets an inverted ring selLineWidth wide around its rectangle; with
              // fill range allowed the bottom-right corner gets a 7-pixel hole with a 5-pixel
              // square put back, leaving a one-pixel gap around the handle. Heading areas are cut
              // out of the region.
              if (calcRectForLists(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), dropRect, true, true)) {
                int selRight = dropRect.right;
                int selBottom = dropRect.bottom;
                int lineWidth = selLineWidth;
                dropRect.inflate(lineWidth, lineWidth);
                region.setRectRgn(dropRect);
                dropRect.inflate(-lineWidth, -lineWidth);
                region.subtract(dropRect);
                if (viewInfo.isAllowFillRange()) {
                  // fill handle at the bottom right corner
                  dropRect.set(selRight - 2, selBottom - 2, selRight + 5, selBottom + 5);
                  region.subtract(dropRect);
                  dropRect.inflate(-1, -1);
                  region.add(dropRect);
                }
                region.subtract(m_colList.headerStart, m_rowList.headerStart, m_colList.viewEnd + 1, m_rowList.headerEnd + 1);
                region.subtract(m_colList.headerStart, m_rowList.headerStart, m_colList.headerEnd + 1, m_rowList.viewEnd + 1);
                dc.setSolidFill();
                dc.invert(region);
              }
            } else if (selection.getAreaCount() > 0 && activePane) {
              // With several areas only the active pane frames the active cell with a one-pixel
              // inverted line.
              com.mirafen.spreadsheet.CellRef activeCell = selection.getActiveCellConst();
              if (calcRectForLists(activeCell.getRow(), activeCell.getCol(), activeCell.getRow(), activeCell.getCol(), dropRect,
                  true, true)) {
                region.setRectRgn(dropRect);
                dropRect.inflate(-1, -1);
                region.subtract(dropRect);
                dc.invert(region);
              }
            }
          }
          BookManager.Clipboard clipboard = getClipboard();
          // The copied or cut range on this sheet gets an XOR marquee: the pen width is 1440 /
          // resolution * 3 in integer steps, 45 at 96 pixels per inch, and the frame is clipped to
          // 5000 pixels either way; state bit 1 adds an inverted two-pixel ring.
          if (clipboard != null && clipboard.getState() >= 0 && clipboard.getSheet() == sheet
              && calcRectForLists(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), dropRect,
                  true, true)) {
            dropRect.inflate(2, 2);
            dropRect.left++;
            dropRect.top++;
            int penStyle = 3;
            int penWidth = 1440 / dc.getLogPixelsX() * 3;
            dc.setPen(penStyle, penWidth, 4);
            dc.setXORMode();
            dropRect.intersect(-5000, -5000, 5000, 5000);
            dc.frameRect(dropRect.left, dropRect.top, dropRect.getWidth(), dropRect.getHeight());
            dc.setPaintMode();
            if ((clipboard.getState() & 1) != 0) {
              dropRect.left--;
              dropRect.top--;
              region.setRectRgn(dropRect);
              dropRect.inflate(-2, -2);
              region.subtract(dropRect);
              region.subtract(m_colList.headerStart, m_rowList.headerStart, m_colList.viewEnd + 1, m_rowList.headerEnd + 1);
              region.subtract(m_colList.headerStart, m_rowList.headerStart, m_colList.headerEnd + 1, m_rowList.viewEnd + 1);
              dc.setSolidFill();
              dc.invert(region);
            }
          }
        }
      }
    }
  }

  /**
   * Paints a heading-style box from left, top to right, bottom inclusive, with optional text. With
   * drawFormat and a fill pattern the format's fill is used; otherwise on screen a one-pixel
   * bottom and right line and an inner fill, both in other colors when slct is nonzero, and in
   * high-resolution mode bottom and right lines of border thickness. Bit 2 of slct inverts the
   * whole box grown by one pixel.
   */
  void paintCellFill(SharedCellFormat actualCellFormat, CharBuffer str, int left, int top, int right, int bottom,
      boolean drawFormat, boolean leftToRight, int slct) {
    boolean d = slct != 0;
    int origRight = right;
    int origBottom = bottom;
    if (drawFormat && actualCellFormat.m_nFillPattern != 0 && !monochrome) {
      paintCellFormat(left, top, right, bottom, actualCellFormat, d);
    } else if (!isAntialiasing()) {
      byte color = (byte) (d ? 74 : 72);
      dc.fillWithColor(left, bottom, right - left + 1, 1, color);
      dc.fillWithColor(right, top, 1, bottom - top, color);
      right--;
      bottom--;
      dc.fillWithColor(left, top, right - left + 1, bottom - top + 1, d ? 81 : 2);
    } else {
      int bx = borderX;
      int by = borderY;
      dc.fillWithColor(left, bottom - by + 1, right - left + 1, by, 4);
      dc.fillWithColor(right - bx + 1, top, bx, bottom - top - by + 1, 4);
      right -= bx;
      bottom -= by;
    }
    if (drawFormat) {
      actualCellFormat.m_border.draw(dc, left, top, right, bottom, true, true);
    }
    if (str.getLength() > 0) {
      long align = 1L;
      // Alignments 0, 2, 4 and 6 centre the text, 3 right-aligns it and the rest left-align;
      // leftToRight forces the same direction bit as reading order 1.
      switch (actualCellFormat.getHorizontalAlignment()) {
        case 0:
        case 2:
        case 4:
        case 6:
          align = 2L;
          break;
        case 3:
          align = 4L;
          break;
        default:
          break;
      }
      long flags;
      switch (actualCellFormat.m_eVAlignment) {
        case 1:
          flags = align | 0x20L;
          break;
        case 2:
          flags = align | 0x40L;
          break;
        default:
          flags = align | 0x10L;
          break;
      }
      if (leftToRight) {
        flags |= 0x10000000L;
      } else {
        switch (actualCellFormat.m_eReadingOrder) {
          case 1:
            flags |= 0x10000000L;
            break;
          case 2:
            flags |= 0x20000000L;
            break;
          default:
            break;
        }
      }
      if (actualCellFormat.m_bWrap || str.findCRLF(0) != -1) {
        flags |= 0x100L;
      }
      // The text box starts one pixel inside the left and top and ends at the right and bottom
      // left after the lines.
      areaRect.set(left + 1, top + 1, right, bottom);
      dc.drawText(str, areaRect, flags);
    }
    if ((slct & 2) != 0) {
      dc.setPen(5);
      dc.setFill(5);
      dc.invert(left - 1, top - 1, origRight - left + 3, origBottom - top + 3);
    }
  }

  // paints the cell fill, the selection highlight and pivot buttons
  void paintCellBackground(int rowIdx, int colIdx, int left, int top, int right, int bottom, SharedCellFormat format) {
    // x and y start half a border before the cell, so the fill covers the grid line to the left
    // and above.
    int x = left - halfBorderX;
    int y = top - halfBorderY;
    // A filled cell drops the default grid lines on its four edges, except merged cells, whose
    // edges paintRowRange sets; monochrome skips the fill.
    if (format.m_nFillPattern != 0) {
      if (!format.m_bMergeCells) {
        borderGrid.clearDefaultX(colIdx, rowIdx);
        borderGrid.clearDefaultY(colIdx, rowIdx);
        borderGrid.clearDefaultX(colIdx + 1, rowIdx);
        borderGrid.clearDefaultY(colIdx, rowIdx + 1);
      }
      if (!monochrome) {
        dc.setFill(format.m_nFillPattern, format.m_nFGColor, format.m_nBGColor);
        dc.patCopy(x, y, right - x + 1, bottom - y + 1);
      }
    }
    if (!isAntialiasing()) {
      // Selection bits 4, 2, 0x10 and 8 let the fill reach the left, top, right and bottom edge;
      // without them it is inset by 1 or 2 pixels. Bit 0x20 draws a 35% tint of color 65, a plain
      // unfilled cell on back color 1 takes selFillColor, and other cells a 35% tint of color 80;
      // the previous opacity is restored after each tint.
      int selFlags = activePaneInfo.getSelectionFlags(rowIdx, colIdx, activePane);
      if (selFlags != 0) {
        boolean highlighted = (selFlags & 0x20) != 0;
        byte inset = (byte) (highlighted ? 0 : -1);
        byte border = (byte) (!highlighted && activePaneInfo.selectionMode != 1 ? 1 : 2);
        int fillLeft = x + ((selFlags & 4) != 0 ? 0 : border + 1);
        int fillTop = y + ((selFlags & 2) != 0 ? 0 : border + 1);
        int fillWidth = right - fillLeft - ((selFlags & 0x10) == 0 ? border : inset);
        int fillHeight = bottom - fillTop - ((selFlags & 8) == 0 ? border : inset);
        if (highlighted) {
          float opacity = dc.setOpacity(0.35F);
          dc.fillWithColor(fillLeft, fillTop, fillWidth, fillHeight, 65);
          dc.setOpacity(opacity);
        } else if (format.m_nFillPattern == 0 && viewInfo.getBackColor() == 1) {
          int fillColor = this.selFillColor;
          dc.fillWithColor(fillLeft, fillTop, fillWidth, fillHeight, fillColor);
        } else {
          float opacity = dc.setOpacity(0.35F);
          dc.fillWithColor(fillLeft, fillTop, fillWidth, fillHeight, 80);
          dc.setOpacity(opacity);
        }
      }
      // Pivot range button cells get a filled box with lines on top and left in one pen and on
      // bottom and right in another.
      if (format.m_isPivotRangeButton && activePaneInfo.isPivotButtonCell(rowIdx, colIdx)) {
        dc.setFill(2);
        dc.fillRect(x, y, right - x + 1, bottom - y + 1);
        dc.setPen(67);
        dc.drawLine(x, y, right - 1, y);
        dc.drawLine(x, y, x, bottom - 1);
        dc.setPen(72);
        dc.drawLine(x, bottom - 1, right - 1, bottom - 1);
        dc.drawLine(right - 1, y, right - 1, bottom - 1);
      }
    }
  }

  /**
   * The first four arguments are the left, top, right and bottom pixels, inclusive, as
   * paintCellFill passes them; unless monochrome the box takes the format's pattern, or the view's
   * back color when there is none.
   */
  void paintCellFormat(int r2, int m, int k_eng, int v, SharedCellFormat actualCellFormat, boolean kSlecBend) {
    int k_eng_c = k_eng - r2 + 1;
    int v_r = v - m + 1;
    if (!monochrome) {
      if (actualCellFormat.m_nFillPattern != 0) {
        dc.setFill(actualCellFormat.m_nFillPattern, actualCellFormat.m_nFGColor, actualCellFormat.m_nBGColor);
        dc.patCopy(r2, m, k_eng_c, v_r);
      } else {
        dc.fillWithColor(r2, m, k_eng_c, v_r, viewInfo.getBackColor());
      }
    }
  }

  boolean isPaneVisible() {
    return viewInfo != null && ((paneIndex & 1) != 0 || viewInfo.isSplitY()) && ((paneIndex & 2) != 0 || viewInfo.isSplitX());
  }

  boolean needsFullRefresh() {
    return isPaneVisible() && (m_rowList.needsUpdate() || m_colList.needsUpdate() || isFormatDirty());
  }

  /**
   * Uses the bit layout of updateLists: 1 rows, 2 columns, 4 formats; a hidden pane never needs a
   * refresh.
   */
  boolean needsRefresh(int refreshCode) {
    return isPaneVisible() && (m_rowList.needsUpdate() && (refreshCode & 1) != 0 || m_colList.needsUpdate() && (refreshCode & 2) != 0
        || isFormatDirty() && (refreshCode & 4) != 0);
  }

  /**
   * Dirty formats are handled by recounting the scrollable rows, which clears formatDirty.
   */
  void refreshColumnsIfDirty() {
    if (isFormatDirty())
      updateRowCount();
  }

  void markFormatDirty() {
    formatDirty = true;
  }

  boolean isFormatDirty() {
    return formatDirty;
  }

  void markListsDirty() {
    m_colList.dirty = m_rowList.dirty = true;
  }

  boolean isShowGridLines() {
    return showGridLines;
  }

  boolean isShowRowHeadings() {
    return showRowHeadings;
  }

  boolean isShowColHeadings() {
    return showColHeadings;
  }

  /**
   * Read from the row list, which attach initialises with the antialiasing flag.
   */
  boolean isAntialiasing() {
    return m_rowList.isHighResolution();
  }

  /**
   * Pixel rectangle one pixel inside the range's span edges, with no visibility check; always
   * returns true.
   */
  boolean calcRectForLists(int r1, int c1, int r2, int c2, IntRect r, boolean inclusive, boolean border) {
    m_rowList.calcRange(r1, r2, inclusive);
    m_colList.calcRange(c1, c2, border);
    r.set((int) m_colList.getRangeStart() + 1, (int) m_rowList.getRangeStart() + 1, (int) m_colList.getRangeEnd() - 1,
        (int) m_rowList.getRangeEnd() - 1);
    return true;
  }

  /**
   * Sets r only when both axes report part of the range visible, using their clipped visible start
   * and end.
   */
  public boolean calcRectIfInside(int r1, int c1, int r2, int c2, IntRect r, boolean inclusive, boolean border) {
    if (m_rowList.calcRangeIfVisible(r1, r2, inclusive) && m_colList.calcRangeIfVisible(c1, c2, border)) {
      r.set(m_colList.visibleStart, m_rowList.visibleStart, m_colList.visibleEnd, m_rowList.visibleEnd);
      return true;
    }
    return false;
  }

  public void applyCellOffset(int c, int b, com.mirafen.spreadsheet.CellAddress mo, boolean uppL, boolean ascending) {
    m_rowList.applyOffset(b, mo, uppL);
    m_colList.applyOffset(c, mo, ascending);
  }

  TextLayoutInfo getTextLayout() {
    // Fetched anew on each call, from the view when there is one, else from the book's group.
    textLayout = ssView != null ? ssView.getTextLayoutInfo() : TextLayoutInfo.getTextLayoutInfo(book.getGroup());
    return textLayout;
  }

  public boolean isInDrawingClient(int x, int y) {
    if (isChartSheetMode()) {
      return chartPainter.isInDrawingClient(x, y);
    }
    // Inside means past the heading edges and up to the data end on both axes.
    return x > m_colList.headerEnd && x <= m_colList.dataEnd && y > m_rowList.headerEnd && y <= m_rowList.dataEnd;
  }

  public ShapeRegion getClientAnchor(ShapeRegion cad, long x1, long y1, long asz, long b1) {
    if (isChartSheetMode())
      return chartPainter.getClientAnchor(cad, x1, y1, asz, b1);
    // A given anchor is cloned before posToRange fills it from the pixel corners; without one a
    // new anchor is made.
    ClientAnchorImpl aa = cad != null ? (ClientAnchorImpl) cad.clone(book.getNullCopyInfo()) : new ClientAnchorImpl();
    posToRange(aa, x1, y1, asz, b1);
    return aa;
  }

  public ShapeRegion getClientAnchorForEditPaste(ShapeRegion cad) {
    if (!isChartSheetMode()) {
      Selection selection = ssView.getSelection();
      ClientAnchorImpl anchor = (ClientAnchorImpl) cad;
      TAreaConst area = selection.getAreaConst(0);
      // Moves the anchor so its top-left cell lands on the first selected area's top-left: an
      // anchor at row 2, column 3 with the area at row 10, column 5 moves by 8 rows and 2 columns.
      anchor.add(area.getRow1() - anchor.getRow1(), area.getCol1() - anchor.getCol1());
    }
    return cad;
  }

  public void getCurrentRect(LongRect r) {
    if (isChartSheetMode()) {
      r.set(0L, 0L, 0L, 0L);
    } else {
      Selection selection = ssView.getSelection();
      CellRange area = new CellRange();
      // Rectangle of the active cell in long pixels; chart sheets report an empty rectangle.
      area.set(selection.getActiveCellConst());
      rangeToPosLong(area, r);
    }
  }

  public boolean isInView(ShapeRegion cad, int margin, double rotate) {
    if (isChartSheetMode())
      return chartPainter.isInView(cad, margin, rotate);
    ClientAnchorImpl a = (ClientAnchorImpl) cad;
    // Unrotated test: the anchor's rows and columns overlap the first and last visible ones.
    boolean t = a.getRow1() <= m_rowList.getLastVisible() && a.getRow2() >= m_rowList.getFirstVisible()
        && a.getCol1() <= m_colList.getLastVisible() && a.getCol2() >= m_colList.getFirstVisible();
    if (!t && rotate != 0.0) {
      // a rotated shape may reach into the view with its diagonal
      m_colList.calcRange(a.getCol1(), a.getCol2() + 1, true);
      long x1 = m_colList.getRangeStart() - margin;
      long x2 = m_colList.getRangeEnd() + margin;
      m_rowList.calcRange(a.getRow1(), a.getRow2() + 1, true);
      long y1 = m_rowList.getRangeStart() - margin;
      long y2 = m_rowList.getRangeEnd() + margin;
      long w = x2 - x1;
      long h = y2 - y1;
      // The box with margin grows on each side by half the gap to its diagonal plus one: 300 by
      // 400 has a diagonal of 501, growing x by 101 and y by 51, which holds the box at any
      // rotation about its centre.
      long length = (long) Math.sqrt((double) w * w + (double) h * h) + 1L;
      long xl = (length - w) / 2L + 1L;
      long yl = (length - h) / 2L + 1L;
      t = x1 - xl <= clientRect.right && x2 + xl >= clientRect.left && y1 - yl <= clientRect.bottom && y2 + yl >= clientRect.top;
    }
    return t;
  }

  public void getRect(ShapeRegion cad, LongRect gi) {
    if (isChartSheetMode())
      chartPainter.getRect(cad, gi);
    else
      rangeToPosLong((ClientAnchorImpl) cad, gi);
  }

  public void getClientRect(IntRect r) {
    if (isChartSheetMode()) {
      chartPainter.getClientRect(r);
    } else {
      // Lays out rows and columns first so the heading edges are current.
      updateLists(3);
      r.top = m_rowList.headerEnd + 1;
      r.bottom = m_rowList.viewEnd;
      r.left = m_colList.headerEnd + 1;
      r.right = m_colList.viewEnd;
    }
  }

  public void getDrawingClipRect(IntRect r) {
    getClientRect(r);
  }

  public void getCellAreaClipRect(IntRect r) {
    getClientRect(r);
  }

  public void getDocBounds(LongRect gi) {
    if (isChartSheetMode()) {
      chartPainter.getDocBounds(gi);
    } else {
      m_colList.calcRange(m_colList.minIndex, m_colList.maxIndex, true);
      gi.left = m_colList.getRangeStart();
      gi.right = m_colList.getRangeEnd();
      m_rowList.calcRange(m_rowList.minIndex, m_rowList.maxIndex, true);
      gi.top = m_rowList.getRangeStart();
      gi.bottom = m_rowList.getRangeEnd();
    }
  }

  public void getDocBounds(IntRect r) {
    if (isChartSheetMode()) {
      chartPainter.getDocBounds(r);
    } else {
      m_colList.calcRange(m_colList.minIndex, m_colList.maxIndex, true);
      // Clamps the long span to the int range.
      r.left = (int) Math.max(m_colList.getRangeStart(), -2147483648L);
      r.right = (int) Math.min(m_colList.getRangeEnd(), 2147483647L);
      m_rowList.calcRange(m_rowList.minIndex, m_rowList.maxIndex, true);
      r.top = (int) Math.max(m_rowList.getRangeStart(), -2147483648L);
      r.bottom = (int) Math.min(m_rowList.getRangeEnd(), 2147483647L);
    }
  }

  /**
   * Snaps x to the nearer edge of its column: in a 64-pixel column an offset of 40 goes to the end
   * and 20 to the start; exactly half goes to the end.
   */
  public int snapX(int x) {
    m_colList.calcRCFromLPos(x);
    int col = m_colList.getRCFromLPosRC();
    m_colList.calcRange(col, col, true);
    return (int) (m_colList.getRCFromLPosOffset() >= m_colList.getMetrics().getSize(col) / 2 ? m_colList.getRangeEnd()
        : m_colList.getRangeStart());
  }

  public int snapY(int y) {
    m_rowList.calcRCFromLPos(y);
    int row = m_rowList.getRCFromLPosRC();
    m_rowList.calcRange(row, row, true);
    return (int) (m_rowList.getRCFromLPosOffset() >= m_rowList.getMetrics().getSize(row) / 2 ? m_rowList.getRangeEnd()
        : m_rowList.getRangeStart());
  }

  public void snapToGrid(IntPoint pt) {
    pt.x = snapX(pt.x);
    pt.y = snapY(pt.y);
  }

  public void snapToGrid(IntRect r) {
  }

  /**
   * Draws a text box's text with antialiasing switched off and restores the previous mode
   * afterwards.
   */
  public void paintTextbox(DeviceContextBase dc, ClientTextbox ctb, IntRect r) {
    short oldMode = dc.getAntialiasing();
    dc.setAntialiasing((short) 0);
    LineText text = ctb.getMFText();
    dc.drawText(text.getCharBuffer(), r, text.getStyle());
    dc.setAntialiasing(oldMode);
  }

  /**
   * Inverts drop feedback: a zero-column area gives a bar 4 pixels wide down its left edge with
   * 20-pixel crossbars at both ends, a zero-row area the same lying along its top, and otherwise a
   * ring reaching 2 pixels either side of the outline.
   */
  public void invertDropRange(TArea area) {
    if (area.getNrCols() <= 0) {
      calcRectForRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol1(), dropRect, true, true);
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.left + 2, dropRect.bottom + 2);
      region.add(dropRect.left - 10, dropRect.top - 2, dropRect.left + 10, dropRect.top + 2);
      region.add(dropRect.left - 10, dropRect.bottom - 2, dropRect.left + 10, dropRect.bottom + 2);
    } else if (area.getNrRows() <= 0) {
      calcRectForRange(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2(), dropRect, true, true);
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.right + 2, dropRect.top + 2);
      region.add(dropRect.left - 2, dropRect.top - 10, dropRect.left + 2, dropRect.top + 10);
      region.add(dropRect.right - 2, dropRect.top - 10, dropRect.right + 2, dropRect.top + 10);
    } else {
      calcRectForRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), dropRect, true, true);
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.right + 2, dropRect.bottom + 2);
      region.subtract(dropRect.left + 2, dropRect.top + 2, dropRect.right - 2, dropRect.bottom - 2);
    }
    dc.setFill(2, 4, 5);
    dc.invert(region);
  }

  /**
   * Same shapes for a pixel rectangle, chosen by its width and height.
   */
  public void invertDropRect(IntRect rect) {
    dropRect.set(rect.left, rect.top, rect.right, rect.bottom);
    if (dropRect.getWidth() <= 0) {
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.left + 2, dropRect.bottom + 2);
      region.add(dropRect.left - 10, dropRect.top - 2, dropRect.left + 10, dropRect.top + 2);
      region.add(dropRect.left - 10, dropRect.bottom - 2, dropRect.left + 10, dropRect.bottom + 2);
    } else if (rect.getHeight() <= 0) {
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.right + 2, dropRect.top + 2);
      region.add(dropRect.left - 2, dropRect.top - 10, dropRect.left + 2, dropRect.top + 10);
      region.add(dropRect.right - 2, dropRect.top - 10, dropRect.right + 2, dropRect.top + 10);
    } else {
      region.setRectRgn(dropRect.left - 2, dropRect.top - 2, dropRect.right + 2, dropRect.bottom + 2);
      region.subtract(dropRect.left + 2, dropRect.top + 2, dropRect.right - 2, dropRect.bottom - 2);
    }
    dc.setFill(2, 4, 5);
    dc.invert(region);
  }

  /**
   * Reads the sheet, so only valid after attach.
   */
  final boolean isChartSheetMode() {
    return sheet.isChartSheet();
  }

  /**
   * Places a chart sheet's chart in the pane. bounds is the chart page including a margin on every
   * side, and dirty asks for a new layout, which runs when a context is bound.
   */
  class ChartSheetPainter {
    private Bounds bounds = new Bounds();
    private int hMargin;
    private int vMargin;
    private boolean dirty;
    private LongRect rectCopy = new LongRect();

    /**
     * Lays the chart out when dirty and a context is bound, returning whether it did.
     */
    boolean applyIfDirty() {
      if (dc != null && dirty) {
        layoutChart();
        dirty = false;
        return true;
      }
      return false;
    }

    /**
     * Also invalidates the view's overlays when a view is attached.
     */
    void markDirty() {
      dirty = true;
      if (ssView != null)
        ssView.invalidateOverlays();
    }

    /**
     * Margins are 360 twips, a quarter inch, per side. A chart sized with the window covers the
     * client rectangle grown by the margins and resets the scale; otherwise the chart is scaled,
     * centred when it fits and placed by the stored scroll position when not.
     */
    void layoutChart() {
      com.mirafen.spreadsheet.ChartShape ci = sheet.getChartSheetFcChartImpl();
      if (ci != null) {
        hMargin = dc.twips2DeviceX(360);
        vMargin = dc.twips2DeviceY(360);
        // a scale of -1 or 0 means: fit the chart to the window
        boolean fitToWindow = viewInfo.getScale() != -1 && viewInfo.getScale() != 0 ? false : true;
        if (ci.isSizeWith()) {
          viewInfo.resetScale();
          bounds.set(clientRect);
          bounds.grow(hMargin, vMargin);
        } else {
          int left = clientRect.left;
          int top = clientRect.top;
          int width = clientRect.getWidth();
          int height = clientRect.getHeight();
          Bounds twips = ci.getTwipsCoordinates();
          if (fitToWindow) {
            IntPoint pt = new IntPoint(width, height);
            // Fit to window stores the scale getAspectDimensions gives for the client size against
            // the chart's device size.
            viewInfo.setScaleDirect((short) Bounds.getAspectDimensions(pt, dc.twips2DeviceX(twips.width),
                dc.twips2DeviceY(twips.height)));
          }
          int w = dc.twips2DeviceX(twips.width * viewInfo.getScale() / 100);
          int h = dc.twips2DeviceY(twips.height * viewInfo.getScale() / 100);
          int totalWidth = w + hMargin * 2;
          int totalHeight = h + vMargin * 2;
          // A client 800 wide with a 600-pixel chart and 24-pixel margins totals 648, so the page
          // starts 76 pixels in and the horizontal position is reset to 0.
          int halign = (width - totalWidth) / 2;
          int valign = (height - totalHeight) / 2;
          int x;
          if (halign >= 0) {
            x = left + halign;
            viewInfo.setChartSheetHPosDirect(0, false);
          } else {
            int hPos = viewInfo.getChartSheetHPos();
            // -1 marks an unset position: when the bare chart is wider than the client the page
            // starts one margin before it, putting the chart at the client's left; otherwise the
            // chart is centred, so width 620 gives a position of 24 - 10 = 14.
            if (hPos == -1) {
              int center = (width - w) / 2;
              hPos = center < 0 ? hMargin : hMargin - center;
              viewInfo.setChartSheetHPosDirect(hPos, false);
            }
            x = left - hPos;
          }
          int y;
          if (valign >= 0) {
            y = top + valign;
            viewInfo.setChartSheetVPosDirect(0);
          } else {
            int vPos = viewInfo.getChartSheetVPos();
            if (vPos == -1) {
              int center = (height - h) / 2;
              vPos = center < 0 ? vMargin : vMargin - center;
              viewInfo.setChartSheetVPosDirect(vPos);
            }
            y = top - vPos;
          }
          bounds.setBounds(x, y, totalWidth, totalHeight);
        }
        // After fitting, the view is told the scale changed.
        if (fitToWindow) {
          ssView.notifyViewScaleChanged();
        }
      }
    }

    /**
     * Lays out first if needed, then fills the client area with color 72 and the chart's rectangle
     * without margins with color 1.
     */
    void paintBackground(int row1, int col1, int row2, int col2) {
      applyIfDirty();
      dc.fillWithColor(clientRect.left, clientRect.top, clientRect.getWidth(), clientRect.getHeight(), 72);
      getRect(null, rectCopy);
      dc.fillWithColor((int) rectCopy.left, (int) rectCopy.top, (int) rectCopy.getWidth(), (int) rectCopy.getHeight(), 1);
    }

    /**
     * Type 0 moves forward by amount times half a margin, type 1 back, type 4 jumps to pos, other
     * types change nothing; the result is bounded to minPos..maxPos, stored, and the chart laid
     * out and repainted.
     */
    void scrollChart(boolean vertical, int type, int pos, int amount, int minPos, int maxPos) {
      int chg = -1;
      switch (type) {
        case 0:
          if (vertical) {
            chg = viewInfo.getChartSheetVPos() + amount * (vMargin / 2);
            break;
          }
          chg = viewInfo.getChartSheetHPos() + amount * (hMargin / 2);
          break;
        case 1:
          if (vertical) {
            chg = viewInfo.getChartSheetVPos() - amount * (vMargin / 2);
            break;
          }
          chg = viewInfo.getChartSheetHPos() - amount * (hMargin / 2);
          break;
        case 4:
          chg = pos;
          break;
        default:
          break;
      }
      if (chg != -1) {
        int bounded = util.MathUtil.bound(minPos, chg, maxPos);
        if (vertical) {
          viewInfo.setChartSheetVPosDirect(bounded);
        } else {
          viewInfo.setChartSheetHPosDirect(bounded, false);
        }
        markDirty();
        ssView.invalidate(clientRect);
      }
    }

    /**
     * Scroll bars run from 0 to the page size, with the client size as the visible part.
     */
    void fillScrollbars(com.mirafen.mvc.Controls.Scrollbar hScrollbar, com.mirafen.mvc.Controls.Scrollbar vScrollbar) {
      hScrollbar.setValues(viewInfo.getChartSheetHPos(), clientRect.getWidth(), 0, bounds.width);
      vScrollbar.setValues(viewInfo.getChartSheetVPos(), clientRect.getHeight(), 0, bounds.height);
    }

    public boolean isInDrawingClient(int x, int y) {
      return clientRect.contains(x, y);
    }

    public ShapeRegion getClientAnchor(ShapeRegion cad, long x1, long y1, long asz, long b1) {
      return new ClientAnchorImpl();
    }

    public boolean isInView(ShapeRegion cad, int margin, double rotate) {
      return true;
    }

    /**
     * Shrinks bounds by the margins to report the chart itself, then grows it back, so bounds
     * keeps including the margins.
     */
    public void getRect(ShapeRegion cad, LongRect gi) {
      bounds.grow(-hMargin, -vMargin);
      gi.set(bounds);
      bounds.grow(hMargin, vMargin);
    }

    public void getClientRect(IntRect r) {
      r.copy(clientRect);
    }

    public void getDocBounds(LongRect gi) {
      gi.set(bounds);
    }

    public void getDocBounds(IntRect r) {
      r.set(bounds);
    }

    /**
     * Starts dirty, so the first applyIfDirty with a bound context lays the chart out.
     */
    ChartSheetPainter() {
      dirty = true;
    }
  }
}
