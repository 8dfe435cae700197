package com.mirafen.ss;

/**
 * The pixel sizes of one axis of a pane: row heights (stored in twips) or column widths (stored in
 * 1/256 of the default character width, or twips) of the sheet, turned into pixels at the pane's scale.
 * Hidden rows and columns measure 0.
 */
class AxisMetrics {

  final int paneIndex;

  Sheet sheet;

  RowColInfoChain info;

  boolean rows;

  boolean highResolution;

  int pixelsPerInch = 96;

  int unitWidth = 7;

  AxisMetrics(int paneIndex) {
    this.paneIndex = paneIndex;
  }

  void init(Sheet sheet, SheetViewInfo viewInfo, com.mirafen.util.ViewSettings options, int scaledPixelsX, int scaledPixelsY,
      int defaultCharWidth, boolean rows, boolean highResolution) {
    this.sheet = sheet;
    this.rows = rows;
    this.info = rows ? sheet.m_rowInfo : sheet.m_colInfo;
    this.pixelsPerInch = rows ? scaledPixelsY : scaledPixelsX;
    if (pixelsPerInch <= 0)
      pixelsPerInch = 96;
    this.unitWidth = defaultCharWidth > 0 ? defaultCharWidth : 7;
    this.highResolution = highResolution;
  }

  /** The run of row or column info that holds index i. */
  RowColInfo getInfo(int i) {
    return info == null ? null : info.getInfo(i);
  }

  boolean isHidden(int i) {
    RowColInfo ri = getInfo(i);
    return ri != null && ri.isHidden();
  }

  /** The size of index i in pixels, 0 when it is hidden. */
  int getPixels(int i) {
    return getSize(i);
  }

  /** The default size of this axis in pixels. */
  int getDefaultPixels() {
    return info == null ? 0 : toPixels(info.getDefaultSize());
  }

  /** The size of index i in pixels, 0 when it is hidden. */
  int getSize(int i) {
    if (info == null || i < 0)
      return 0;
    RowColInfo ri = info.getInfo(i);
    if (ri.isHidden())
      return 0;
    return toPixels(ri.getSize());
  }

  /** A stored size in pixels: twips for rows, 1/256 characters for columns (twips when the book keeps them so). */
  int toPixels(int size) {
    if (size <= 0)
      return 0;
    if (rows || sheet.getBook().isColWidthInTwips())
      return Math.max(1, (size * pixelsPerInch + 720) / 1440);
    return Math.max(1, (size * unitWidth + 128) / 256);
  }

  /** The size of the heading band across this axis in pixels. */
  int getHeaderSize() {
    if (info == null)
      return 0;
    return rows ? toPixels(info.getHeaderSize()) : Math.max(1, toPixels(info.getHeaderSize()));
  }
}
