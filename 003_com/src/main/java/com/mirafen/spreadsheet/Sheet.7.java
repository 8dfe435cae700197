package com.mirafen.spreadsheet;
import support.CharReader;
import support.Iterators;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.IndexedColor;
import com.mirafen.paint.Palette;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.LockableGroup;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;

public class Sheet extends CopyableObject implements RangeSource {
   CellFormat2[] cellFormats;
   short[] tempShort = new short[1];
   Sheet refSheet;
   int refRow;
   int refCol;
   private int updateCount;
   int state;
   int flags;
   public final Book m_book;
   int options;
   int charWidth = 7;
   int dpiX = 96;
   int dpiY = 96;
   private final DrawingClientImpl drawingClient = new DrawingClientImpl(null);
   private int optionMask = 255;
   String codeName;
   public Row.Array m_rows = new Row.Array();
   private final Cell.Factory cellFactory = new Cell.Factory();
   public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();
   private com.mirafen.util.ObjectTable primaryTable;
   private com.mirafen.util.Array hyperlinks;
   private com.mirafen.util.Array auxItems;
   private com.mirafen.util.Array extraItems;
   private com.mirafen.util.ObjectTable secondaryTable;
   CellFormat2 blankFormat;
   CellFormat2 blankRowFormat;
   CellFormat2 blankColFormat;
   CellFormat hyperlinkFormat;
   public final AnchorIndex m_anchors;
   boolean suppressInvalidation;

   void importText(RangeRef ref, CharReader reader, boolean noFormat, boolean reuseCells) throws Exception {
      // Tabs delimit fields unless the text holds more commas than tabs
      char delim = '\t';
      // Despite its name, this is tabs minus commas over the whole text, counting those inside
      // quotes too. A tie keeps tab as the delimiter.
      int quoteCount = 0;

      reader.restart();
      char c = reader.getNextChar();
      while (c != '\0') {
         while (c != '\r' && c != '\n') {
            if (c == '\t') {
               ++quoteCount;
            }

            if (c == ',') {
               --quoteCount;
            }

            if ((c = reader.getNextChar()) == '\0') {
               break;
            }
         }

         if (c != '\r' && c != '\n') {
            break;
         }

         // A CR followed by LF counts as one break. A lone CR or LF also ends a line.
         char c0 = c;
         c = reader.getNextChar();
         if (c0 == '\r' && c == '\n') {
            c = reader.getNextChar();
         }
      }

      if (quoteCount < 0) {
         delim = ',';
      }

      // Count the lines and the widest line to size the target range
      reader.restart();
      int rowCount = 0;
      int colCount = 1;
      c = reader.getNextChar();
      while (c != '\0') {
         ++rowCount;
         int cols = 1;
         boolean inQuotes = false;

         do {
            if (c == '"') {
               inQuotes = !inQuotes;
            }

            // A line break ends the line even inside quotes, so a quoted field cannot span lines.
            if (c == '\r' || c == '\n') {
               break;
            }

            if (c == delim && !inQuotes) {
               ++cols;
            }
         } while ((c = reader.getNextChar()) != '\0');

         if (cols > colCount) {
            colCount = cols;
         }

         if (c != '\r' && c != '\n') {
            break;
         }

         char c0 = c;
         c = reader.getNextChar();
         if (c0 == '\r' && c == '\n') {
            c = reader.getNextChar();
         }
      }

      // Empty input leaves row2 one below row1, an empty range, before returning. Three lines
      // whose widest has four fields set rows row1..row1+2 and cols col1..col1+3.
      ref.setRow2(ref.getRow1() + rowCount - 1);
      ref.setCol2(ref.getCol1() + colCount - 1);
      if (rowCount == 0) {
         return;
      }

      // These are the same last row and column that hasMergedCells treats as the whole sheet.
      if (ref.getRow2() > 1073741823 || ref.getCol2() > 32767) {
         throwSXException((short) 28);
      }

      // Field length is checked before each write, so a field holds at most 32767 characters.
      char[] buffer = new char[32768];
      short[] formatIndex = new short[1];
      this.clear(ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2(), false, (short)7, reuseCells ? (short)7 : (short)6, noFormat);
      boolean done = false;
      StringParser parser = this.getGroup().getStringParser();
      Book book = this.m_book;
      int changeCount = book.m_relatedBooks.getNewChangeCount();

      // The parser is always released. If an exception escapes, done stays false and the book's
      // changes are aborted.
      try {
         reader.restart();
         this.growRows(ref.getRow2());
         int row = ref.getRow1();
         c = reader.getNextChar();

         while (c != '\0') {
            Row rowCells = this.initRow(row);
            int col = ref.getCol1();

            while (c != '\0' && c != '\r' && c != '\n') {
               int len = 0;
               boolean inQuotes = false;
               int quoteRun = 0;

               while (true) {
                  boolean isQuote = c == '"';
                  if (isQuote) {
                     inQuotes = !inQuotes;
                  }

                  if (isQuote) {
                     ++quoteRun;
                  } else {
                     quoteRun = 0;
                  }

                  if (c == '\r' || c == '\n' || c == delim && !inQuotes) {
                     break;
                  }

                  if (len == 32767) {
                     this.throwSXException((short) 25);
                  }

                  // Quotes that open, close or escape a quoted field are not copied
                  if ((!inQuotes || quoteRun != 1) && (inQuotes || !isQuote)) {
                     buffer[len++] = c;
                  }

                  if ((c = reader.getNextChar()) == '\0') {
                     break;
                  }
               }

               // An empty field creates no cell, but the column still advances past its delimiter.
               if (len != 0) {
                  // A field whose first non-space character is '0', such as " 012", is stored as
                  // text.
                  boolean keepAsText = this.hasLeadingZero(buffer, len);
                  parser.init(buffer, 0, len);
                  formatIndex[0] = -1;
                  Cell cell;
                  if (reuseCells) {
                     rowCells.growCells(ref.getCol2());
                     cell = new Cell(this, this.getCellFormat2(row, col));
                     cell.setLastChangeCount(changeCount);
                     // A null format index stops the parsed number from carrying a format back
                     // when noFormat is set.
                     if (keepAsText || cell.m_format.m_valueFormat.getType() == 8 || !cell.stringToNumber(book.parserPool, parser, noFormat ? null : formatIndex)) {
                        cell.setValue(parser);
                     }

                     rowCells.setCell(col, cell);
                  } else {
                     cell = this.newCell(row, col, false, true, false);
                     if (keepAsText || cell.m_format.m_valueFormat.getType() == 8 || !cell.stringToNumber(book.parserPool, parser, noFormat ? null : formatIndex)) {
                        cell.setValue(parser);
                     }
                  }

                  // The detected format is applied only when it differs from the cell's current
                  // one.
                  if (!noFormat && formatIndex[0] >= 0) {
                     ValueFormat valueFormat = book.getValueFormat(formatIndex[0]);
                     if (valueFormat != cell.m_format.m_valueFormat) {
                        this.setValFormat(new TArea(row, col), valueFormat);
                     }
                  }
               }

               // After a field, c is the delimiter, a line break or the end marker. Only the
               // delimiter moves to the next column.
               if (c == delim) {
                  ++col;
                  c = reader.getNextChar();
               }
            }

            this.m_rows.shrink(row);
            if (c != '\r' && c != '\n') {
               break;
            }

            char c0 = c;
            c = reader.getNextChar();
            if (c0 == '\r' && c == '\n') {
               c = reader.getNextChar();
            }

            ++row;
         }

         done = true;
      } finally {
         book.parserPool.release(parser);
         if (!done) {
            book.abortChanges();
         }

      }

      super.shrink();
   }

   /**
    * Returns false for an empty or all-space field.
    */
   private boolean hasLeadingZero(char[] c, int len) {
      boolean ret = false;

      for(int i = 0; i < len; ++i) {
         if (c[i] == '0') {
            ret = true;
            break;
         }

         if (c[i] != ' ') {
            break;
         }
      }

      return ret;
   }

   public final LockableGroup getGroup() {
      return this.m_book.getGroup();
   }

   void shrinkRows(int rowStart, int rowEnd) {
      // rowEnd is clamped to the last row. If rowStart is past rowEnd, only super.shrink runs.
      if (rowEnd > this.getRow2()) {
         rowEnd = this.getRow2();
      }

      while(rowStart <= rowEnd) {
         this.m_rows.shrink(rowStart++);
      }

      super.shrink();
   }

   // Merge sort of src[low, high) into dest, insertion sort for short runs
   private void mergeSort(int[] src, int[] dest, int low, int high) {
      // On entry src and dest must hold the same values over [low, high). Each half is sorted into
      // src using dest as its input, then merged back into dest, so the two arrays swap roles at
      // every level.
      int length = high - low;
      if (length < 7) {
         for(int i = low; i < high; ++i) {
            for(int j = i; j > low && this.compare(dest[j - 1], dest[j]) > 0; --j) {
               int tmp = dest[j];
               dest[j] = dest[j - 1];
               dest[j - 1] = tmp;
            }
         }
      } else {
         int mid = (low + high) / 2;
         this.mergeSort(dest, src, low, mid);
         this.mergeSort(dest, src, mid, high);
         // If the two halves are already in order, a single copy replaces the merge.
         if (this.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, low, length);
            return;
         }

         int p = low;
         int q = mid;

         for(int i = low; i < high; ++i) {
            // Taking the left run on ties keeps equal keys in their original order.
            if (q >= high || p < mid && this.compare(src[p], src[q]) <= 0) {
               dest[i] = src[p++];
            } else {
               dest[i] = src[q++];
            }
         }
      }

   }

   void invalidateRecalc() {
      if (!this.suppressInvalidation) {
         this.m_book.invalidateRecalc();
      }

   }

   void invalidateCalcChain() {
      if (!this.suppressInvalidation) {
         this.m_book.invalidateCalcChain();
      }

   }

   /**
    * Unlike the other invalidate methods, this runs even when suppressInvalidation is set.
    */
   void invalidateCharts() {
      this.m_book.invalidate(32768);
   }

   void invalidateSupBooks() {
      if (!this.suppressInvalidation) {
         this.m_book.invalidateSupBooks();
      }

   }

   /**
    * Accepts only a single cell, or a 1x1 area, that resolves to a sheet. The text is evaluated
    * relative to row 0, column 0.
    */
   void setRefCell(String attributes) throws CellException {
      RangeValue value = this.m_book.getCalcEngine().evaluate(attributes, this, 0, 0, false, this.m_book.getGroup().getBasicLocaleInfo());
      if ((value.isCell() || value.isArea() && value.getRowCount() == 1 && value.getColCount() == 1) && value.getSheet() != null) {
         this.refSheet = value.getSheet();
         this.refRow = value.getRow1();
         this.refCol = value.getCol1();
      } else {
         this.throwBadArgument();
      }

   }

   /**
    * refRow and refCol keep their old values, so refSheet alone tells whether a reference is set.
    */
   void clearRefCell() {
      this.refSheet = null;
   }

   public CellFormat2 getTopLeftHeaderFormat() {
      return this.blankFormat;
   }

   public CellFormat2 getRowHeaderFormat() {
      return this.blankRowFormat;
   }

   public CellFormat2 getColHeaderFormat() {
      return this.blankColFormat;
   }

   public TArea getMergedCell(int row, int col) {
      return (TArea)this.m_anchors.findItem(row, col, CellAnchor.eMergedCell);
   }

   /**
    * Every cell in the range is created if it is missing, so a large range allocates all its
    * cells. Rows are updated only when clear is set.
    */
   public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean clear) {
      Cell cell;
      for(int row = row1; row <= row2; ++row) {
         for(int col = col1; col <= col2; ++col) {
            cell = this.getCell(row, col);
            if (cell == null) {
               cell = this.newCell(row, col, false, true, false);
            }

            cell.m_format = this.m_book.m_formats.getFormat(cell.m_format, true);
         }
      }

      MergedCellAnchor anchor = new MergedCellAnchor(this, row1, col1, row2, col2);
      anchor.insertAnchor(this, false);
      if (clear) {
         this.updateRows(row1, col1, row2, col2, false, false);
      }

   }

   public boolean hasMergedCells() {
      return this.hasMergedCells(0, 0, 1073741823, 32767);
   }

   public boolean hasMergedCells(int row1, int col1, int row2, int col2) {
      return this.m_anchors.findItem(row1, col1, row2, col2, CellAnchor.eMergedCell) != null;
   }

   public com.mirafen.paint.AreaIndex.Iterator getMergedCellsIterator() {
      return this.m_anchors.getIterator(CellAnchor.eMergedCell);
   }

   public com.mirafen.paint.AreaIndex.Iterator getMergedCellsIterator(int row1, int col1, int row2, int col2) {
      return this.m_anchors.getIterator(CellAnchor.eMergedCell, row1, col1, row2, col2);
   }

   public void addConditionalFormatInfo(ConditionalFormatRegion region) {
      this.m_conditionalFormatInfos.add(region);
   }

   public ConditionalFormatRegion getConditionalFormatInfo(int index) {
      return this.m_conditionalFormatInfos.get(index);
   }

   /**
    * Returns the first region in list order that contains the area, or null.
    */
   public ConditionalFormatRegion getConditionalFormatInfo(TAreaConst area) {
      int count = this.getConditionalFormatInfoCount();

      for(int i = 0; i < count; ++i) {
         ConditionalFormatRegion region = this.getConditionalFormatInfo(i);
         if (region.contains2(area)) {
            return region;
         }
      }

      return null;
   }

   public int getConditionalFormatInfoCount() {
      return this.m_conditionalFormatInfos.getSize();
   }

   void updateConditionalFormatRows(ConditionalFormatRegion region, boolean flag) {
      int areaCount = region.getAreaCount();

      while(areaCount-- > 0) {
         TAreaConst area = region.getAreaConst(areaCount);
         this.updateRows(area.getRow1(), area.getRow2(), false, false, flag);
      }

   }

   public HyperlinkSupport.Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String name, int type, String text, boolean applyFormat, boolean mergeAdjacent) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      // The name must be non-empty and the type must be in -1..5, otherwise
      // IllegalArgumentException is thrown. Types 3 and 4 also need a file name.
      if (name != null && name.length() >= 1 && type >= -1 && type <= 5) {
         if ((type == 3 || type == 4) && HyperlinkSupport.Hyperlink.getFileName(name) == null) {
            throw new ChartException(ChartException.eGeneric);
         } else {
            HyperlinkSupport.Hyperlink link = new HyperlinkSupport.Hyperlink(this, row1, col1, row2, col2, type, name, text);
            this.insertHyperlink(link, mergeAdjacent);
            if (applyFormat) {
               this.applyHyperlinkFormat(row1, col1, row2, col2);
            }

            return link;
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   public HyperlinkSupport.Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String name, int type, String text) throws CellException {
      return this.addHyperlink(row1, col1, row2, col2, name, type, text, true, false);
   }

   public int getHyperlinkCount() {
      return this.hyperlinks.getSize();
   }

   public HyperlinkSupport.Hyperlink getHyperlink(int index) {
      return (HyperlinkSupport.Hyperlink)this.hyperlinks.getObject(index);
   }

   public HyperlinkApi[] getHyperlinks() {
      // Returns null, not an empty array, when there are no links.
      HyperlinkApi[] result = null;
      int count = this.getHyperlinkCount();
      if (count > 0) {
         result = new HyperlinkApi[count];

         for(int i = 0; i < count; ++i) {
            result[i] = this.getHyperlink(i).getAPI();
         }
      }

      return result;
   }

   public HyperlinkSupport.SingleCellLinks getHyperlinks(int row1, int col1, int row2, int col2) {
      return HyperlinkSupport.SingleCellLinks.getHyperlinks(this, row1, col1, row2, col2);
   }

   public HyperlinkSupport.SingleCellLinks getHyperlinks(TAreaConst area) {
      return this.getHyperlinks(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
   }

   // Removes links touching the area; with keepOutside, the parts outside it are added back
   private void doRemoveHyperlinks(boolean keepOutside, final int row1, final int col1, final int row2, final int col2) {
      java.util.Iterator it = Iterators.select(this.hyperlinks.iterator(), new Iterators.Selector() {
         public boolean select(Object o) {
            return ((HyperlinkSupport.Hyperlink)o).getBounds().intersects(row1, col1, row2, col2);
         }
      });
      TArea area = new TArea(row1, col1, row2, col2);

      HyperlinkSupport.Hyperlink link;
      while(it.hasNext()) {
         link = (HyperlinkSupport.Hyperlink)it.next();
         this.removeHyperlink(link);
         // Each remaining piece is added through the seven-argument addHyperlink, which reapplies
         // the hyperlink format. A piece that throws is silently dropped.
         if (keepOutside) {
            Region region = new Region(link.getBounds());
            region.subtract(area);
            int areaCount = region.getAreaCount();

            for(int i = 0; i < areaCount; ++i) {
               TArea rest = region.getArea(i);

               try {
                  this.addHyperlink(rest.getRow1(), rest.getCol1(), rest.getRow2(), rest.getCol2(), link.getLinkString(), link.getType(), link.getToolTipString());
               } catch (CellException e) {
               }
            }
         } else {
            link.getAnchor().deleteAnchor(this, false);
         }
      }

   }

   public void removeHyperlinks(int row1, int col1, int row2, int col2) {
      this.doRemoveHyperlinks(false, row1, col1, row2, col2);
   }

   public void removeHyperlinks(boolean keepOutside, TAreaConst area) {
      this.doRemoveHyperlinks(keepOutside, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
   }

   /**
    * Does nothing for a link not in the list.
    */
   public void removeHyperlink(HyperlinkSupport.Hyperlink link) {
      if (this.hyperlinks.find(link) >= 0) {
         this.hyperlinks.remove(link);
      }

   }

   // With mergeAdjacent, equal links whose areas coalesce are rebuilt over the merged areas
   private void insertHyperlink(HyperlinkSupport.Hyperlink link, boolean mergeAdjacent) {
      HyperlinkSupport.Hyperlink toAdd = link;
      if (mergeAdjacent) {
         java.util.Iterator it = Iterators.select(this.hyperlinks.iterator(), new Iterators.Selector() {
            public boolean select(Object object) {
               return link.equals((HyperlinkSupport.Hyperlink)object);
            }
         });
         Region region = new Region(link.getBounds());

         while(it.hasNext()) {
            HyperlinkSupport.Hyperlink other = (HyperlinkSupport.Hyperlink)it.next();
            TAreaConst bounds = other.getBounds();
            region.add(bounds);
         }

         int areaCount = region.getAreaCount();
         Region merged = (Region)region.clone(new CopyContext());
         merged.coalesce();
         int mergedCount = merged.getAreaCount();
         // Merging applies only when coalescing reduces the area count. In that case the link is
         // not added as given; the coalesced areas are added as new links instead.
         if (areaCount != mergedCount) {
            toAdd = null;

            for(int i = 0; i < areaCount; ++i) {
               TArea area = region.getArea(i);
               if (merged.hasEqualArea(area)) {
                  merged.subtract(area, true);
               } else {
                  this.removeHyperlinks(false, area);
               }
            }

            int remaining = merged.getAreaCount();

            for(int i = 0; i < remaining; ++i) {
               TArea area = merged.getArea(i);

               try {
                  this.addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), link.getLinkString(), link.getType(), link.getToolTipString());
               } catch (CellException e) {
               }
            }
         }
      }

      if (toAdd != null) {
         // Any existing link that intersects the new bounds is removed entirely, not just the
         // overlapping part.
         this.removeHyperlinks(false, toAdd.getBounds());
         this.hyperlinks.add(toAdd);
      }

   }

   public void addHyperlink(HyperlinkSupport.Hyperlink link) {
      this.insertHyperlink(link, false);
   }

   private void applyHyperlinkFormat(int row1, int col1, int row2, int col2) throws LockedCellException, EditException, ChartException, CellException {
      // The format is built once per sheet and cached, so later changes to the default font do not
      // reach it.
      if (this.hyperlinkFormat == null) {
         Font font = new Font(this.m_book.getGroup());
         font.copy(this.m_book.getDefaultFont());
         Palette palette = this.m_book.getPalette();
         IndexedColor color = new IndexedColor(palette.getNearestPaletteIndex(palette.getRGB(64), 8));
         font.setColor(color);
         font.m_bUnderline = true;
         this.hyperlinkFormat = new CellFormat(this.m_book);
         this.hyperlinkFormat.setAllUsed(false);
         this.hyperlinkFormat.setFont(font);
      }

      this.hyperlinkFormat.setCellFormats(this, row1, col1, row2, col2);
   }

   /**
    * convertColWidth reads these values. They default to 7 and 96.
    */
   public void setSizingInfo(int charWidth, int dpiX, int dpiY) {
      this.charWidth = charWidth;
      this.dpiX = dpiX;
      this.dpiY = dpiY;
   }

   // Nested fixups are counted; only the outermost one touches the anchors
   void beginFixup(boolean rowFixup, boolean colFixup, int row, int col) throws EditException {
      // Calls nest through updateCount. Only the outermost beginFixup prepares anchors, and every
      // call must be matched by one endFixup.
      if (this.updateCount == 0) {
         com.mirafen.paint.AreaIndex.Iterator it = this.m_anchors.getIterator(null, row, col, 1073741824, 32768);

         while(it.next()) {
            CellAnchor anchor = (CellAnchor)it.get();
            // Only floating anchors that do not size with cells in the fixed direction are
            // adjusted.
            if (anchor.floatsOverCells() && (rowFixup && !anchor.sizesWithCells(false) || colFixup && !anchor.sizesWithCells(true))) {
               anchor.prepareForFixup(rowFixup, colFixup, row, col);
            }
         }

         it.release();
      }

      ++this.updateCount;
   }

   void endFixup(boolean rowFixup, boolean colFixup, int row, int col) {
      if (this.updateCount == 1) {
         com.mirafen.paint.AreaIndex.VolatileIterator it = this.m_anchors.getVolatileIterator(null, col, row, 32767L, 1073741823L);

         CellAnchor anchor = null;

         while(it.next()) {
            anchor = (CellAnchor)it.get();
            if (anchor.floatsOverCells() && (rowFixup && !anchor.sizesWithCells(false) || colFixup && !anchor.sizesWithCells(true))) {
               // The anchor is taken out of the index before fixup moves it and put back
               // afterwards, so the index is keyed by its new position.
               this.m_anchors.delete(anchor);
               anchor.fixup(rowFixup, colFixup, row, col);
               this.m_anchors.insert(anchor);
            }
         }
      }

      --this.updateCount;
   }

   public long convertColWidth(long width, boolean toTwips) {
      // Width is in 1/256 of a character and twips are 1/1440 inch. With charWidth 7 and dpiX 96,
      // 2560 units (10 characters) is 70 pixels, which is 1050 twips, and 1050 twips converts back
      // to 2560. Adding 0.5 rounds to the nearest value.
      return toTwips ? (long)(this.charWidth / 256.0 / (this.dpiX / 1440.0) * width + 0.5) : (long)(this.dpiX / 1440.0 / (this.charWidth / 256.0) * width + 0.5);
   }
}
