package com.mirafen.ss;

import common.CharSource;
import common.Filters;

import links.HyperlinkSet;
import links.LinkEntry;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.Iterators;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellGroup;
import com.mirafen.util.IndexedList;
import com.mirafen.util.InterruptException;
import com.mirafen.util.ObjectPool;
import com.mirafen.util.ShapeException;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;

public class Sheet extends IndexedList implements ChartAccess
{
  CellFormatBase[] cellFormatBases;
  TArea sheetArea;
  Sheet refSheet;
  int refRow;
  int refCol;
  private int fixupDepth;
  int sheetState;
  int sheetFlags;
  public final Book m_book;
  int sheetOption;
  int colCount2;
  int colCount;
  int logicalYDpi;
  public RowColInfo m_rowInfo;
  public RowColInfo m_colInfo;
  public CellArray.Array m_rows;
  private final SheetCell.Factory cellFactory;
  public final CondFormatInfo.Array m_conditionalFormatInfos;
  private ObjectPool pixelInfoPool;
  private ObjectPool twipsInfoPool;
  private com.mirafen.util.Array hyperlinks;
  private com.mirafen.util.Array auxiliaryItems;
  private com.mirafen.util.Array secondaryItems;
  private ObjectPool positionPool;
  private boolean stateFlag;
  private final SheetViewInfoCollection viewInfos;
  CellFormatBase topLeftHeaderFormat;
  CellFormatBase rowHeaderFormat;
  CellFormatBase colHeaderFormat;
  CellFormat hyperlinkFormat;
  public final com.mirafen.util.Array m_shapes;
  public final AnchorCollection m_anchors;
  boolean suppressInvalidate;

  void readText(final RangeRef range, CharSource source,
                boolean skipFormat, boolean skipFormulas)
    throws Exception
  {
    int numberOfTabs = 0;
    int numberOfCommas = 0;
    char delimiter = '\t';
    char c;
    source.restart();
    c = source.getNextChar();
    while (c != '\0')
    {
      while (c != '\r' && c != '\n')
      {
        if (c == '\t')
          numberOfTabs++;
        if (c == ',')
          numberOfCommas++;
        if ((c = source.getNextChar()) == '\0')
          break;
      }

      if (c == '\r' || c == '\n')
      {
        char lastC = c;
        c = source.getNextChar();
        // CR followed by LF counts as one line break. A lone CR or LF also ends a line, and '\0'
        // ends the text.
        if (lastC == '\r' && c == '\n')
          c = source.getNextChar();
      }
      else
      {
        break;
      }
    }
    // Comma-separated text is assumed only when there are fewer than 2 tabs in the whole text and
    // at least 2 commas. "a,b,c" gives commas, while "a,b" still uses tabs.
    if (numberOfTabs < 2 && numberOfCommas > 1)
      delimiter = ',';
    pasteText(range, source, skipFormat, skipFormulas, delimiter);
  }

  void pasteText(final RangeRef range, CharSource source,
                 boolean skipFormat, boolean skipFormulas, char delimiter)
    throws Exception
  {
    // The range passed in is changed below to the size of the text, so the caller's selection is
    // kept here. If a single value is pasted into a larger selection, it is copied across that
    // selection at the end.
    final RangeRef theoreticalRange = new RangeRef(range);
    int numberOfRows = 0;
    int maxColumns = 1;
    int numberOfColumns = 1;
    int quoteCount = 0;
    char c;

    source.restart();
    c = source.getNextChar();

    while (c != '\0')
    {
      numberOfRows++;

      numberOfColumns = 1;
      quoteCount = 0;
      do
      {
        // This first pass only sizes the range: a delimiter inside quotes does not start a new
        // column.
        if (c == '"')
          quoteCount = (quoteCount == 0) ? 1 : 0;
        if (c == '\r' || c == '\n')
          break;

        if (c == delimiter && (quoteCount == 0))
          numberOfColumns++;
      }
      while ((c = source.getNextChar()) != '\0');

      if (numberOfColumns > maxColumns)
        maxColumns = numberOfColumns;

      if (c== '\r' || c == '\n')
      {
        char lastC = c;
        c = source.getNextChar();
        if (lastC == '\r' && c == '\n')
          c = source.getNextChar();
      }
      else
      {
        break;
      }
    }

    // The target range now matches the text. For 3 lines whose widest line has 4 fields, pasted at
    // row 5, column 2, this gives rows 5 to 7 and columns 2 to 5. With no text, row2 ends up one
    // less than row1 and the method returns.
    range.setRow2(range.getRow1() + numberOfRows - 1);
    range.setCol2(range.getCol1() + maxColumns - 1);

    if (numberOfRows == 0)
      return;

    // These are the largest zero-based row and column the sheet accepts.
    if (range.getRow2() > 1048575 || range.getCol2() > 16383)
      throwSXException((short) 28);

    char []  rgchBuf = new char[32768];

    short[] nLastExtractedFormat = new short[1];

    // The whole target area is cleared first, so empty fields and short lines leave empty cells.
    clear(range.getRow1(), range.getCol1(), range.getRow2(),
      range.getCol2(), false, (short) 7,
      skipFormulas ? (short) 7 : (short) 6, skipFormat);

    boolean success = false;
    StringParser parser = getGroup().getStringParser();

    Book book = m_book;
    int theirChange = book.m_relatedBooks.getNewChangeCount();

    try
    {
      source.restart();
      ensureRowCapacity(range.getRow2());
      int row = range.getRow1();

      c = source.getNextChar();
      while (c != '\0')
      {
        CellArray row2 = initRow(row);

        int col = range.getCol1();

        while (c != '\0' && c != '\r' && c != '\n')
        {
          int stringLength = 0;
          boolean inQuotes = false;
          boolean fQuotesWereSeen = false;

          quoteCount = 0;
          do
          {
            // Each quote flips inQuotes, and quoteCount counts quotes in a row. For the field
            // "a""b" the opening quote and the first quote of the pair are dropped while the
            // second is kept, giving a"b. A delimiter, CR or LF met inside quotes is copied into
            // the field.
            boolean isQuote = c == '"';
            if (isQuote)
              quoteCount++;
            else
              quoteCount = 0;
            if (isQuote)
            {
              inQuotes = !inQuotes;
            }
            if (c == '\r' || c == '\n' || c == delimiter)
            {
              if (!inQuotes)
                break;
            }
            // A field holds at most 32767 characters, one less than the buffer, so any further
            // character raises error 25.
            if (stringLength == 32767)
            {
              throwSXException((short) 25);
            }

            // quotes that only delimit or escape are not copied
            if ((inQuotes && quoteCount == 1) || (!inQuotes && isQuote))
            {
            }
            else
            {
              rgchBuf[stringLength++] = c;
            }

          }
          while ((c = source.getNextChar()) != '\0');
	
          if (stringLength != 0)
          {
            SheetCell cell;

            boolean isValidInt = isZeroPaddedNumber(rgchBuf, stringLength);

            parser.init(rgchBuf, 0, stringLength);
            // -1 means no format was found while parsing.
            nLastExtractedFormat[0] = -1;
            if (skipFormulas)
            {
              row2.ensureSize(range.getCol2());
              cell = new SheetCell(this, getFormatAt(row, col));
              cell.setLastChangeCount(theirChange);
              // The text stays a string when it is zero-padded, when the cell's value format is of
              // type 8, or when it does not parse as a number. A number format found while parsing
              // is only reported when formats are not skipped.
              if (isValidInt ||
                  cell.m_format.m_valueFormat.getType() == 8 ||
                  !cell.stringToNumber(book.group, parser,
                                       skipFormat ? null : nLastExtractedFormat))
              {
                cell.setValue(parser);
              }
              row2.setCell(col, cell);
            }
            else
            {
              cell = newCell(row, col,
                             false, true, false);
              if (isValidInt ||
                  cell.m_format.m_valueFormat.getType() == 8 ||
                  !cell.stringToNumber(book.group, parser,
                                       skipFormat ? null : nLastExtractedFormat))
              {
                cell.setValue(parser);
              }
            }
            // The parsed format is applied only when it differs from the one the cell already has.
            if (!skipFormat && nLastExtractedFormat[0] >= 0)
            {
              ValueFormat fmt = book.getValueFormat(nLastExtractedFormat[0]);
              if (fmt != cell.m_format.m_valueFormat)
                setValFormat(new TArea(row, col), fmt);
            }

          }
          if (c == delimiter)
          {
            col++;
            c = source.getNextChar();

          }
        }

        m_rows.shrink(row);

        if (c == '\r' || c == '\n')
        {
          char lastC = c;
          c = source.getNextChar();
          if (lastC == '\r' && c == '\n')
            c = source.getNextChar();
          row++;

        }
        else
        {
          break;
        }
      }
      success = true;

      if (range.isSingleCell() && !theoreticalRange.isSingleCell())
        copyRange(theoreticalRange.getRow1(), theoreticalRange.getCol1(),
                  theoreticalRange.getRow2(), theoreticalRange.getCol2(),
                  this, range.getRow1(), range.getCol1(), range.getRow2(),
                  range.getCol2(), true, (short) 7,
                  false, true);
    }

    finally
    {
      book.group.release(parser);
      if (!success)
        book.compactAndShrink();
    }

    super.shrink();
  }

  // True for text such as "0123" that has a leading zero and should stay text.
  private boolean isZeroPaddedNumber(char[] buf, int bufCount)
  {
    boolean isValidInt = false;

    if (bufCount > 1)
    {
      isValidInt = buf[0] == '0';
    }

    if (bufCount > 2)
    {
      if (buf[1] == '.' || buf[1] == ',')
        isValidInt = false;
    }
    for (int i = 2; i < bufCount; i++)
    {
      if (buf[i] < '0' || buf[i] > '9')
        isValidInt = false;
    }
    return isValidInt;
  }

  public final CellGroup getGroup()
  {
    return m_book.getGroup();
  }

  /**
   * Compacts the rows to conserve memory.
   *
   * @param startRow the start row
   * @param endRow the end row
   */
  void shrinkRows(int startRow, int endRow)
  {
    int row = getRow2();
    if (endRow > row)
      endRow = row;
    row = startRow;
    while (row <= endRow)
    {
      m_rows.shrink(row);
      row++;
    }
    super.shrink();
  }

  /**
   * Merge sort ordered by compare().
   */
  private void mergeSort(int[] src, int[] dest, int low, int high)
  {
    int length = high - low;

    // Runs shorter than 7 are insertion-sorted in dest.
    if (length < 7) {
      for (int i=low; i<high; i++)
        for (int j=i; j>low && compare(dest[j-1], dest[j])>0; j--)
        {
          int nTemp = dest[j]; dest[j] = dest[j-1]; dest[j-1] = nTemp;
        }

      return;
    }

    int middle = (low + high)/2;
    mergeSort(dest, src, low, middle);
    mergeSort(dest, src, middle, high);

    // When the two sorted halves are already in order, they are copied straight across.
    if (compare(src[middle-1], src[middle]) <= 0)
    {
      System.arraycopy(src, low, dest, low, length);
      return;
    }

    for(int i = low, p = low, q = middle; i<high; i++)
    {
      // Taking from the left half on ties keeps equal keys in their first order.
      if (q>=high || (p<middle && compare(src[p], src[q])<=0))
        dest[i] = src[p++];
      else
        dest[i] = src[q++];
    }
  }

  void invalidateRecalc()
  {
    // While suppressInvalidate is set, the book is not invalidated. flushPending ignores this
    // flag.
    if (!suppressInvalidate)
      m_book.invalidateRecalc();
  }

  void refreshLayout()
  {
    if (!suppressInvalidate)
      m_book.invalidateLayout();
  }

  void flushPending()
  {
    m_book.invalidate(32768);
  }

  void invalidateSupBooks()
  {
    if (!suppressInvalidate)
      m_book.invalidateSupBooks();
  }

  void setRefCell(String s) throws CellException
  {
    EvalResult result = m_book.getCalcEngine().evaluate(s, this, 0,0,
       false, m_book.getGroup().getBasicLocaleInfo());
    // Accepts one cell, or an area exactly one row by one column, on a known sheet.
    if ((!result.isCell() && (!result.isArea() ||
         result.getRowCount() != 1 || result.getColCount() != 1)) ||
        result.getSheet() == null)
      throwBadArgument();
    else
    {
      refSheet = result.getSheet();
      refRow = result.getRow1();
      refCol = result.getCol1();
    }
  }

  void clearRefCell()
  {
    refSheet = null;
  }

  public CellFormatBase getTopLeftHeaderFormat()
  {
    return topLeftHeaderFormat;
  }

  public CellFormatBase getRowHeaderFormat()
  {
    return rowHeaderFormat;
  }

  public CellFormatBase getColHeaderFormat()
  {
    return colHeaderFormat;
  }

  public TArea getMergedCell(int row, int col)
  {
    return (TArea)m_anchors.findItem(row, col, CellAnchor.eMergedCell);
  }

  public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean refreshRows)
  {
    // Every cell in the block is created if missing and gets an interned format before the merge
    // anchor is added.
    for (int row = row1; row <= row2; row++)
    {
      for (int col = col1; col <= col2; col++)
      {
        SheetCell cell = getCell(row, col);
        if (cell == null)
          cell = newCell(row, col, false, true,
                               false);
        cell.m_format = m_book.m_formats.intern(cell.m_format, true);
      }
    }
    MergedCellShape mcs = new MergedCellShape(this, row1, col1, row2, col2);
    mcs.insertAnchor(this, false);
    if (refreshRows)
      updateRows(row1, col1, row2, col2,
          false, false);
  }

  public boolean hasMergedCells()
  {
    return hasMergedCells(0, 0, 1048575, 16383);
  }

  public boolean hasMergedCells(int row1, int col1, int row2, int col2)
  {
    return (m_anchors.findItem(row1, col1, row2, col2, CellAnchor.eMergedCell) != null);
  }

  public Iterators.Iterator getMergedCellsIterator()
  {
    return m_anchors.getIterator(CellAnchor.eMergedCell);
  }

  public Iterators.Iterator getMergedCellsIterator(int row1, int col1, int row2, int col2)
  {
    return m_anchors.getIterator(CellAnchor.eMergedCell, row1, col1, row2, col2);
  }

  public void addConditionalFormatInfo(CondFormatInfo cfi)
  {
    m_conditionalFormatInfos.add(cfi);
  }

  public CondFormatInfo getConditionalFormatInfo(int index)
  {
    return m_conditionalFormatInfos.get(index);
  }

  public CondFormatInfo getConditionalFormatInfo(TAreaConst tArea)
  {
    // Returns the first info that covers the area, or null.
    int count = getConditionalFormatInfoCount();
    for(int index = 0; index < count; index++)
    {
      CondFormatInfo info = getConditionalFormatInfo(index);
      if (info.covers(tArea))
        return info;
    }
    return null;
  }

  public int getConditionalFormatInfoCount()
  {
    return m_conditionalFormatInfos.getSize();
  }

  void updateConditionalRows(CondFormatInfo cfi, boolean eraseAll)
  {
    int outsideCounter = cfi.getAreaCount();
    // Areas are visited from last to first, and only their rows are updated.
    while (outsideCounter-- > 0)
    {
      TAreaConst tArea = cfi.getAreaConst(outsideCounter);
      updateRows(tArea.getRow1(), tArea.getRow2(), false, false, eraseAll);
    }
  }

  public LinkEntry addHyperlink(int row1, int col1, int row2, int col2, String linkString,
      int type, String toolTipString, boolean formatCells, boolean mayOverlap) throws CellException
  {
    Helpers.checkRowsAndCols(row1, col1, row2, col2);
    // Types from -1 to 5 are accepted, and types 3 and 4 must name a file. Both checks run before
    // anything is changed.
    if (type < -1 || type > 5)
      throw new IllegalArgumentException();
    if ((type == 3  || type == 4)
        && LinkEntry.getFileName(linkString) == null)
      throw new FormulaParseException(FormulaParseException.eGeneric);

    LinkEntry le = new LinkEntry(this, row1, col1, row2, col2, type,
            linkString, toolTipString);
    insertHyperlink(le, mayOverlap);

    if (formatCells)
    {
       applyHyperlinkFormat(row1, col1, row2, col2);
    }
    return le;
  }

  public LinkEntry addHyperlink(int row1, int col1, int row2, int col2, String linkString,
      int type, String toolTipString) throws CellException
  {
    return addHyperlink(row1, col1, row2, col2, linkString, type, toolTipString, true, false);
  }

  public int getHyperlinkCount()
  {
    return hyperlinks.getSize();
  }

  public LinkEntry getHyperlink(int index)
  {
    return (LinkEntry)hyperlinks.getObject(index);
  }

  public Hyperlink[] getHyperlinks()
  {
    // Returns null, not an empty array, when there are no links.
    Hyperlink[] rtn = null;
    int count = getHyperlinkCount();
    if (count > 0)
    {
      rtn = new Hyperlink[count];
      for (int i = 0; i < count; i++)
      {
        rtn[i] = getHyperlink(i).getAPI();
      }
    }
    return rtn;
  }

  public HyperlinkSet getHyperlinks(int row1, int col1, int row2, int col2)
  {
    return HyperlinkSet.getHyperlinks(this, row1, col1, row2, col2);
  }

  public HyperlinkSet getHyperlinks(TAreaConst area)
  {
    return getHyperlinks(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
  }

  private void removeHyperlinksIn(final boolean reAdd,
      final int row1, final int col1, final int row2, final int col2)
  {
    java.util.Iterator it = Filters.select(hyperlinks.iterator(), new Filters.Selector()
          {
            public boolean select(Object obj)
            {
              return ((LinkEntry)obj).getBounds().intersects(row1, col1, row2, col2);
            }
          });

    TArea cutRegion = new TArea(row1, col1, row2, col2);
    while (it.hasNext())
    {
      LinkEntry link = (LinkEntry)it.next();
      removeHyperlink(link);
      // Parts of the link outside the cut area are added back with the same target and tooltip.
      // Failures are ignored.
      if (reAdd)
      {
        Region region = new Region(link.getBounds());
        region.subtract(cutRegion);
        int count = region.getAreaCount();
        for (int i = 0; i < count; i++)
        {
          TArea tArea = region.getArea(i);
          try
          {
            addHyperlink(tArea.getRow1(), tArea.getCol1(), tArea.getRow2(),
                              tArea.getCol2(),
                              link.getLinkString(), link.getType(),
                              link.getToolTipString());
          }
          catch (CellException e) { /* ignored */ }
        }
      }
      else
      {
        CellAnchor anchor = link.getAnchor();
        if (anchor != null)
        {
          anchor.deleteAnchor(this, false);
        }
      }
    }
  }

  public void removeHyperlinks(int row1, int col1, int row2, int col2)
  {
    removeHyperlinksIn(false, row1, col1, row2, col2);
  }

  public void removeHyperlinks(boolean preserveUncovered, TAreaConst area)
  {
    removeHyperlinksIn(preserveUncovered, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
  }

  public void removeHyperlink(LinkEntry link)
  {
    if (hyperlinks.find(link) >= 0)
    {
      hyperlinks.remove(link);
      CellAnchor anchor = link.getAnchor();
      if (anchor != null)
        anchor.deleteAnchor(this, false);
    }
  }

  private void insertHyperlink(final LinkEntry link,
      boolean mayOverlap)
  {
    LinkEntry ret = link;
    // The new link is joined with existing links equal to it. If coalescing merges areas, links
    // that are not kept as they are get removed, and the merged areas are added again as new
    // links.
    if (mayOverlap)
    {
      java.util.Iterator it = Filters.select(hyperlinks.iterator(), new Filters.Selector()
          {
            public boolean select(Object obj)
            {
              return link.equals((LinkEntry)obj);
            }
          });
      Region linkRegion = new Region(link.getBounds());
      while(it.hasNext())
      {
        LinkEntry clash = (LinkEntry)it.next();
        linkRegion.add(clash.getBounds());
      }

      int countBefore = linkRegion.getAreaCount();
      Region clone = (Region) linkRegion.clone(new CopyInfo());
      clone.coalesce();
      int countAfter = clone.getAreaCount();
      if (countBefore != countAfter)
      {
        ret = null;
        for (int i = 0; i < countBefore; i++)
        {
          TArea area = linkRegion.getArea(i);
          if (clone.hasEqualArea(area))
          {
            clone.subtract(area, true);
          }
          else
          {
            removeHyperlinks(false, area);
          }
        }
        countAfter = clone.getAreaCount();
        for (int i = 0; i < countAfter; i++)
        {
          TArea area = clone.getArea(i);
          try
          {
            addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(),
                              area.getCol2(),
                              link.getLinkString(), link.getType(),
                              link.getToolTipString());
          }
          catch (CellException e) { /* ignored */ }
        }
      }
    }
    if (ret != null)
    {
      // A link added directly replaces every link that overlaps its bounds.
      removeHyperlinks(false, ret.getBounds());
      hyperlinks.add(ret);
    }
  }

  public void addHyperlink(LinkEntry link)
  {
    insertHyperlink(link, false);
  }

  private void applyHyperlinkFormat(int row1, int col1, int row2, int col2)
    throws ShapeException, InterruptException,
    FormulaParseException, CellException
  {
    // The hyperlink format is built once, then reused for later links. It copies the default font,
    // underlined, in the nearest palette colour.
    if (hyperlinkFormat == null)
    {
      Font font = new Font(m_book.getGroup());
      font.copy(m_book.getDefaultFont());
      Palette p = m_book.getPalette();
      font.setColor(new ColorRef(p.getNearestPaletteIndex(p.getRGB(64), 8)));
      font.m_bUnderline = true;
      hyperlinkFormat = new CellFormat(m_book);
      hyperlinkFormat.setAllUsed(false);
      hyperlinkFormat.setFont(font);
    }
    hyperlinkFormat.setCellFormats(this, row1, col1, row2, col2);
  }

  public void setSizingInfo(int dpix, int dpiy, int ydpi)
  {
    colCount2 = dpix;
    colCount = dpiy;
    logicalYDpi = ydpi;
  }

  void prepareChange(boolean x2, boolean y, int startRow, int endRow)
    throws InterruptException
  {
    // Calls nest: only the outermost prepareChange prepares anchors, and each call must be paired
    // with a beginChange.
    if (fixupDepth == 0)
    {
      Iterators.Iterator iterator = m_anchors.getIterator(null, startRow, endRow,
        1048576, 16384);
      while(iterator.next())
      {
        CellAnchor anchor = (CellAnchor) iterator.get();
        if (!anchor.floatsOverCells())
          continue;
        if ((x2 && !anchor.sizesWithCells(false)) ||
            (y && !anchor.sizesWithCells(true)))
        {
          anchor.prepareForFixup(x2, y, startRow, endRow);
        }
      }

      iterator.release();
    }
    fixupDepth++;
  }

  void beginChange(boolean x2, boolean y, int startRow, int endRow)
  {
    // Only the outermost beginChange moves anchors. An anchor is moved only when it floats over
    // cells and does not size with cells in a direction being changed.
    if (fixupDepth == 1)
    {
      Iterators.VolatileIterator iterator = m_anchors.getVolatileIterator(null, endRow,
        startRow, 16383L, 1048575L);
      CellAnchor nextKid = null;
      while(iterator.next())
      {
        CellAnchor anchor = (CellAnchor) iterator.get();
        if (!anchor.floatsOverCells())
          continue;
        if ((x2 && !anchor.sizesWithCells(false)) ||
            (y && !anchor.sizesWithCells(true)))
        {
          // The anchor is taken out before fixup and put back after, so the collection holds it
          // under its new position.
          m_anchors.delete(anchor);
          anchor.fixup(x2, y, startRow, endRow);
          m_anchors.insert(anchor);
        }
      }
    }
    fixupDepth--;
  }

  public long convertColWidth(long nColVal, boolean toTU)
  {
    // Uses the factors set by setSizingInfo and adds 0.5 to round. With colCount2 = 2048 and
    // colCount = 1440, toTU multiplies by 8.
    if( toTU )
       return (long)(colCount2/256.0/(colCount/1440.0)*nColVal+0.5);
    else
       return (long)(colCount/1440.0/(colCount2/256.0)*nColVal + 0.5);
  }

  public void pixelsToRange(CellRange range, long x1, long y1, long x2, long y2)
  {
    m_rowInfo.calcRCFromLPosPixels(y1);
    range.setRow1(m_rowInfo.index);
    // Offsets within the row or column are stored as shorts.
    range.m_nR1 = (short)m_rowInfo.offset;
    m_rowInfo.calcRCFromLPosPixels(y2);
    range.setRow2(m_rowInfo.index);
    range.m_nR2 = (short)m_rowInfo.offset;
    m_colInfo.calcRCFromLPosPixels(x1);
    range.setCol1(m_colInfo.index);
    range.m_nC1 = (short)m_colInfo.offset;
    m_colInfo.calcRCFromLPosPixels(x2);
    range.setCol2(m_colInfo.index);
    range.m_nC2 = (short)m_colInfo.offset;
  }

  public void emusToRange(CellRange range, long x1, long y1, long x2, long y2)
  {
    // Dividing by 635 turns EMUs into twips, rounding half up: 12700 EMUs give 20 twips.
    long nEMUs = x1;
    x1 = (long)(nEMUs/635.0 + 0.5);
    nEMUs = x2;
    x2 = (long)(nEMUs/635.0 + 0.5);
    nEMUs = y1;
    y1 = (long)(nEMUs/635.0 + 0.5);
    nEMUs = y2;
    y2 = (long)(nEMUs/635.0 + 0.5);

    m_rowInfo.calcRCFromLPosTwips(y1);
    range.setRow1(m_rowInfo.index);
    range.m_nR1 = (short)m_rowInfo.offset;
    m_rowInfo.calcRCFromLPosTwips(y2);
    range.setRow2(m_rowInfo.index);
    range.m_nR2 = (short)m_rowInfo.offset;
    m_colInfo.calcRCFromLPosTwips(x1);
    range.setCol1(m_colInfo.index);
    range.m_nC1 = (short)m_colInfo.offset;
    m_colInfo.calcRCFromLPosTwips(x2);
    range.setCol2(m_colInfo.index);
    range.m_nC2 = (short)m_colInfo.offset;
  }

  public ShapeImpl getShape(int index)
  {
    return (ShapeImpl)m_shapes.getObject(index);
  }
}
