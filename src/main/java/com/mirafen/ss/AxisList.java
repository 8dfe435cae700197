package com.mirafen.ss;

import com.mirafen.spreadsheet.CellAddress;

/**
 * The geometry of a sheet pane along one axis, rows or columns. Along the axis the pane holds, in
 * order, the outline band (the group buttons of the other axis), the header band, the frozen or
 * print-title spans, and the spans of the indices scrolled into view from the first index on. Each
 * laid-out index has a Span (pixels start..end, inclusive, startAux = index, endAux = outline level)
 * and an Item; sizes come from the painter's AxisMetrics, so hidden indices are left out.
 */
public class AxisList {

  /** The scroll position of the list: the first index after the frozen spans. */
  static class RCModel {

    int value;

    int count = 1;

    void scrollTo(int rc) {
      value = rc;
    }

    int getValue() {
      return value;
    }

    int getIndex() {
      return value;
    }

    int getCount() {
      return count;
    }
  }

  /** One laid-out index: its position and size in pixels. */
  public static class Item {

    public int index;

    public int pos;

    /** The last pixel of the index. */
    public int end;

    int size;

    public int getSize() {
      return size;
    }
  }

  final RCModel model;

  /** The first scrolled index, the same object as the model. */
  final RCModel origin;

  final RCModel firstCell;

  SheetPainter painter;

  boolean isRows;

  boolean highResolution;

  boolean printing;

  boolean hasFixedExtent;

  int fixedExtent;

  public int minIndex;

  int maxIndex;

  int maxRC;

  int maxExtent;

  int firstIndex;

  int lastIndex;

  /** Set with alignStart or alignEnd: the index to scroll to the start, or to the end, on the next layout. */
  int targetRC;

  boolean alignStart;

  boolean alignEnd;

  int titleFirst;

  int titleCount;

  int firstPage = -1;

  int lastPage = -1;

  int pageExtent;

  int viewStart;

  int viewEnd = -1;

  int outlineLevels;

  int outlineStart;

  int outlineEnd;

  int headerStart;

  int headerEnd;

  /** The header band again, under the names the resize drags read. */
  public int start;

  public int end;

  int headingSize;

  /** Where the header and grid begin, after the outline band. */
  int gridStart;

  int frozenCount;

  int frozenEdge;

  int fixedEnd;

  int dataEnd;

  int contentEnd;

  /** The last pixel before the cells (startPos) and the last pixel of the cells (endPos). */
  public int startPos;

  public int endPos;

  /** The last pixel of the view. */
  public int maxPos;

  int clipStart;

  int clipEnd;

  Span[] spans = new Span[0];

  int[] indices = new int[0];

  public Item[] items = new Item[0];

  public int count;

  int visibleCount;

  int lastRC;

  int lastFitIndex;

  boolean dirty = true;

  boolean scrollInvalid = true;

  int dirtyStart;

  int dirtyEnd;

  int visibleStart;

  int visibleEnd;

  private long rangeStart;

  private long rangeEnd;

  private long measuredStart;

  private long measuredEnd;

  private int rcFromPos;

  private int rcFromPosOffset;

  private int paintedFirst = -1;

  AxisList(RCModel model) {
    this.model = model;
    this.origin = model;
    this.firstCell = model;
  }

  void init(SheetPainter painter, boolean rows, boolean highResolution, int maxIndex, boolean printing) {
    this.painter = painter;
    this.isRows = rows;
    this.highResolution = highResolution;
    this.printing = printing;
    this.maxIndex = this.maxRC = this.maxExtent = this.lastIndex = maxIndex;
    model.count = maxIndex + 1;
    minIndex = 0;
    titleCount = 0;
    resetLayout();
  }

  AxisMetrics getMetrics() {
    return isRows ? painter.rowBorders : painter.colBorders;
  }

  boolean isHighResolution() {
    return highResolution;
  }

  void setMinIndex(int i) {
    minIndex = Math.max(0, i);
    dirty = true;
  }

  void setMaxIndex(int i) {
    maxIndex = maxRC = lastIndex = Math.min(i, maxExtent);
    dirty = true;
  }

  public int getMaxIndex() {
    return maxIndex;
  }

  int getMinRC() {
    return minIndex;
  }

  void setFirstIndex(int i) {
    firstIndex = Math.max(minIndex, Math.min(i, maxIndex));
    model.value = firstIndex;
    dirty = true;
  }

  void setLastIndex(int i) {
    lastIndex = Math.min(i, maxIndex);
    dirty = true;
  }

  int getLastIndex() {
    return lastIndex;
  }

  /** Scrolls so that index i is the first scrolled one, and tells the model. */
  void setStart(int i) {
    int rc = Math.max(minIndex, Math.min(i, maxIndex));
    if (rc != firstIndex)
      dirty = true;
    firstIndex = rc;
    model.scrollTo(rc);
  }

  int getStart() {
    return firstIndex;
  }

  int getFirstIndex() {
    return firstIndex;
  }

  void scrollTo(int rc) {
    setStart(rc);
  }

  /**
   * Index to, or when it is hidden the nearest shown index beyond it in the direction from from to
   * to; if there is none that way, the nearest shown one back towards from.
   */
  public int nextVisible(int from, int to) {
    int step = to >= from ? 1 : -1;
    for (int i = to; i >= minIndex && i <= maxIndex; i += step)
      if (isVisible(i))
        return i;
    for (int i = to - step; i >= minIndex && i <= maxIndex; i -= step)
      if (isVisible(i))
        return i;
    return to;
  }

  void setEnd(int i) {
    setLastIndex(i);
  }

  void setTitleRange(int first, int count) {
    titleFirst = first;
    titleCount = Math.max(0, count);
    dirty = true;
  }

  void setPageRange(int first, int last) {
    firstPage = first;
    lastPage = last;
    dirty = true;
  }

  void resetLayout() {
    dirty = true;
    scrollInvalid = true;
    count = 0;
    frozenCount = 0;
    visibleCount = 0;
  }

  /** Forgets the scrolled-out part, so measuring runs from the first index of the pane. */
  void clearHidden() {
    firstIndex = minIndex;
    model.value = minIndex;
    titleCount = 0;
    dirty = true;
  }

  boolean isDirty() {
    return dirty;
  }

  boolean needsUpdate() {
    return dirty || scrollInvalid || alignStart || alignEnd;
  }

  void update() {
    layout();
    dirty = false;
  }

  void relayout() {
    dirty = true;
    // A list not yet attached to a painter (a view that opens on a chart sheet) has nothing to lay out.
    if (painter != null)
      layout();
  }

  public boolean isVisible(int i) {
    return i >= minIndex && i <= maxIndex && getMetrics().getSize(i) > 0;
  }

  private int limit() {
    if (printing && pageExtent > 0)
      return viewStart + pageExtent - 1;
    return viewEnd;
  }

  private int crossOutlineLevels() {
    if (painter == null || painter.sheet == null)
      return 0;
    RowColInfoChain other = isRows ? painter.sheet.m_colInfo : painter.sheet.m_rowInfo;
    int levels = 0;
    for (RowColInfo ri = other.getFirstInfo(); ri != null; ri = ri.getNext())
      levels = Math.max(levels, ri.level);
    return levels == 0 ? 0 : levels + 1;
  }

  private boolean showHeader() {
    return painter != null && (isRows ? painter.isShowColHeadings() : painter.isShowRowHeadings());
  }

  /** Lays out the bands and the spans from the first index on, up to the end of the view. */
  void layout() {
    AxisMetrics m = getMetrics();
    int lim = limit();
    outlineLevels = printing ? 0 : crossOutlineLevels();
    outlineStart = viewStart;
    outlineEnd = outlineLevels > 0 ? outlineStart + outlineLevels * 13 + 4 : outlineStart;
    headerStart = start = gridStart = outlineEnd;
    int headerSize = showHeader() ? m.getHeaderSize() : 0;
    headerEnd = end = headerStart + headerSize - 1;
    headingSize = headerEnd + 1 - viewStart;
    if (alignStart) {
      alignStart = false;
      setStart(targetRC);
    } else if (alignEnd) {
      alignEnd = false;
      int titles = titleCount > 0 ? (int) sizes(titleFirst, titleFirst + titleCount) : 0;
      setStart(firstForEnd(targetRC, lim - headerEnd - titles));
    }
    count = 0;
    int pos = headerEnd + 1;
    for (int i = 0; i < titleCount && titleFirst + i < firstIndex; i++)
      pos = addSpan(titleFirst + i, pos, m);
    frozenCount = count;
    frozenEdge = fixedEnd = pos - 1;
    lastFitIndex = firstIndex;
    boolean fitted = false;
    int i = firstIndex;
    for (; i <= lastIndex && pos <= lim; i++) {
      int p = addSpan(i, pos, m);
      if (p == pos)
        continue;
      if (p - 1 <= lim) {
        lastFitIndex = i;
        fitted = true;
      }
      pos = p;
    }
    if (!fitted && count > frozenCount)
      lastFitIndex = items[frozenCount].index;
    lastRC = lastFitIndex;
    visibleCount = count - frozenCount;
    dataEnd = Math.min(pos - 1, lim);
    contentEnd = endPos = dataEnd;
    startPos = headerEnd;
    clipStart = viewStart;
    if (!printing || clipEnd <= 0)
      clipEnd = lim;
    maxPos = clipEnd;
    model.value = firstIndex;
  }

  private int addSpan(int index, int pos, AxisMetrics m) {
    int size = m.getSize(index);
    if (size <= 0)
      return pos;
    if (count == spans.length) {
      int n = Math.max(16, count * 2);
      Span[] s = new Span[n];
      System.arraycopy(spans, 0, s, 0, count);
      Item[] it = new Item[n];
      System.arraycopy(items, 0, it, 0, count);
      int[] ix = new int[n];
      System.arraycopy(indices, 0, ix, 0, count);
      for (int k = count; k < n; k++) {
        s[k] = new Span();
        it[k] = new Item();
      }
      spans = s;
      items = it;
      indices = ix;
    }
    Span span = spans[count];
    span.start = pos;
    span.end = pos + size - 1;
    span.startAux = index;
    RowColInfo ri = m.getInfo(index);
    span.endAux = ri == null ? 0 : ri.level;
    PrintInfo pi = m.sheet == null ? null : m.sheet.getPrintInfo();
    span.pageBreak = pi != null && (m.rows ? pi.getRowBreaks() : pi.getColBreaks()).isPageBreak(index + 1);
    Item item = items[count];
    item.index = index;
    item.pos = pos;
    item.size = size;
    item.end = pos + size - 1;
    indices[count] = index;
    count++;
    return pos + size;
  }

  /** The first index from which the indices up to last fill at most extent pixels. */
  private int firstForEnd(int last, int extent) {
    AxisMetrics m = getMetrics();
    int first = Math.min(last, maxIndex);
    int used = 0;
    for (int i = first; i >= minIndex; i--) {
      int size = m.getSize(i);
      if (used + size > extent && used > 0)
        break;
      used += size;
      first = i;
    }
    return first;
  }

  public int getFirstVisible() {
    return count > 0 ? spans[0].startAux : firstIndex;
  }

  public int getLastVisible() {
    return count > 0 ? spans[count - 1].startAux : firstIndex;
  }

  int getEndRC() {
    return lastFitIndex;
  }

  /** Scrolls so that index rc is shown whole; true if the list scrolled. */
  boolean ensureVisible(int rc) {
    if (rc < minIndex || rc > maxIndex)
      return false;
    for (int k = 0; k < frozenCount; k++)
      if (spans[k].startAux == rc)
        return false;
    if (rc < firstIndex) {
      setStart(rc);
      return true;
    }
    if (rc > lastFitIndex) {
      int first = firstForEnd(rc, limit() - frozenEdge);
      if (first != firstIndex) {
        setStart(first);
        return true;
      }
    }
    return false;
  }

  private int spanIndexOf(int rc) {
    for (int k = 0; k < count; k++)
      if (spans[k].startAux == rc)
        return k;
    return -1;
  }

  /** The sum of the pixel sizes of the indices from a to b - 1. */
  private long sizes(int a, int b) {
    AxisMetrics m = getMetrics();
    long sum = 0;
    int i = a;
    while (i < b) {
      RowColInfo ri = m.getInfo(i);
      int runEnd = ri == null ? i : Math.min(ri.getLastRC(), b - 1);
      if (runEnd < i)
        runEnd = i;
      sum += (long) m.getSize(i) * (runEnd - i + 1);
      i = runEnd + 1;
    }
    return sum;
  }

  /** The pixel position where index rc starts, counted from the scrolled spans. */
  private long posOf(int rc) {
    int k = spanIndexOf(rc);
    if (k >= 0)
      return spans[k].start;
    long base = frozenEdge + 1;
    return rc >= firstIndex ? base + sizes(firstIndex, rc) : base - sizes(rc, firstIndex);
  }

  /** The pixels of indices i1..i2: from the line before i1 to the line after i2, or their inside. */
  void calcRange(int i1, int i2, boolean inclusive) {
    long s = posOf(i1);
    long e = posOf(i2) + getMetrics().getSize(i2) - 1;
    rangeStart = inclusive ? s - 1 : s;
    rangeEnd = inclusive ? e : e - 1;
  }

  long getRangeStart() {
    return rangeStart;
  }

  long getRangeEnd() {
    return rangeEnd;
  }

  /** As calcRange, clipped to the data band; false if nothing of it is shown. */
  boolean calcRangeIfVisible(int i1, int i2, boolean inclusive) {
    calcRange(i1, i2, inclusive);
    long lo = headerEnd;
    if (spanIndexOf(i1) < 0 || spanIndexOf(i1) >= frozenCount)
      lo = Math.max(lo, frozenEdge);
    long s = Math.max(rangeStart, lo);
    long e = Math.min(rangeEnd, dataEnd);
    if (s > e)
      return false;
    visibleStart = (int) s;
    visibleEnd = (int) e;
    return true;
  }

  void measure(int i1, int i2, boolean inclusive) {
    calcRange(i1, i2, inclusive);
    measuredStart = rangeStart;
    measuredEnd = rangeEnd;
  }

  long getStartPos() {
    return measuredStart;
  }

  long getEndPos() {
    return measuredEnd;
  }

  /** Finds the index under pixel pos and the offset into it. */
  void calcRCFromLPos(long pos) {
    for (int k = 0; k < count; k++) {
      if (pos >= spans[k].start && pos <= spans[k].end) {
        rcFromPos = spans[k].startAux;
        rcFromPosOffset = (int) (pos - spans[k].start);
        return;
      }
    }
    AxisMetrics m = getMetrics();
    if (pos <= frozenEdge || count == frozenCount) {
      rcFromPos = firstIndex;
      rcFromPosOffset = 0;
      return;
    }
    int i = spans[count - 1].startAux + 1;
    long p = spans[count - 1].end + 1;
    while (i < maxIndex && p + m.getSize(i) <= pos) {
      p += m.getSize(i);
      i++;
    }
    rcFromPos = Math.min(i, maxIndex);
    rcFromPosOffset = (int) (pos - p);
  }

  /** As calcRCFromLPos, with the offset in parts of the cell: 0..scale for scale + 1 parts. */
  void calcRCFromLPos(long pos, short scale) {
    calcRCFromLPos(pos);
    int size = getMetrics().getSize(rcFromPos);
    rcFromPosOffset = size > 0 ? Math.min(scale, rcFromPosOffset * (scale + 1) / size) : 0;
  }

  int getRCFromLPosRC() {
    return rcFromPos;
  }

  short getRCFromLPosOffset() {
    return (short) rcFromPosOffset;
  }

  /** Puts the index under pixel pos into rc; with beyond, positions past the spans count too. */
  boolean hitTest(int pos, CellAddress rc, boolean beyond) {
    if (pos <= headerEnd)
      return false;
    int k = 0;
    for (; k < count; k++)
      if (pos >= spans[k].start && pos <= spans[k].end)
        break;
    int index;
    if (k < count)
      index = spans[k].startAux;
    else if (beyond && count > 0 && pos > spans[count - 1].end) {
      calcRCFromLPos(pos);
      index = rcFromPos;
    } else
      return false;
    if (isRows)
      rc.row = index;
    else
      rc.col = index;
    return true;
  }

  void applyOffset(int pos, CellAddress offset, boolean beyond) {
    hitTest(pos, offset, beyond);
  }

  /** Fills range with the spans whose indices lie in lo..hi, as span positions. */
  void getVisibleRange(VisibleRange range, int lo, int hi, boolean scrolledOnly) {
    int first = scrolledOnly ? frozenCount : 0;
    while (first < count && spans[first].startAux < lo)
      first++;
    int last = count - 1;
    while (last >= first && spans[last].startAux > hi)
      last--;
    range.firstIndex = first;
    range.lastIndex = last;
    range.startPos = first <= last ? spans[first].start : 0;
    range.endPos = first <= last ? spans[last].end : -1;
  }

  /**
   * Sets dirtyStart..dirtyEnd to the pixels of indices rStart..rEnd among the scrolled spans
   * (scrolled) or the frozen ones; false if none of them is laid out.
   */
  boolean invalidateRange(int rStart, int rEnd, boolean scrolled) {
    int from = scrolled ? frozenCount : 0;
    int to = scrolled ? count : frozenCount;
    int s = Integer.MAX_VALUE;
    int e = Integer.MIN_VALUE;
    for (int k = from; k < to; k++) {
      if (spans[k].startAux >= rStart && spans[k].startAux <= rEnd) {
        s = Math.min(s, spans[k].start);
        e = Math.max(e, spans[k].end + 1);
      }
    }
    if (s > e)
      return false;
    dirtyStart = s;
    dirtyEnd = e;
    return true;
  }

  /**
   * The span edge nearest to pos in the direction of slop (forward when positive) within its
   * size in pixels; pos itself when there is none.
   */
  int snapToEdge(int pos, int slop) {
    for (int k = 0; k < count; k++) {
      int edge = slop > 0 ? spans[k].start : spans[k].end;
      if (slop > 0 ? edge >= pos && edge - pos <= slop : edge <= pos && pos - edge <= -slop)
        return edge;
    }
    return pos;
  }

  /**
   * After a scroll: pixels[0] is how far the scrolled spans moved (negative up or left) and band
   * the pixels that must be painted anew. False when nothing can be moved and all is repainted.
   */
  boolean computeScroll(int[] pixels, int[] band) {
    int before = paintedFirst;
    layout();
    dirty = false;
    paintedFirst = firstIndex;
    int top = frozenEdge + 1;
    int bottom = clipEnd;
    pixels[0] = 0;
    band[0] = top;
    band[1] = bottom;
    if (scrollInvalid || before < 0) {
      scrollInvalid = false;
      return false;
    }
    long shift = before >= firstIndex ? sizes(firstIndex, before) : -sizes(before, firstIndex);
    if (shift == 0 || Math.abs(shift) >= bottom - top)
      return shift == 0;
    pixels[0] = (int) shift;
    if (shift < 0) {
      band[0] = bottom + (int) shift;
    } else {
      band[1] = top + (int) shift;
    }
    return true;
  }
}
