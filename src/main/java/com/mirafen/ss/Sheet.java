package com.mirafen.ss;

import com.mirafen.mvc.ClipboardData;
import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.LongPoint;
import com.mirafen.util.ValidationException;
import com.mirafen.util.SheetBase;
import com.mirafen.util.ShapeException;
import com.mirafen.util.ObjectHolder;

import java.util.ArrayList;
import com.mirafen.paint.SpatialIndex;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DataTable;
import com.mirafen.util.EditException;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.LocaleUtils;
import com.mirafen.paint.RangeIndex;
import com.mirafen.paint.RichCharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyOperation;
import com.mirafen.util.CopyRequest;
import com.mirafen.util.ObjectTable;
import com.mirafen.util.OperationException;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ValueTable;
import com.mirafen.util.Variant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.util.CellGroup;
import app.filter.DataFilter;
import io.ByteOutput;
import sheet.hyperlink.SingleCellLinks;
import app.formula.CircularRefFinder;
import app.formula.FormulaCell;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.TextConverter;
import objects.EmbeddedObject;
import com.mirafen.util.SheetException;
import common.CharSource;
import common.Filters;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.Iterators;
import com.mirafen.paint.Palette;
import com.mirafen.util.InterruptException;
import com.mirafen.util.ObjectPool;
import com.mirafen.ModifyActionEvent;
import com.mirafen.drawing.ShapeUtils;
import com.mirafen.paint.AreaIndex;
import com.mirafen.util.PasteException;
import app.filter.FilterApi;
import pivot.PivotRangeImpl;
import pivot.PivotRangeSource;
import pivot.PivotResources;
import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.paint.AreaCollection;
import com.mirafen.util.SpreadsheetException;
import com.mirafen.util.UtilException;
import com.mirafen.util.WrappedException;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.paint.LongSize;
import com.mirafen.paint.RegionIndex;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.ObjectRef;
import com.mirafen.util.ShapeData;
import com.mirafen.util.ArrayFormat;
import com.mirafen.util.ArraySupport;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.SharedFormatBase;

/**
 * A sheet of a Book that holds cells, row and column info, drawings, conditional formats and data
 * validations. The m_tmp* fields are scratch objects shared by its accessors.
 */
public class Sheet extends SheetBase implements ChartAccess
{
   /** direction for shifting cells left */
   public final static short eLeft = 0;
   /** direction for shifting cells right*/
   public final static short eRight = 1;
   /** direction for shifting cells up*/
   public final static short eUp = 2;
   /** direction for shifting cells down*/
   public final static short eDown = 3;

   private _Clear clearOperation;
   private _CopyRange copyRangeOperation;
   public  TArea m_tmpArea = new TArea();
   public com.mirafen.util.FormatOutput m_tmpBuffer = new com.mirafen.util.FormatOutput();
   public com.mirafen.util.StringParser m_tmpStringParser;
   public  LongRect m_tmpLRect = new LongRect();
   public  LongPoint m_tmpLPoint = new LongPoint();
   SharedCellFormat[] cellStyles;
   SharedCellFormat[] pasteBlocks;
   SharedCellFormat[] cutPasteBlocks;
   TArea dirtyArea;
   boolean dirtyFlag;
   int[] rowIndexes;
   int[] pictureIndices;
   int absolute;
   private SheetCell lastCell;
   short[] addFlags;
   private TArea copySrcArea = new TArea();
   private TArea copyDstArea = new TArea();
   private _Move moveOperation;
   Sheet refSheet;
   int refRow;
   int refCol;
   private int appendIndex;
   int activeRow;
   int colCount;
   public final Book m_book;
   int autoHeightFirst;
   int autoHeightLast;
   EntryInfo cellEntry;
   int colCount2;
   int colOffset;
   int logicalYDpi;
   private final DrawingClientImpl drawingClient;
   int sheetIndex;
   public boolean m_bLotusEvaluation;
   /**
    * Holds whether the sheet is protected. isProtected and isAllowed read it.
    */
   boolean dirty;
   int protectionFlags;
   boolean hasPasswordFlag;
   short passwordType;
   private int beginIteration;
   /**
    * Holds the sheet hidden state, 0 for visible or 1 or 2 for hidden, as read by getHiddenState.
    */
   short fileFormatVersion;
   public short m_eSheetType;
   String topLeftText;
   CellTextArray cellNames = new CellTextArray();
   CellTextArray cellStyles2 = new CellTextArray();
   String sheetName;
   String codeName;
   public RowColInfoChain m_rowInfo;
   public RowColInfoChain m_colInfo;
   public CellArray.Array m_rows = new CellArray.Array();
   private final SheetCell.Factory cellFactory;
   int rowSpan;
   public final NB.Array m_conditionalFormatInfos;
   /** The sheet's drawing, made in the book's drawing group the first time it is asked for. */
   private ObjectHolder drawingHolder = new ObjectRef() {
      @Override
      public Object getObject() {
         if (!hasObject())
            setObject(newDrawing(m_book.getDrawingGroupImpl()));
         return super.getObject();
      }
   };
   /** The header/footer drawing, made the same way in the book's header/footer group. */
   private ObjectHolder hfDrawingHolder = new ObjectHolder() {
      @Override
      public Object getObject() {
         if (!hasObject())
            setObject(newDrawing(m_book.getHFGroupImpl()));
         return super.getObject();
      }
   };

   /**
    * A new drawing of this sheet in the group, which it joins at once; a chart sheet's drawing is
    * transient.
    */
   private FormControlDrawing newDrawing(com.mirafen.drawing.DrawingGroup group) {
      FormControlDrawing drawing = new FormControlDrawing(getDrawingClient(), group);
      if (isChartSheet())
         drawing.setTransient(true);
      group.addDrawing(drawing);
      return drawing;
   }
   private com.mirafen.util.Array pendingList;
   private com.mirafen.util.Array workList;
   private com.mirafen.util.Array anchorList;
   PrintInfo printInfo;
   private ObjectHolder auxHolder = new ObjectHolder();
   private boolean copyFlag;
   private final SheetViewInfoCollection viewInfos;
   SharedCellFormat baseFormat;
   SharedCellFormat spareFormat;
   SharedCellFormat tempFormat;
   CellFormat tmpCellFormat;
   public final com.mirafen.util.Array m_shapes;
   public final AnchorCollection m_anchors;
   public final AnchorCollection m_anchorsEx;
   boolean invalidNameFlag;
   public final DVRecord.Array m_datavValidations;
   public GRObject validationBox;
   boolean lockedFlag = false;
   private byte[] editBuffer;
   private int arrayFormulaState;
   private ArrayList changeList;
   private boolean recalcFlag;
   public String shapelayoutElementString;
   private NameTable nameTable;

    /**
     * Helper for API methods so that null doesn't throw NullPointerException
     */
    public static Sheet fromAPI(Sheet s)
    {
        // The same instance is returned, and null passes through as null.
        if (s == null)
            return null;
        else
            return s;
    }

    /**
     * Gets the internal rep of this sheet.
     */
    public Sheet getSheetAPI()
    {
        return this;
    }

    /**
     * Gets the drawing client of this sheet.
     */
    public DrawingClient getDrawingClient()
    {
        return drawingClient;
    }

    /**
     * Gets the sheet that owns the given drawing client.
     */
    public static Sheet fromDrawingClient(DrawingClient client)
    {
        // The client must be a DrawingClientImpl, or the cast throws ClassCastException. Call
        // isSheet first when that is not known.
        return ((DrawingClientImpl) client).getSheet2();
    }

    /**
     * Tests whether the given drawing client belongs to a sheet.
     */
    public static boolean isSheet(DrawingClient client)
    {
        return (client instanceof DrawingClientImpl);
    }

    /**
     * Gets the color index used for filters.
     */
    public static byte getFilterColor()
    {
        return 7;
    }

    /**
     * Adds a column page break at the given column.
     *
     * @param col the column
     */
    public void addColPageBreak(int col)
    {
        printInfo.getColBreaks().add(col);
    }

	/**
	 * Adds a graphical object to the sheet.
	 *
	 * @param type the object type
	 * @param c1 the column of the object's upper-left corner
	 * @param r1 the row of the object's upper-left corner
	 * @param c2 the column of the object's bottom right corner
	 * @param r2 the row of the object's bottom right corner
	 * @return the new object
	 * @see #getGRObject
	 */
    public GRObject addGRObject(short type, double c1, double r1, double c2, double r2)
            throws CellException
    {
        //Check if type is valid.
        if (!GRObject.isValidObjectType(type))
            throw new CellException((short) 37);

        // The anchor bounds are set before the shape is created, so the new shape is placed from
        // the given corners.
        ClientAnchorImpl co = new ClientAnchorImpl();
        co.setBounds(c1, r1, c2, r2);

        // Add corresponding shape to sheet and create corresponding GRObject.
        ShapeImpl shape;
        // Only these object types get a shape. A type that passes isValidObjectType but has no
        // case here still throws UnsupportedTypeException.
        switch (type)
            {
            case 0:
               shape = getDrawingImpl().addAutoShape((short) 2, co);
               break;
            case 1:
               shape = getDrawingImpl().addAutoShape((short) 0, co);
               break;
            case 2:
               shape = getDrawingImpl().addAutoShape((short) 1, co);
               break;
            case 4:
               shape = getDrawingImpl().addFormControl((short) 5, co);
               break;
            case 5:
               shape = getDrawingImpl().addAutoShape((short) 3, co);
               break;
            case 6:
               shape = getDrawingImpl().addFormControl((short) 6, co);
               break;
            case 7:
               shape = getDrawingImpl().addOldPicture(co);
               break;
            case 10:
               shape = getDrawingImpl().addFormControl((short) 10, co);
               break;
            case 11:
               shape = getDrawingImpl().addFormControl((short) 18, co);
               break;
            case 20:
               shape = getDrawingImpl().addFormControl((short) 20, co);
               break;

            default:
               throw new com.mirafen.util.UnsupportedTypeException();

            }

		// The book's views draw the new shape. The returned object is the GRObject bound to the
		// new shape's client data. It is not a new wrapper created here.
		m_book.refresh();
		return shape.m_cd.getGRObject();
    }

	/**
	 * Adds a horizontal page break before the given row.
     *
   	 * @param row the row number
	 */
	public void addRowPageBreak (int row)
	{
		printInfo.getRowBreaks().add(row);
	}

    /**
     * Continues a series of the book's auto-fill lists from one cell (AutoFiller.fillSeries).
     *
     * @param rowFrom the row of the last source cell
     * @param colFrom the column of the last source cell
     * @param rowTo the number of cells to fill downward
     * @param colTo the number of cells to fill to the right
     * @param rowFill how many rows back the source reaches
     * @param colFill how many columns back the source reaches
     * @param flags how many source cells must follow the series
     * @exception CellException with error 1 when the source follows no series
     */
    public void autoFill(int rowFrom, int colFrom, int rowTo, int colTo, int rowFill, int colFill, int flags)
            throws CellException
    {
        m_book.getAutoFiller().fillSeries(this, rowFrom, colFrom, rowTo, colTo, rowFill, colFill, flags);
    }

    /**
    * Clears the specified range.
    *
    * @param r1 the starting row
    * @param c1 the starting column
    * @param r2 the ending row
    * @param c2 the ending column
    * @param flags the various aspects of the range to clear
    * @exception CellException
    */
   public void clearRange(int r1, int c1, int r2, int c2, short flags)
      throws CellException
  {
      clear(r1, c1, r2, c2, false, (short) 0, flags, true);
	}

    /**
    * Copies an array of numbers to the specified cells in this sheet.
    *
    * @param r1 the first row in the destination range
    * @param c1 the first column in the destination range
    * @param r2 the last row in the destination range
    * @param c2 the last column in the destination range
    * @param data the source data
    * @exception CellException
    */
    public void copyDataFromArray(int r1, int c1, int r2, int c2, double[][] data)
            throws CellException
    {
        // Row storage is grown to the last row, and each row to the last column, before writing.
        // This way setNumber has room for every cell of the range.
        ensureRowCapacity(r2);
        for (int row = r1; row <= r2; row++) {
            initRow(row).growCells(c2);

            for (int col = c1; col <= c2; col++) {
                // The data array is indexed relative to the range corner and must hold at least
                // (r2-r1+1) x (c2-c1+1) values. For example, r1=2, r2=4 reads data[0] to data[2].
                setNumber(row, col, data[row - r1][col - c1]);
            }
        }
    }

    /**
    * Copies the cell numbers to a given array in the range
    * defined by the given corners.  Note, the array is not
    * reinitialized before the assignment. Thus if the size
    * of the given parameter array is smaller than the range
    * to copy, an index out of bounds exception will occur.
    *
    * @param r1 the first row in the source range
    * @param c1 the first column in the source range
    * @param r2 the last row in the source range
    * @param c2 the last column in the source range
    * @param data the destination data
    * @see #setNumber(int,int,double)
    */
   public void copyDataToArray(int r1, int c1, int r2, int c2, double[][] data)
        throws CellException
   {
      for (int row = r1; row <= r2; row++) {
          for (int col = c1; col <= c2; col++) {
              // The result is written relative to the source corner. Cells outside the range in
              // data are left as they were.
              data[row - r1][col - c1] = getNumber(row, col, true);
          }
      }
   }

	/**
	 * Copies a range of cells to a range in this sheet or another
	 * sheet.
	 *
	 * @param r1 the first row in the source range
	 * @param c1 the first column in the source range
	 * @param r2 the last row in the source range
	 * @param c2 the last column in the source range
	 * @param pDstSheet the destination sheet
	 * @param r1Dst the first row in the destination range
	 * @param c1Dst the first column in the destination range
	 * @param r2Dst the last row in the destination range
	 * @param c2Dst the last column in the destination range
	 * @param flags the copy flags
	 * @throws CellException
	 */
   public void copyRange (int r1, int c1, int r2, int c2,
      Sheet pDstSheet, int r1Dst, int c1Dst, int r2Dst, int c2Dst,
      short flags
      ) throws CellException
   {
      try {
         // The two area fields are reused on every call instead of allocating new ones. They are
         // overwritten before each copy.
         copyDstArea.set(r1Dst, c1Dst, r2Dst, c2Dst);
         copySrcArea.set(r1, c1, r2, c2);
         copyRange(copySrcArea, pDstSheet, copyDstArea, null, (short) 0,
            false, flags, false);
      } catch (RuntimeException e) {
	     // Runtime failures during the copy reach the caller as CellException. The overload with
	     // chart flags does not wrap them.
	     throw new CellException(e);
	}
   }

    /**
     * Variant of copyRange with additional adjust-format, chart range
     * and chart update flags.
     *
     * @see #copyRange
     */
    public void copyRange(int r1, int c1, int r2, int c2,
                          Sheet pDstSheet, int r1Dst, int c1Dst, int r2Dst, int c2Dst,
                          boolean bAdjustFormat, short flags,
                          boolean bChartRangeRef, boolean bUpdateCharts)
            throws CellException {
        copyDstArea.set(r1Dst, c1Dst, r2Dst, c2Dst);
        copySrcArea.set(r1, c1, r2, c2);
        copyRange(copySrcArea, pDstSheet, copyDstArea, null, (short) 7,
                bAdjustFormat, flags, bChartRangeRef, false, bUpdateCharts);
    }


	/**
	 * Gets the current active range:  top, left, bottom, & right
	 * of all non-empty cells in a sheet.
	 *
	 * @return a range ref indicating the extent of non-empty cells
	 * @see #getActiveRange(TArea)
	 */
    public RangeRef getActiveRange ()
    {
		getActiveRange(m_tmpArea);
		return new RangeRef(m_tmpArea, this);
	}

    /**
     * Return the top-left corner and bottom-right corner of a RangeRef
     * for the Array Formula which contains the given row and col.
     * If the given row col is not a member of an array formula, then null
     * is returned.
     */
    public RangeRef getArrayFormulaRange(int row, int col)
    {
        // The result is null for an empty cell, a non-formula cell, or a formula that is not an
        // array formula.
        RangeRef range = null;
        SheetCell cell = getCell(row, col);
        if (cell != null)
            {
            Formula f = cell.getFormula();
            if (f != null && f.isArrayFormula())
                {
                // The range is rebuilt from the corners stored on the formula, so any cell of the
                // array gives the same range.
                range = new RangeRef(f.getArrayRow1(), f.getArrayCol1(),
                                        f.getArrayRow2(), f.getArrayCol2(), this);
                }
            }
        return range;
    }

	/**
	 * Returns the book of this sheet.
	 *
	 * @return the current book pointer
	 */
	public Book getBook()
	{
		return m_book;
	}

	/**
	 * Gets the Excel column outline level setting.
	 *
	 * @param col the column of the outline entry
	 * @return the outline level
	 * @see #setColOutlineLevel
	 */
    public int getColOutlineLevel(int col)
    {
		return m_colInfo.getOutlineLevel(col);
	}

	/**
	 * Gets the Excel column outline type setting.
	 *
	 * @param col the column of the outline entry
	 * @return the outline type
	 * @see #setColOutlineLevel
	 */
    public short getColOutlineType(int col)
    {
		return m_colInfo.getOutlineType(col);
	}

    /**
     * Gets the text of a given column.
     *
     * @param col the column of the text to be returned
     * @return the text of the column
     * @see #getColWidth
     */
    public String getColText(int col)
    {
        return cellStyles2.getText(col);
    }

    /**
     * Gets the width of a given column.
     *
     * @param col the column of the width to be returned
     * @return the column width
     * @see #getColText
     * @see #getDefaultColWidth
     */
    public int getColWidth(int col)
    {
        return m_colInfo.getSize(col);
    }

    /**
     * Gets the conditional formats associated with the given cell.
     *
     * @param row the cell row
     * @param col the cell column
     * @return the conditional formats array for the given cell
     * @see #addConditionalFormats
     */
    public ConditionalFormat[] getConditionalFormats(int row, int col)
    {
        return getConditionalFormats(new TArea[]{new TArea(row, col)});
    }

    /**
     * Gets the conditional formats associated with the given cell
     * range.
     *
     * @param ranges the areas of the range
     * @return the conditional formats array for the given cell range
     * @see #addConditionalFormats
     */
    public ConditionalFormat[] getConditionalFormats(TAreaConst[] ranges)
    {
        //Get the conditional format for a range defined by multiple areas.
        int formatIndex = -1;
        for (int i = 0; i < ranges.length; i++) {
            TAreaConst range = ranges[i];
            int index = getConditionalFormat(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
            // The result becomes -2 when any single area is split between formats, or when two
            // areas resolve to different format indexes. The loop then stops, since nothing later
            // can undo the mix.
            if (index == -2 || (index != -1 && formatIndex != -1 && index != formatIndex)) {
                formatIndex = -2;
                break;
            }
            formatIndex = index;
        }

        // The result is one real format list for a single shared index, an empty array when no
        // area had a format (including an empty ranges array), and otherwise one placeholder
        // format.
        if (formatIndex >= 0) {
            //There is a conditional format.
            NB format = getConditionalFormatInfo(formatIndex);
            return format.cloneFormats(getBook().getNullCopyInfo());
        } else if (formatIndex == -1) {
            return new ConditionalFormat[0];
        } else {
            //Multiple conditional formats: a single placeholder format is returned.
            ConditionalFormat format = new ConditionalFormat(this);
            format.setType((short) 0);
            format.setOperator((short) 0);
            return new ConditionalFormat[]{format};
        }

    }

    /**
     * Helper that gets the conditional format of the given area.
     *
     * @return the conditional format index (area has no cf == -1) (area has multiple or partial cf's == -2)
     */
    public int getConditionalFormat(int row1, int col1, int row2, int col2)
    {
        // Formats are scanned from last to first. The result is -1 when no format touches the
        // area. It is the index of the one format whose last intersecting area holds both corners
        // of the area. It is -2 when a format only partly covers the area, or when a second format
        // also touches it after a full match has been found.
        int index = -1;
        for (int i = getConditionalFormatInfoCount() - 1; i >= 0; i--) {
            NB format = getConditionalFormatInfo(i);
            if (format.intersects(row1, col1, row2, col2)) {
                //The CF covers all or a portion of the given range.
                //Find the last CF area that intersects the given range; it must
                //contain the whole range, else the range has no single CF.
                for (int j = format.getAreaCount() - 1; j >= 0; j--) {
                    TAreaConst area = format.getArea(j);
                    if (area.intersects(row1, col1, row2, col2)) {
                        // A match counts only while no other format has matched yet and the area
                        // lies wholly inside this format area. Any other intersecting area ends
                        // the search with -2 at once.
                        if (index == -1 && area.contains(row1, col1) && area.contains(row2, col2)) {
                            //The CF has a complete match with the given range.
                            index = i;
                            break;
                        } else {
                            //The CF doesn't exactly cover the given range.
                            return -2;
                        }
                    }
                }

            }
        }
        return index;
    }

    /**
     * Sets the conditional formats of the given areas, replacing
     * any conditional formats they had.
     *
     * @param formats array of conditional formats
     * @param ranges the areas to set
     * @see #getConditionalFormats
     */
    public void setConditionalFormats(ConditionalFormat[] formats, TAreaConst[] ranges)
    {
        // Old formats are removed from the areas before the new ones are applied, so the result
        // replaces them rather than merges with them.
        removeConditionalFormats(ranges);
        addConditionalFormats(formats, ranges);
    }

    /**
     * Sets the conditional formats associated with the given cell.
     *
     * @param formats array of conditional formats
     * @param row the cell row
     * @param col the cell column
     * @see #getConditionalFormats
     */
    public void setConditionalFormats(ConditionalFormat[] formats, int row, int col)
    {
        setConditionalFormats(formats, new TArea[]{new TArea(row, col)});
    }

    /**
     * Removes the given conditional format info from this sheet.
     *
     * @param format the conditional format info to be removed
     * @see #getConditionalFormats
     */
    public void removeConditionalFormat(NB format)
    {
        m_conditionalFormatInfos.remove(format);
    }

    /**
     * Removes any conditional formats applied to the cells.
     *
     * @param ranges array of TArea's
     * @see #setConditionalFormats
     * @see #getConditionalFormats
     */
    public void removeConditionalFormats(TAreaConst[] ranges)
    {
        for (int i = 0; i < ranges.length; i++) {
            removeConditionalFormats(ranges[i]);
        }
    }

    /**
     * Removes any conditional formats applied to the cells.
     *
     * @param tArea the area
     * @see #setConditionalFormats
     * @see #getConditionalFormats
     */
    public void removeConditionalFormats(TAreaConst tArea)
    {
        removeConditionalFormats(tArea.getRow1(), tArea.getCol1(), tArea.getRow2(), tArea.getCol2());
    }

    /**
     * Removes all conditional formats within the specified area.
     */
    public void removeConditionalFormats(int r1, int c1, int r2, int c2)
    {
        // The affected rows are updated before any format areas are cut.
        updateRows(r1, r2, false, true);
        //Removes the given area from every conditional format that overlaps it.
        for (int i = getConditionalFormatInfoCount() - 1; i >= 0; i--) {
            NB conditionalFormatInfo = getConditionalFormatInfo(i);
            if (conditionalFormatInfo.intersects(r1, c1, r2, c2)) {
                // Only formats whose bounds touch the area are changed. Each one loses just the
                // overlapping part.
                conditionalFormatInfo.remove(r1, c1, r2, c2);
            }
        }
    }

    /**
     * Adds the conditional formats of the given infos to this sheet.
     *
     * @param array the conditional format infos
     * @param id the copy info
     * @see #setConditionalFormats
     */
    public void addConditionalFormats(NB.Array array, com.mirafen.util.ComputeContext id)
    {
        // The context must be a CopyInfo, or the cast throws ClassCastException.
        CopyInfo info = (CopyInfo) id;

        for (java.util.Iterator iter = array.iterator(); iter.hasNext(); )
        {
            NB conditionalFormat = (NB) iter.next();

            // Each info is applied through setConditionalFormats, so it replaces whatever formats
            // its areas already had on this sheet.
            setConditionalFormats(
                    conditionalFormat.cloneFormats(info),
                    conditionalFormat.getAreaConsts());
        }
    }


	/**
	 * Asks the book listeners to auto-fit the column widths; stops at the
	 * first listener that handles it.
	 */
		public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean autoFit)
			throws CellException
		{
			// The first listener that returns true ends the loop. With no listeners nothing is
			// resized.
			int i, count = m_book.getBookListenerCount();
			for (i = 0; i < count; i++)
			{
				if (m_book.getBookListener(i).setColumnWidthAuto(this, row1, col1, row2, col2, autoFit))
					return;
			}
		}
	/**
	 * Asks the book listeners to auto-fit the row heights; stops at the
	 * first listener that handles it.
	 */
		public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean autoFit)
			throws CellException
		{
			int i, count = m_book.getBookListenerCount();
			for (i = 0; i < count; i++)
			{
				if (m_book.getBookListener(i).setRowHeightAuto(this, row1, col1, row2, col2, autoFit))
					return;
			}
		}

	/**
	 * Asks every book listener to auto-fit the column widths of the given lock result.
	 *
	 * @param lockResult the locked range
	 */
    public void setColWidthAuto(LockResult lockResult) throws CellException
    {
        // Unlike the range overloads, every listener is called and return values are ignored.
        int i, count = m_book.getBookListenerCount();
        for (i = 0; i < count; i++)
        {
            m_book.getBookListener(i).setColumnWidthAuto(this, lockResult);
        }
    }

	/**
	 * Gets the default column width of this sheet.
	 *
	 * @return the default width
	 * @see #getColWidth
	 */
    public int getDefaultColWidth()
    {
        return m_colInfo.getDefaultSize();
    }

	/**
	 * Gets the default row height of this sheet.
	 *
	 * @return the default height
	 * @see #getRowHeight
	 */
    public int getDefaultRowHeight()
    {
        return m_rowInfo.getDefaultSize();
    }

	/**
	 * Gets the drawing of this sheet.
	 *
	 * @return the drawing
	 * @see #setDrawing
	 */
	public com.mirafen.drawing.ShapeApi getDrawing()
	{
		return getDrawingImpl().getAPI();
	}

	public FormControlDrawing getDrawingImpl()
	{
		return (FormControlDrawing) drawingHolder.getObject();
	}

	public final FormControlDrawing getHFDrawingImpl()
	{
		return (FormControlDrawing) hfDrawingHolder.getObject();
	}

	/**
	 * Tests if this sheet has an existing drawing.
	 *
	 * @return true if the sheet has a drawing
	 * @see #getDrawing
	 */
	public boolean hasDrawing()
	{
		return drawingHolder.hasObject();
	}

	/**
	 * Tests if this sheet has an existing HF drawing.
	 *
	 * @return true if the sheet has a HF drawing
	 * @see #getHFDrawingImpl
	 */
	public boolean hasHFDrawing()
	{
		return hfDrawingHolder.hasObject();
	}

	/**
	 * Sets the drawing for this sheet.
	 *
	 * @param drawing the drawing object
	 * @see #getDrawing
	 */
    public void setDrawing(FormControlDrawing drawing, Records.DrawingOptions options)
	{
		 // The options argument is not used here.
		 drawingHolder.setObject(drawing);
    }

    /**
     * Gives this sheet a copy of the source sheet's drawing; the context maps the source sheet
     * to this one, so the copied shapes anchor here.
     */
    void copyDrawing(Sheet source, ComputeContext context)
    {
        source.setDstCopy(this, context);
        if (source.hasDrawing())
            drawingHolder.setObject(source.getDrawingImpl().clone(context));
    }

    public void deleteDrawing()
    {
        // The sheet drawing and the header/footer drawing are both cleared together.
        drawingHolder.deepClear();
        hfDrawingHolder.deepClear();
    }

	/**
	 * Sets the header/footer drawing for this sheet.
	 *
	 * @param drawing the drawing object
	 * @param bFindPictures whether to register the drawing's pictures as header/footer shapes
	 * @see #getHFDrawingImpl
	 */
	public final void setHFDrawing(FormControlDrawing drawing, Records.DrawingOptions options,
            boolean bFindPictures)
	{
		hfDrawingHolder.setObject(drawing);

        // Only direct children of the patriarch group are scanned. Pictures inside nested groups
        // are not registered by name.
        com.mirafen.drawing.GroupShapeImpl group = drawing.getPatriarchGroupShape();
        if (bFindPictures && group != null) {
            for (int i = 0; i < group.getShapeCount(); i++) {
                ShapeImpl shape = group.getShapeImpl(i);
                if (shape instanceof com.mirafen.drawing.PictureShape) {
                    com.mirafen.drawing.PictureShape picture = (com.mirafen.drawing.PictureShape) shape;
                    String name = picture.getName();
                    // Pictures are keyed by their name, so a later picture with the same name goes
                    // to the same key.
                    getHeaderFooterShapes().putPicture(name, picture);
                }
            }
        }

	}

	/**
	 * Gets the entry text for the cell specified.
	 *
	 * @param r the row location
	 * @param c the column location
	 * @return the entry text
	 * @see #getEntry(String)
	 */
    public String getEntry(int r, int c)
	{
        // m_tmpBuffer is shared by several accessors. The text is turned into a String before
        // returning, so the next call cannot change the result.
        getCellText(r, c, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
	}

	/**
	 * Gets the entry text for the cell given by a reference string.
	 *
	 * @param hyperlink the reference string
	 * @return the entry text for the cell reference
	 * @see #getEntry(int,int)
	 */
	public String getEntry (String hyperlink)
		throws CellException
	{
        // setRefCell fills refSheet, refRow and refCol. They are read before clearRefCell, and
        // only between those two calls.
        setRefCell(hyperlink);
        String entry = refSheet.getEntry(refRow, refCol);
		clearRefCell();
		return entry;
	}

	/**
	 * Gets the first object of this sheet that is not deleted.
	 *
     * @return the graphical object
	 * @see #getNextGRObject
	 * @see #getGRObject(int)
	 * @see #removeGRObject
	 */
	public GRObject getFirstGRObject()
	{
		int index = 0;
		// Null slots and shapes marked deleted are skipped, so the result is the lowest live
		// shape, or null when there is none.
		while (index < m_shapes.getSize())
		{
			ShapeImpl shape = getShape(index);
			if (shape != null && !shape.isDeleted())
			{
		        return shape.m_cd.getGRObject();
			}
			index++;
		}

		return null;
    }

    /**
     * Gets the next object of this sheet that is not deleted.
     *
     * @param prevIndex the index of the previous object
     * @return the graphical object
     * @see #getFirstGRObject
     * @see #getGRObject(int)
     * @see #removeGRObject
     */
    public GRObject getNextGRObject(int prevIndex)
    {
        // prevIndex is a position in m_shapes, not a count of live objects. The search resumes
        // just after it and skips null and deleted slots.
        int index = prevIndex + 1;
        while (index < m_shapes.getSize())
        {
            ShapeImpl shape = getShape(index);
            if (shape != null && !shape.isDeleted())
            {
        		 return shape.m_cd.getGRObject();
            }
            index++;
        }

        return null;
    }

    /**
    * Gets the formatted text for the cell contents according to the
    * cell format.
    *
    * @param r the row location
    * @param c the column location
    * @return the formatted text
    * @exception CellException
    * @see #getEntry(int,int)
    */
    public String getFormattedText(int r, int c)
        throws CellException
	{
        getFormattedText(r, c, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }
	/**
	 * Gets the formula string for the cell.
	 *
	 * @param r the row location
	 * @param c the column location
	 * @return the formula text
	 */
    public String getFormula(int r, int c)
        throws CellException
	{
        com.mirafen.util.LocaleInfo pasteLocale = m_book.getGroup().getBasicLocaleInfo(0x20000000);
		return getFormula(r, c, pasteLocale);
	}

	/**
	 * Gets the graphical object specified by the given index number.
	 *
     * @param index the object index
	 * @return the object
	 * @see #getFirstGRObject
	 * @see #getNextGRObject
	 */

	public GRObject getGRObject(int index)
	{
        // Unlike the iteration methods, this returns shapes that are marked deleted. It returns
        // null only for an empty slot or an index past the end.
        if (index < m_shapes.getSize())
        {
            ShapeImpl shape = getShape(index);
 			if (shape != null)
				return shape.m_cd.getGRObject();
        }

		return null;
	}


	/**
	 * Gets the graphical object specified by the given name.
	 *
	 * @param name the name of the object to find.
	 * @return the object
	 * @see #getFirstGRObject
	 * @see #getNextGRObject
	 */
    public GRObject getGRObject(String name)
    {
        for (int i = 0; i < m_shapes.getSize(); i++)
        {
            ShapeImpl shape = getShape(i);
            if (shape != null)
            {
                String shapeName = shape.getName();
                // The name must not be null, because equals is called on it. Shapes with no name
                // are never matched, and the first match wins.
                if (name.equals(shapeName))
                    return shape.m_cd.getGRObject();
            }
        }
        return null;
    }


	/**
	 * Gets the hidden state of this sheet.
	 *
	 * @return the hidden state of the sheet: 0 is visible; 1 and 2 are hidden states
	 * @see #setHiddenState
	 */
    public short getHiddenState()
    {
        // The hidden state is stored in fileFormatVersion, which both setHiddenState overloads
        // write.
        return fileFormatVersion;
    }

	/**
	 * Gets the column of the last cell in the current active range.
	 *
	 * @return the last column including blank cells
	 * @see #getLastRow
	 */
	public int getLastCol ()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

    /**
     * Gets the last column of cells in a given row.
     *
     * @param row the row
     * @return the column index, or -1 if the row does not exist
     * @see #getLastDataColForRow
     */
    public int getLastColForRow(int row)
    {
        CellArray r = getRow(row);
        // A row that was never created gives -1, not 0.
        return r != null ? r.getCell2() : -1;
    }

	/**
	 * Gets the row of the last cell in the current active range.
	 *
	 * @return the last row including blank cells
	 * @see #getLastCol
	 */
	public int getLastRow ()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	/**
	 * Get the column of the last cell containing data
	 *
	 * @return the last column with non-blank cells
	 * @see #getLastCol
	 */
	public int getLastDataCol()
	{
		computeUsedArea(m_tmpArea, true);
		return m_tmpArea.getCol2();
	}

	/**
	 * Gets the last column of cells containing data in a given row.
	 *
	 * @param row the row
	 * @return the column index, or -1 if the row does not exist
	 * @see #getLastColForRow
	 */
	public int getLastDataColForRow(int row)
	{
        CellArray r = getRow(row);
		// This is the last value index in the row, which can be lower than getLastColForRow when
		// the row ends in blank cells.
		return r != null ? r.lastValueIndex() : -1;
	}

	/**
	 * Get the row of the last cell containing data
	 *
	 * @return the last row with non-blank cells
	 * @see #getLastRow
	 */
	public int getLastDataRow()
	{
		computeUsedArea(m_tmpArea, true);
		return m_tmpArea.getRow2();
	}

	/**
	 * Gets the logical value of the cell specified.
	 *
	 * @param r the row location
	 * @param c the column location
	 * @exception CellException
	 * @see #getNumber(int,int)
	 * @see #getText(int,int)
	 */
	public boolean getLogical(int r, int c) throws CellException
	{
		return getLogical(r, c, true);
	}

	/**
	 * Gets the name of this sheet.
	 *
	 * @return the sheet name
	 * @see #getNextAvailableSheetName
	 * @see #getCodeName
	 */
    public String getName()
    {
        return sheetName;
    }

    /**
     * Gets the code name of this sheet.
     *
     * @return the sheet code name
     * @see #getNextAvailableSheetName
     * @see #getName
     */
    public String getCodeName()
    {
        return codeName;
    }

    /**
     * Gets the next free sheet name in the workbook for a new sheet.
     *
     * @param bStartAt1 start searching at 1 instead of this+1
     * @param bNameSearch search among code names instead of sheet names
     * @see #getName
     */
    public String getNextAvailableSheetName(boolean bStartAt1, boolean bNameSearch)
    {
        // The search starts at 1, or at one past this sheet's index. For example, sheet index 2
        // tries the number 3 first. Numbers past 32768 wrap back to 1, and the loop returns only
        // once a free name turns up.
        int i = bStartAt1 ? 1 : 1 + sheetIndex;
        String temp = "Sheet%1";
        while (true)
        {
            String name = com.mirafen.util.TextFormatter.formatString(temp, Integer.toString(i));
            // Code names and display names are checked against separate lookups, so a name may be
            // free in one and taken in the other.
            if ( (bNameSearch ? m_book.findSheetByCodeName(name) == null : m_book.findSheet(name) == null) )
            {
                return name;
            }
            // Wrap around to 1 after the highest number
            if (++i > 32768)
            {
                i = 1;
            }
        }
    }

	/**
	 * Gets the numeric value of the cell specified.
	 *
	 * @param r the row location
	 * @param c the column location
	 * @return the numeric value
	 * @see #getLogical
	 * @see #getText(int,int)
	 * @see #setNumber(int,int,double)
	 */
    public double getNumber(int r, int c)
	{
		return getNumber(r, c, true);
	}

	/**
	 * Gets the protection flags of the sheet.
	 *
	 * @return the protection bits
	 * @see #isProtected
	 */
	public int getProtectionFlags()
	{
        return protectionFlags;
	}

	/**
	 * Gets the height of the given row.
	 *
	 * @param row the row of the height to be returned
	 * @return the row height
	 * @see #getRowOutlineLevel
	 * @see #getRowOutlineType
	 * @see #getRowText
	 * @see #getDefaultRowHeight
	 */
    public int getRowHeight(int row)
	{
        return m_rowInfo.getSize(row);
	}

	/**
	 * Gets the Excel row outline level setting.
	 *
	 * @param row the row of the outline entry
	 * @return the outline level
	 */
    public int getRowOutlineLevel(int row)
    {
		return m_rowInfo.getOutlineLevel(row);
	}

	/**
	 * Gets the Excel row outline type setting.
	 *
	 * @param row the row of the outline entry
	 * @return the outline type
	 */
    public short getRowOutlineType(int row)
    {
		return m_rowInfo.getOutlineType(row);
	}

    /**
     * Gets the text of a row.
     *
     * @param row the sheet row
     * @return a text string
     * @see #getRowHeight
     */
    public String getRowText(int row)
    {
        return cellNames.getText(row);
    }

    /**
     * Gets the sheet number for this sheet.
     *
     * @return the sheet number
     */
    public int getSheetNumber()
    {
        return sheetIndex;
    }

    /**
     * Gets the sheet type.
     *
     * @return the sheet type constant
     */
    public short getSheetType()
    {
        return m_eSheetType;
    }

    public boolean isCacheSheet()
    {
        return (getSheetType() == 3);
    }

	public void setHiddenState(short hiddenState, Records.DrawingOptions options)
	{
        // This overload skips the protection, range and last-visible-sheet checks, and does not
        // refresh views.
        fileFormatVersion = hiddenState;
	}

	/**
	 * Sets the sheet hidden state.
	 *
	 * @param hiddenState the hidden state of the sheet: 0 is visible; 1 and 2 are hidden states
	 * @exception CellException if the state is invalid or would hide every sheet
	 * @see #getHiddenState
	 */
    public void setHiddenState(short hiddenState)
    	throws CellException
    {
        // A protected book refuses any change to sheet visibility, even before the new value is
        // validated.
        if (m_book.isProtected())
        {
			throw new ShapeException(ShapeException.eBookIsProtected);
        }
        // Nothing happens when the state is unchanged, so the view infos are not refreshed and
        // nothing is invalidated.
        if (fileFormatVersion != hiddenState)
        {
            //Make sure you can't hide all worksheets in a book.
            if (hiddenState != 0)
            {
                if (hiddenState != 1 &&
                    hiddenState != 2)
                    throw new CellException((short) 2);
                // This walks the sheets from last to first looking for some other visible sheet.
                // If none is found the loop reaches 0 and throws, so a book can never end up with
                // every sheet hidden.
                int i = m_book.getSheetCount();
                while (true)
                {
                    if (i == 0)
                    {
                        throw new CellException((short) 56);
                   }
                   i--;
                   Sheet sheet = m_book.getSheetImpl(i);
                   if (sheet != this && sheet.getHiddenState() == 0)
                       break;
                }
            }
            fileFormatVersion = hiddenState;
            m_book.updateViewInfos();
            invalidateAll(false, false);
        }
    }

	/**
	 * Gets the text of the cell.
	 *
	 * @param r the row of the cell
	 * @param c the column of the cell
	 * @return a text string
	 * @see #getFormula
	 * @see #getFormattedText
	 * @see #getNumber(int,int)
	 */
    public String getText(int r, int c)
	{
        getText(r, c, true, m_tmpBuffer);
        return m_tmpBuffer.toString();
	}

	/**
	 * Gets the top-left text of the sheet.
	 *
	 * @return the top-left text
	 */
    public String getTopLeftText()
    {
        return topLeftText;
    }

	/**
	 * Gets the type of value for the given cell location.
	 *
	 * @param r the cell row
	 * @param c the cell column
	 * @return the cell type: 0 empty, 1 number, 2 text, 3 logical, 4 error;
	 *  negated for extended cells
	 */
	public short getType(int r, int c)
	{
		SheetCell cell = getCell(r, c);
		short e = 0;
		if (cell != null)
		{
			if (cell.isFormula())
            {
				// A formula cell triggers a recalc check first, so its reported type matches a
				// current result.
				m_book.checkRecalc(true);
            }
			if (cell.isNumber())
				e = 1;
			else if (cell.isText())
				e = 2;
			else if (cell.isLogical())
				e = 3;
			else if (cell.isError())
				e = 4;
 			// Extended cells report the negated type code. An empty cell stays 0 either way.
 			if (cell.isExtendedCell())
				e = (short) (-e);
 		}
		return e;
	}

   public SheetViewInfo getViewInfo()
   {
      SheetViewInfo info;

      // A new SheetViewInfo is created on each call and filled from the headless view info.
      info = new SheetViewInfo(this, m_book.headlessViewInfo);

      info.copy(getHeadlessSheetViewInfo());

      return info;
   }

	/**
	 * Returns true if all the given actions are allowed by the
	 * sheet protection.
	 *
	 * @param flags the actions to check
	 * @return the allowability of the actions
	 * @see #isProtected
	 */
	public boolean isAllowed(int flags)
	{
        // On an unprotected sheet every action is allowed. On a protected sheet only the
        // protection flags plus three fixed bits pass. For example, with protectionFlags 0, asking
        // for 0x4000001 leaves 0x4000000, which differs from the request, so the result is false.
        int allowed = flags;
		if( dirty )
			allowed &= getProtectionFlags() | 0x20000000 |
						0x8000000 | 0x4000000;
        return allowed == flags;
	}

	/**
	 * Determines if the cell is part of an array formula.
	 *
	 * @param r the row
	 * @param c the column
	 * @return true if the cell is an array formula
	 * @see #setArrayFormula
	 */
	public boolean isArrayFormula(int r, int c)
	{
        SheetCell cell = getCell(r, c);
        if (cell == null)
            return false;
        return cell.isArrayFormula();
	}

    /**
     * Determine if the given range has any cell that is part of an array formula.
     */
    private boolean hasArrayFormulaInRange(int r1, int c1, int r2, int c2)
    {
        // Every cell of the range is visited, so the cost grows with its area. It stops at the
        // first array formula cell.
        for (int row = r1; row <= r2; row++)
        {
            for (int col = c1; col <= c2; col++)
            {
                SheetCell cell = getCell(row, col);
                if (cell != null && cell.isArrayFormula())
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true for a chart sheet.
     */
    public boolean isChartSheet()
    {
        return (m_eSheetType == 1);
    }

	/**
	 * Returns true if the sheet is protected.
	 *
	 * @return the protection setting
	 * @see #isProtected
	 */
	public boolean isEnableProtection()
	{
		return isProtected();
	}

	/**
	 * Returns true if the sheet is protected from change.
	 *
	 * @return the protection setting
	 */
	public boolean isProtected()
	{
		// Protection state is kept in the field named dirty. isAllowed reads the same field.
		return dirty;
	}

	/**
	 * Returns true if the sheet is protected with a password.
	 *
	 * @return the protection setting
	 */
    public boolean isPasswordProtected()
    {
        // A password counts only while protection is on, so a stored password type alone does not
        // make this true.
        return dirty && passwordType != 0;
    }

	/**
	 * Returns true if Lotus evaluation is enabled.
	 *
	 * @return the Lotus evaluation setting
	 */
	public boolean isLotusEvaluation ()
	{
		return m_bLotusEvaluation;
	}

	/**
     * Removes the indicated object from the sheet.
	 *
	 * @param object the object to delete
	 * @see #addGRObject
	 * @see #getFirstGRObject
	 * @see #getNextGRObject
	 */
	public void removeGRObject(GRObject object)
		throws CellException
	{
        // A chart sheet refuses to delete objects of type 4. Every other object is handed to the
        // drawing for deletion.
        if (isChartSheet() && object.getType() == 4)
        {
            throwGeneral();
        }
        getDrawingImpl().deleteShape(object.getShapeImpl());
	}

    /**
    * Inserts an array formula into the given range.
    *
    * @param r1 the first row
    * @param c1 the first column
    * @param r2 the last row
    * @param c2 the last column
    * @param formula the array formula
    * @exception CellException
    * @see #isArrayFormula
    */
   public void setArrayFormula(int r1, int c1, int r2, int c2, String formula)
        throws CellException
    {
        try {
            m_tmpStringParser.init(formula);
            setArrayFormula(r1, c1, r2, c2, m_tmpStringParser,
                    m_book.getGroup().getBasicLocaleInfo(0x20000000));
        } catch (RuntimeException e) {
               throw new CellException(e);
        }
   }

	/**
	 * Sets the Excel column summary-before-detail flag.
	 *
	 * @param bSummaryFollowDetail the state flag
	 */
	public void setColSummaryBeforeDetail(boolean bSummaryFollowDetail)
	{
		// The whole sheet is invalidated because the outline layout depends on this flag.
		m_colInfo.setSummaryBeforeDetail(bSummaryFollowDetail);
		invalidateAll(false, true);
    }

	/**
	 * Sets the Excel column outline level of a group of columns.
	 *
	 * @param col1 the first column of the group
	 * @param col2 the last column of the group
	 * @param nOutlineLevel the outline level
	 * @param bCollapse the collapsed flag to be set
	 * @see #getColOutlineLevel
	 */
	public void setColOutlineLevel(int col1, int col2, int nOutlineLevel, boolean bCollapse)
		throws CellException
	{
		// The level change is bracketed by prepareChange and beginChange for the same column, and
		// the whole sheet is invalidated in between.
		prepareChange(false, true, 0, col1);
		m_colInfo.setOutlineLevel(col1, col2, nOutlineLevel, bCollapse);
		invalidateAll(false, true);
		beginChange(false, true, 0, col1);
	}

	/**
	 * Sets the Excel column outline collapsed state.
	 *
	 * @param col the column
	 * @param bCollapse the new collapsed state
	 * @see #setColOutlineLevel
	 */
	public void setColOutlineCollapsed(int col, boolean bCollapse)
		throws CellException
	{
		RowColInfo info = this.getColInfo(col);
		boolean bOldCollapse = info.isCollapsed();
		// The column info is changed only when the collapsed state actually differs.
		if (bOldCollapse != bCollapse)
		{
			m_colInfo.setCollapsed(col, bCollapse);
		}
	}
   private _Clear m_clearInstance;

   private _CopyRange m_copyInstance;

   SharedCellFormat[] m_formats;

   SharedCellFormat[] m_rowFormats;

   SharedCellFormat[] m_colFormats;

   int[] m_sortKeys;

   int m_sortKeyCount;


   private _Move m_moveInstance;


   /**
    * Target of setEntry(String, String).
    */
   Sheet m_refSheet;

   int m_refRow;

   int m_refCol;


   private int m_count;

   int m_sheetIndex;

   private final DrawingClientImpl m_drawingClient;


   private int m_iterationDepth;

   String m_topLeftText;


   private com.mirafen.util.Array m_objects;

   private com.mirafen.util.Array m_objectsEx;

   private DataTable m_table;

   private final SheetViewInfoCollection m_viewInfos;

   boolean m_checkSheetName;

   boolean m_lockChecked = false;


   public void setColText(int col, String text) throws CellException {
      cellStyles2.setText(col, text);
      // A null text removes the column's text, and the list is then shrunk.
      if (text == null) {
         cellStyles2.shrink();
      }
      invalidateAll(false, false);
   }


   /**
    * Set protection of sheet.
    */
   public void setEnableProtection(boolean lock) {
      // This throws even when lock is true, so a password-protected sheet can be neither
      // unprotected nor re-protected without its password.
      if (dirty && passwordType != 0) {
         // It's an error to disable protection if the
         // sheet is protected by a password.
         throw new RuntimeException("Invalid password.");
      } else {
         dirty = lock;
         if (lock) {
            protectionFlags = 17408;
            hasPasswordFlag = true;
         }
         // Enabling through this overload always drops the password. Disabling keeps the earlier
         // allow flags.
         passwordType = 0;
      }
      m_book.modified(true);
      m_book.invalidate(131072);
   }


   /**
    * Set protection of sheet with password.
    */
   public void setEnableProtection(boolean lock, String password) throws CellException {
      try {
         setProtection(lock, password, 17408);
      }
      catch (RuntimeException e) {
         throw new CellException(e);
      }
   }


   /**
    * Set protection of sheet with password.
    */
   public void setProtection(boolean protect, String password, int allowFlags) throws ShapeException, FormulaParseException {
      short type = 0;
      if (password != null && password.length() > 0) {
         com.mirafen.util.TextConverter conv = LocaleUtils.getTextConverter(m_book.getGroup());
         CharBuffer cb = new CharBuffer(password);
         // Two bytes per char is assumed to hold the converted password. An empty or null password
         // leaves type 0, so no password is set.
         byte[] bytes = new byte[password.length() * 2];
         int encLength = conv.fromUnicode(bytes, cb, 0, cb.m_nLength);
         type = PasswordCrypto.encryptPassword(bytes, encLength, false);
      }

      // its okay to change protection flags if currently disabled.
      if (dirty && passwordType != 0 && passwordType != type) {
         throw new RuntimeException("Invalid password.");
      }
      dirty = protect;
      if (dirty) {
         protectionFlags = allowFlags;
         hasPasswordFlag = true;
      }
      // The hash is kept only while protected. Unprotecting always clears it.
      passwordType = dirty ? type : 0;
      m_book.modified(true);
      m_book.invalidate(131072);
   }


   /**
    * Packs the protection state into one int and turns protection off: low 16 bits hold the
    * password hash and bit 31 is set when protection was on. A hash of 0x1234 on a protected sheet
    * gives 0x80001234.
    */
   public int suspendProtection() {
      // Masking keeps a negative hash from sign-extending into bit 31; a hash of (short)-1 packs
      // as 0xFFFF, not 0xFFFFFFFF.
      int prot = passwordType & 0xffff;
      if (dirty) {
         prot |= 0x80000000;
      }
      dirty = false;
      passwordType = 0;
      return prot;
   }


   /**
    * Reverses suspendProtection: the low 16 bits become the password hash and any bit from 31
    * upward turns protection back on. An int from suspendProtection sign-extends to a long that
    * keeps this test true. The allow flags are left as they are.
    */
   public void resumeProtection(long prot) {
      passwordType = (short)(prot & 0xffff);
      dirty = (prot & (~0x7fffffff)) != 0;
   }


   /**
    * Sets the text, date, or formula in the given cell.
    */
   public void setEntry(int row, int col, String entry) throws CellException {
      LocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo();
      FormulaContext context = null;
      enter(context, localeInfo, row, col, m_tmpBuffer.init(entry));
   }


   /**
    * Sets the text, date or formula for the given cells.
    */
   public void setEntry(String range, String entry) throws CellException {
      // setRefCell fills refSheet, refRow and refCol. Only that one cell receives the entry, and
      // the reference is released afterwards.
      setRefCell(range);
      refSheet.setEntry(refRow, refCol, entry);
      clearRefCell();
   }


   /**
    * Sets the text, date or formula for the given cells.
    */
   public void setFormula(int row, int col, String formula) throws CellException {
      m_tmpStringParser.init(formula);
      setFormula(row, col, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
   }


   /**
    * Implements Cell.setLogical.
    */
   public void setLogical(int row, int col, boolean value) throws CellException {
      // Only the extended-anchor lock check (bit 8) runs here. The cell-format lock test (bit 1)
      // is not requested.
      checkLocked(row, col, row, col, (short) 8);
      if (prepareAnchors()) {
         EntryInfo cl = appendEntry();
         cl.m_value.setValue(value);
         // A true result means an anchor has taken the value, and no cell is written.
         if (handleAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      SheetCell cell = newCell(row, col, false, true, true);
      cell.setValue(value);
   }


   public void setLotusEvaluation(boolean lotusEval) {
      // Calculation is reset only when the setting changes.
      if (m_bLotusEvaluation != lotusEval) {
         m_bLotusEvaluation = lotusEval;
         m_book.modified(true);
         resetCalculation();
      }
   }


   /**
    * Same as setNumber except does not perform anchor processing.
    */
   public void setNumberDirect(int row, int col, double value) {
      SheetCell cell = newCell(row, col, false, true, true);
      cell.setValue(value);
      // With precision as displayed, the stored value is rounded through the cell's number format.
      if (m_book.isPrecisionAsDisplayed()) {
         cell.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), cell);
      }
   }


   /**
    * Implements Cell.setNumber.
    */
   public void setNumber(int row, int col, double value) throws ShapeException, EditException, CellException {
      // Only the extended-anchor lock check (bit 8) runs here, as in setLogical.
      checkLocked(row, col, row, col, (short) 8);
      if (prepareAnchors()) {
         EntryInfo cl = appendEntry();
         cl.m_value.setValue(value);
         if (handleAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      setNumberDirect(row, col, value);
   }


   /**
    * Determines whether to display rows outlined above or below
    * the detail rows.
    */
   public void setRowSummaryBeforeDetail(boolean above) {
      m_rowInfo.setSummaryBeforeDetail(above);
      invalidateAll(false, true);
   }


   /**
    * Implements Cell.setRowOutlineLevel.
    */
   public void setRowOutlineLevel(int row, int level, int size, boolean bHidden) throws CellException {
      // The book lock is released in finally, even when a step between prepareChange and
      // beginChange throws.
      m_book.getLock();

      try {
         prepareChange(true, false, row, 0);
         m_rowInfo.setOutlineLevel(row, level, size, bHidden);
         invalidateAll(false, true);
         beginChange(true, false, row, 0);
      }
      finally {
         m_book.releaseLock();
      }
   }


   /**
    * Implements Cell.setRowOutlineCollapsed.
    */
   public void setRowOutlineCollapsed(int row, boolean isCollapsed) throws CellException {
      // The row info is updated only when the collapsed state actually changes.
      if (getRowInfo(row).isCollapsed() != isCollapsed) {
         m_rowInfo.setCollapsed(row, isCollapsed);
      }
   }


   /**
    * Implements Cell.setRowText.
    */
   public void setRowText(int row, String text) throws CellException {
      cellNames.setText(row, text);
      // A null text removes the row's text, and the list is then shrunk.
      if (text == null) {
         cellNames.shrink();
      }
      updateRows(row, row, true, false);
   }


   /**
    * Validates a sheet name.  Throws NameException if the
    * given name is not a valid sheet name.
    */
   public static void checkInvalidSheetName(String newName) throws NameException {
      // A null name passes without an exception. Only non-null names are checked.
      if (newName != null) {
         boolean invalid = false;
         // Names must be 1 to 31 characters. The listed characters are rejected anywhere in the
         // name, and an apostrophe is rejected at either end.
         if (newName.length() < 1 || newName.length() > 31) {
           invalid = true;
         } else if (newName.indexOf(':') >= 0 ||
                    newName.indexOf('\\') >= 0 ||
                    newName.indexOf('/') >= 0 ||
                    newName.indexOf('?') >= 0 ||
                    newName.indexOf('*') >= 0 ||
                    newName.indexOf('[') >= 0 ||
                    newName.indexOf(']') >= 0 ||
                    newName.startsWith("'") || newName.endsWith("'")) {
            invalid = true;
         }
         if (invalid) {
            throw new NameException(NameException.eInvalidSheetName);
         }
      }
   }


   /**
    * Checks for duplicate sheet name.
    */
   private void checkDuplicateName(String newName) throws DuplicateNameErrors {
      int sheetCount = m_book.getSheetCount();
      while (sheetCount-- > 0) {
         Sheet sheet = m_book.getSheetImpl(sheetCount);
         // The sheet itself and sheets without a name are skipped, so renaming a sheet to its
         // current name does not fail.
         if (sheet != this && sheet.getName() != null) {
            if (sheet.isName(newName)) {
               throw new DuplicateNameErrors(DuplicateNameErrors.eDuplicateSheetName);
            }
         }
      }
   }


   private void validateSheetName(String newName) throws NameException, DuplicateNameErrors {
      checkInvalidSheetName(newName);
      checkDuplicateName(newName);
   }


   /**
    * Sets the user visible name of this sheet.  This method will
    * thrown an exception if the sheet name is not valid.  The
    * sheet name must not start with or end in a apostrophe.
    * The following characters are not allowed in sheet names:
    * :, \, /, ?, *, [, ]  The name should be 1 to 31 characters.
    */
   public void setName(String newName) throws CellException {
      // Validation comes first, so an invalid or duplicate name leaves the sheet unchanged.
      validateSheetName(newName);
      setNameInternal(newName, true, true);
   }


   /**
    * Sets the code name of this sheet.
    */
   public void setCodeName(String newCodeName) throws CellException {
      m_book.checkCodeName(newCodeName, this);
      codeName = newCodeName;
   }


   /**
    * Unlike setCodeName, this skips the book's code-name check.
    */
   public void setCodeNameDirect(String newCodeName) throws CellException {
      codeName = newCodeName;
   }


   /**
    * Set type of sheet.
    */
   public void setSheetType(short type) {
      m_eSheetType = type;
   }


   /**
    * Set text of cell.
    */
   public void setText(int row, int col, String text) throws ShapeException, EditException, CellException {
      // Only the extended-anchor lock check (bit 8) runs here, as in setLogical.
      checkLocked(row, col, row, col, (short) 8);
      // Text longer than 32767 characters is rejected with code 25. Null text is allowed.
      if (text != null && text.length() > 32767) {
         throw new CellException((short) 25);
      }
      if (prepareAnchors()) {
         EntryInfo cl = appendEntry();
         cl.m_value.setText(text);
         if (handleAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      SheetCell cell = newCell(row, col, false, true, true);
      // Any previous value is removed before the text is stored.
      cell.clearValue();
      cell.setText(text);
   }


   /*
    * Sets the "Top Left Text" string of this sheet.
    */
   public void setTopLeftText(String topLeftText) {
      this.topLeftText = topLeftText;
      invalidateAll(false, false);
   }


   public void setHeadlessSheetViewInfo(SheetViewInfo viewInfo) {
      getHeadlessSheetViewInfo().copy(viewInfo);
      m_book.modified(false);
   }


   /*
    * Checks whether the specified cell is locked.
    * If the cell is not allocated by the sheet then
    * it searches up for the row format and then up for the col format.
    * @return true, if cell is locked for edit.
    */
   public boolean isCellLocked(int row, int col) {
      SheetCell cell = getCell(row, col);
      SharedCellFormat prop;
      // A cell with no entry takes its lock from the row format when that format uses its own
      // locked and hidden settings, and from the column format otherwise.
      if (cell == null) {
         RowColInfo ri = getRowInfo(row);
         prop = ri.getFormat();
         if (!prop.isUseLockedAndHidden()) {
            ri = getColInfo(col);
            prop = ri.getFormat();
         }
      } else {
         prop = cell.getFormat();
      }
      return prop.isLocked();
   }


   /**
    * Verifies that the specified range may be changed.  Throws if a
    * locked cell, a partial array formula or a blocking anchor is hit.
    */
   public void checkLocked(int row1, int col1, int row2, int col2, short checks) throws CellException, EditException {
      // Each check is opt-in by a bit of checks: 1 tests cell locks unless isAllowed(268435456), 2
      // rejects partial array formulas only while recalculation is allowed, 4 checks anchors, 8,
      // 0x10 and 0x20 check extended anchors, and 0x4000 is passed on to them.
      int checkLocked = (checks & 1) != 0 && !isAllowed(268435456) ? 1 : 0;
      int checkArray = (checks & 2) != 0 && m_book.isRecalcAllowed() ? 1 : 0;
      boolean bAskGUI = (checks & 0x4000) != 0;

      if ((checkLocked | checkArray) != 0) {
         // When lock checking is on and isAllowed(536870912) is false, this throws before any cell
         // is looked at.
         if (checkLocked != 0 && !isAllowed(536870912)) {
            throw new CellException((short) 29, "Locked cells cannot be modified.");
         }

         int maxColPlus1 = col2;
         int row = row1;
         int lastRow = row2;
         // Only allocated rows are scanned here; rows after getRow2() are handled by the run-based
         // loop below.
         if (lastRow > getRow2()) {
            lastRow = getRow2();
         }
         for (; row <= lastRow; row++) {
            int col = col1;
            int maxCol2 = col2;
            CellArray rowHandler = m_rows.get(row);
            if (rowHandler != null) {
               if (maxCol2 > rowHandler.getCell2()) {
                  maxCol2 = rowHandler.getCell2();
               }
               for (; col <= maxCol2; col++) {
                  SheetCell cell = rowHandler.m_cells[col];
                  if (checkLocked != 0) {
                     SharedCellFormat prop;
                     if (cell == null) {
                        prop = getRowInfo(row).getFormat();
                        if (!prop.isUseLockedAndHidden()) {
                           prop = getColInfo(col).getFormat();
                        }
                     } else {
                        prop = cell.getFormat();
                     }

                     if (prop.isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                  }
                  if (cell != null && checkArray != 0 && cell.isArrayFormula()) {
                     Formula formula = cell.getFormula();
                     // An array formula that reaches outside the range would be edited only in
                     // part, so it is rejected.
                     if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2 || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                        throw new EditException(EditException.ePartialArrayFormula);
                     }
                  }
               }
            }

            // "col" points to the first column after the allocated cells of this row.
            if (checkLocked != 0 && col <= col2) {
               SharedCellFormat rowProp = getRowInfo(row).getFormat();
               if (rowProp.isUseLockedAndHidden()) {
                  if (rowProp.isLocked()) {
                     throw new CellException((short) 29, "Locked cells cannot be modified.");
                  }
               } else if (col <= maxColPlus1) {
                  int saveCol = maxColPlus1;
                  maxColPlus1 = col - 1;
                  do {
                     RowColInfo ci = getColInfo(col);
                     if (ci.getFormat().isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                     // getLastRC() ends a run of columns that share one info, so each run is
                     // tested once. For example, one info covering columns 5 to 9 moves col from 5
                     // to 10.
                     col = ci.getLastRC() + 1;
                  } while (col <= saveCol);
               }
            }
         }

         // check remaining rows without allocated cells.
         if (checkLocked != 0) {
            RowColInfo ri;
            // Rows are walked by row-info runs rather than one at a time, which keeps a
            // whole-sheet range cheap to check.
            for (; row <= row2; row = ri.getLastRC() + 1) {
               ri = getRowInfo(row);
               if (ri.getFormat().isUseLockedAndHidden()) {
                  if (ri.getFormat().isLocked()) {
                     throw new CellException((short) 29, "Locked cells cannot be modified.");
                  }
               } else if (col1 <= maxColPlus1) {
                  RowColInfo ci;
                  for (int c = col1; c <= maxColPlus1; c = ci.getLastRC() + 1) {
                     ci = getColInfo(c);
                     if (ci.getFormat().isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                  }
                  // Columns already checked are not walked again for the following rows.
                  maxColPlus1 = col1;
               }
            }
         }
      }

      // anchors.
      if ((checks & 4) != 0) {
         CellAnchor.Params p = CellAnchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
         SpatialIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
         while (it.next()) {
            CellAnchor anchor = (CellAnchor)it.get();
            // Only anchors that straddle the range edge are asked to check a partial change.
            // Anchors fully inside the range are changed as a whole.
            if (!anchor.isContainedBy(row1, col1, row2, col2)) {
               anchor.checkPartialChange(p);
            }
         }
         it.release();
      }

      // extended anchors.
      if ((checks & 0x38) != 0) {
         int checkCellLocked = (checks & 8) != 0 ? 1 : 0;
         int checkNewArray = (checks & 0x10) != 0 ? 1 : 0;
         int checkMultiSheet = (checks & 0x20) != 0 ? 1 : 0;

         SpatialIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
         while (it.next()) {
            ExtendedAnchor xanchor = (ExtendedAnchor)it.get();
            if (checkCellLocked != 0) {
               xanchor.checkLocked(row1, col1, row2, col2, bAskGUI);
            }
            if (checkNewArray != 0) {
               xanchor.checkNewArrayFormula(row1, col1, row2, col2);
            }
            if (checkMultiSheet != 0) {
               xanchor.checkMultiSheetCellEdit(row1, col1, row2, col2);
            }
         }
         it.release();
      }
   }


   /**
    * Trims the rows row1 to row2 after cells were removed from them (FormatApplier drops cells
    * left empty with the default format).
    */
   void cleanUpEmptyCells(int row1, int row2) {
      int lastRow = Math.min(row2, getRowCount() - 1);
      for (int row = Math.max(row1, 0); row <= lastRow; row++) {
         if (m_rows.get(row) != null) {
            m_rows.shrink(row);
         }
      }
   }


   /**
    * The source cell's formula, copied for the cell at row and col of this sheet as one repeat
    * of the copy (resolveFormula: an array formula keeps its part within the copied range): what
    * the context copies for it is forgotten afterwards, so the next cell of a tiled paste gets
    * copies of its own.
    */
   protected Formula beginIteration(int row, int col, SheetCell srcCell, CopyInfo context) {
      context.beginIteration();
      try {
         return resolveFormula(row, col, srcCell, context);
      } finally {
         context.endIteration();
      }
   }


   /**
    * True when an array formula within the range reaches outside it, so that a copy of the range
    * would take only part of it.
    */
   protected boolean hasPartialArrayFormula(int row1, int col1, int row2, int col2) {
      int lastRow = Math.min(row2, getRowCount() - 1);
      for (int row = Math.max(row1, 0); row <= lastRow; row++) {
         CellArray cells = m_rows.get(row);
         if (cells == null) {
            continue;
         }
         int lastCol = Math.min(col2, cells.getColCount() - 1);
         for (int col = Math.max(col1, 0); col <= lastCol; col++) {
            SheetCell cell = cells.m_cells[col];
            if (cell != null && cell.isArrayFormula()) {
               Formula formula = cell.getFormula();
               if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2 || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                  return true;
               }
            }
         }
      }
      return false;
   }


   public void checkAllowed(int what) throws ShapeException {
      if (!isAllowed(what)) {
         throw new ShapeException(ShapeException.eSheetIsProtected);
      }
   }


   public void clear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills) throws ShapeException, EditException, CellException {
      clearAndFinish(row1, col1, row2, col2, keepText, how, when, mergeFills, true, false, false);
   }


   /**
    * Begins clear operation but does not perform to allow
    * checking for locked cells, filters anchors, etc.
    */
   public void prepareForClear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills) throws CellException, EditException {
      // Only the _Clear object is built here. The caller may run lock and anchor checks before
      // calling finishClear.
      beginClear(row1, col1, row2, col2, keepText, how, when, mergeFills, true, false, false);
   }


   /**
    * Prepare Clear operation.  Creates the _Clear object but does
    * not perform the clear.
    */
   private void beginClear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills, boolean updateCalc, boolean clearNotes, boolean fromEdit) throws CellException, EditException {
      prepareEdit();

      m_clearInstance = new _Clear(row1, col1, row2, col2, keepText, how, when, mergeFills, updateCalc, clearNotes, fromEdit);
   }


   /**
    * Drops a clear or copy that an earlier edit left pending, before a new one is made.
    */
   private void prepareEdit() {
      cleanupClear();
      cleanupCopyRange();
   }


   public void cleanupClear() {
      // Safe to call with no pending clear. Anchor hits are reset before the instance is dropped.
      if (m_clearInstance != null) {
         m_clearInstance.release();
         m_clearInstance = null;
      }
   }


   /**
    * Implements Sheet.clear.
    */
   public void clearAndFinish(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills, boolean updateCalc, boolean clearNotes, boolean fromEdit) throws CellException, EditException {
      beginClear(row1, col1, row2, col2, keepText, how, when, mergeFills, updateCalc, clearNotes, fromEdit);
      finishClear();
   }


   /*
    * Does 2nd half of clear.
    */
   public void finishClear() {
      m_clearInstance.execute();
      cleanupClear();
   }


   /**
    * Updates the dependency graph tree and handles
    * links to updated range.
    */
   private void fixupCalcEngine(Book src, int oldRow1, int oldCol1, int oldRow2, int oldCol2, int rowOff, int colOff, Book dest, int newRow1, int newCol1, int newRow2, int newCol2, int update, int relToTopLeft, int copyFlags, boolean fixupLinks) {
      // Nothing is updated when the book has no calc engine or fixupLinks is false.
      if (m_book.getCalcEngine() != null && fixupLinks) {
         m_book.getCalcEngine().fixup(src, oldRow1, oldCol1, oldRow2, oldCol2, rowOff, colOff, dest, newRow1, newCol1, newRow2, newCol2, update, relToTopLeft, copyFlags);
      }
   }


   /**
    * Checks whether a merged cell range partly overlaps the given range.
    */
   public boolean hasIntersectingMergedCells(int row1, int col1, int row2, int col2) {
      CellAnchor anchor = m_anchors.getAnchorsLinkedList(CellAnchor.eMergedCell, row1, col1, row2, col2);
      while (anchor != null) {
         // Only merged ranges that overlap the given range without lying fully inside it count.
         if (!anchor.isContainedBy(row1, col1, row2, col2) && anchor.intersects(row1, col1, row2, col2)) {
            return true;
         }
         anchor = anchor.getNextHit();
      }
      return false;
   }


   /*
    * Prepare copy range operation.  The second half, after "checkLocked",
    * is run in finishCopyRange().
    */
   public void prepareForCopyRange(TAreaConst tani, Sheet sheet, TAreaConst tanto, Sheet sheet2, short copyFilters, boolean bTrans, short pasteType, boolean guiOperation, boolean unused, boolean includeNames) throws CellException, EditException, CopyPasteException {
      prepareEdit();
      m_copyInstance = new _CopyRange(tani, sheet, tanto, sheet2, copyFilters, bTrans, pasteType, guiOperation, unused, includeNames);
   }


   public void cleanupCopyRange() {
      // Safe to call with no pending copy. Hits are released before the instance is dropped.
      if (m_copyInstance != null) {
         m_copyInstance.releaseHits();
         m_copyInstance = null;
      }
   }


   public void copyRange(TAreaConst tani, Sheet sheet, TAreaConst tanto, Sheet sheet2, short copyFilters, boolean bTrans, short pasteType, boolean guiOperation) throws CellException {
      copyRange(tani, sheet, tanto, sheet2, copyFilters, bTrans, pasteType, guiOperation, false);
   }


   /**
    * Copies the contents of the given range to the receiver
    * beginning at the upper left corner of the given dest.
    */
   public void copyRange(TAreaConst src, Sheet srcSheet, TAreaConst dest, Sheet destSheet, short copyFlags, boolean transposed, short pasteFlags, boolean guiOperation, boolean unused) throws CellException, EditException, FormulaParseException, CopyPasteException {
      prepareForCopyRange(src, srcSheet, dest, destSheet, copyFlags, transposed, pasteFlags, guiOperation, unused, false);
      finishCopyRange();
   }


   public void copyRange(TAreaConst src, Sheet srcSheet, TAreaConst dest, Sheet destSheet, short copyFlags, boolean transposed, short pasteFlags, boolean guiOperation, boolean unused, boolean includeNames) throws CellException {
      prepareForCopyRange(src, srcSheet, dest, destSheet, copyFlags, transposed, pasteFlags, guiOperation, unused, includeNames);
      finishCopyRange();
   }


   /*
    * Performs the second half of copy after lock checking.
    */
   public void finishCopyRange() throws CellException {
      m_copyInstance.doCopy();
      cleanupCopyRange();
   }


   /**
    * Returns and allocates (if needed) an object containing column
    * and format information.
    */
   public RowColInfo getColInfo(int col) {
      return m_colInfo.getInfo(col);
   }


   /**
    * Returns and allocates (if needed) an object containing row
    * and format information.
    */
   public RowColInfo getRowInfo(int row) {
      return m_rowInfo.getInfo(row);
   }


   /**
    * Returns the cell's format, or a temporary format when there is no cell.
    */
   public SharedCellFormat getTmpFormat(SheetCell cellDefn, int row, int col, int numFormat) {
      if (cellDefn == null) {
         return getTmpFormat(row, col, numFormat);
      } else {
         // The cell's own format object is returned, not a temporary one.
         return cellDefn.m_format;
      }
   }


   @Override
   public void clear() {
      clearSheet(false);
   }


   @Override
   protected com.mirafen.util.Copyable newInstanceEx(com.mirafen.util.ComputeContext context) {
      return new Sheet(this, context);
   }

   /**
    * On the rollback of an undo, the snapshot's copy is the sheet it was taken of, restored in
    * place (a region's undo restores only the region's rows), as its cells are.
    */
   @Override
   public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext context) {
      if (context.isUndoRollback() && undoSource != null)
         return undoSource;
      return super.newInstance(context);
   }


   /**
    * Compares two rows or columns by the current sort keys.
    */
   public int compare(int row1, int row2) {
      int result = 0;
      int i,j;
      int index1 = row1;
      int index2 = row2;

      // More than one sort key takes three comparison passes.
      int passes = (m_sortKeyCount <= 1) ? 1 : 3;
      for (j = 0; j < passes; j++) {
         for (i = 0; i < m_sortKeyCount; i++) {
            int sortBy = m_sortKeys[i];
            if (sortBy < 0) {
               sortBy = -sortBy;
            }

            SheetCell cell1;
            SheetCell cell2;
            if (dirtyFlag) {
               // Keys are 1-based offsets from the sorted area. A key of -2 with dirtyFlag set and
               // an area starting at column 3 compares column 4 in descending order.
               int col = dirtyArea.getCol1() + sortBy - 1;
               cell1 = getCell(index1, col);
               cell2 = getCell(index2, col);
            } else {
               int row = dirtyArea.getRow1() + sortBy - 1;
               cell1 = getCell(row, index1);
               cell2 = getCell(row, index2);
            }
            if (cell1 != null && !cell1.isEmpty()) {
               if (cell2 == null || cell2.isEmpty()) {
                  // An empty cell always sorts after a filled one. This return comes before the
                  // sign flip, so descending keys keep empty cells last too.
                  return -1;
               }
               if (passes <= 1) {
                  result = cell1.compare(m_book.getGroup(), cell2, true, true);
               } else {
                  result = cell1.multiPassCompare(j, m_book.getGroup(), cell2, true, true);
               }
            } else {
               if (cell2 != null && !cell2.isEmpty()) {
                  return 1;
               }
               result = 0;
            }
            if (result != 0) {
               if (m_sortKeys[i] < 0) {
                  result = -result;
               }
               break;
            }
         }
         if (result != 0) {
            break;
         }
      }
      if (result == 0) {
         // Equal rows keep their original order, which makes the sort stable.
         result = index1 - index2; // use index order.
      }
      return result;
   }


   /**
    * Copies the given view info to the other view infos of this sheet.
    */
   public void propagateViewInfo(SheetViewInfo viewInfo) {
      CopyInfo copyInfo = new CopyInfo();
      applyViewInfo(viewInfo, copyInfo);
   }


   void applyViewInfo(SheetViewInfo viewInfo, CopyInfo copyInfo) {
      Sheet newOwner = viewInfo.getSheet();
      // A view info owned by another sheet needs this sheet mapped to its owner so that references
      // are copied across.
      if (newOwner != this) {
         copyInfo.mapSheet(this, newOwner);
      }

      int i = m_viewInfos.getViewInfoCount();
      while (i-- > 0) {
         SheetViewInfo vi = m_viewInfos.getViewInfo2(i);
         // The source view info is skipped. Every other view info is copied from it within its own
         // iteration.
         if (vi != viewInfo) {
            copyInfo.beginIteration();
            vi.copy(viewInfo, copyInfo);
            copyInfo.endIteration();
         }
      }
   }

    SharedCellFormat[] crInfo;

    TArea tmpArea;

    boolean pendingFlag;

    int[] rowIndices;

    int[] indexBuffer;

    short[] sXFArray;

    private SheetCell pendingCell;

    private _CopyRange copyRange;

    private _Move moveOp;

    EntryInfo lastEntry;

    String tempName;

    private ObjectTable calcRCFromLPosPixels;

    private ObjectTable calcRCFromLPosTwips;

    private com.mirafen.util.Array rowCache;

    private com.mirafen.util.Array cellCache;

    private com.mirafen.util.Array anchorCache;

    private ObjectTable codeNameCache;

    private boolean editCopyFlag;

    private final SheetViewInfoCollection editCutInfos;

    SharedCellFormat bsCellV;

    SharedCellFormat bsCellW;

    CellFormat interruptFormat;


    @Override
    protected void copyEx(Copyable source, CopyRequest request, CopyOperation op) {
        Sheet s = (Sheet) source;
        s.ensureDefaultFormats();
        com.mirafen.util.StrategyCopyContext context = request;
        CopyInfo ciEx = (context instanceof CopyInfo) ? (CopyInfo) context : new CopyInfo(request);
        ciEx.setSheets(this, s);
        boolean copyCells = !ciEx.isUndoNonCell();
        boolean copyRange = ciEx.isUndoRegion();
        boolean subset = request.getSubset() == null;
        boolean inRange = subset || (request.getSubset() == DrawingGroup.COPY_SUBSET);

        CopyOperation.CopyMethod fieldCopier;
        fieldCopier = op.borrowedFinal();
        if (subset) {
            fieldCopier.copy(s.m_book, m_book, request);
        }

        fieldCopier = op.peculiar();
        if (subset) {
            autoHeightFirst = fieldCopier.assign(s.autoHeightFirst, autoHeightFirst, request);
            autoHeightLast = fieldCopier.assign(s.autoHeightLast, autoHeightLast, request);
            lastEntry = (EntryInfo) fieldCopier.clone(s.lastEntry, lastEntry, request);
        }

        sheetIndex = op.identity(request).assign(s.sheetIndex, sheetIndex, request);

        fieldCopier = op.full();
        if (subset) {
            m_bLotusEvaluation = fieldCopier.assign(s.m_bLotusEvaluation, m_bLotusEvaluation, request);
            dirty = fieldCopier.assign(s.dirty, dirty, request);
            protectionFlags = fieldCopier.assign(s.protectionFlags, protectionFlags, request);
            hasPasswordFlag = fieldCopier.assign(s.hasPasswordFlag, hasPasswordFlag, request);
            passwordType = fieldCopier.assign(s.passwordType, passwordType, request);
            beginIteration = fieldCopier.assign(s.beginIteration, beginIteration, request);
            fileFormatVersion = fieldCopier.assign(s.fileFormatVersion, fileFormatVersion, request);
            m_eSheetType = fieldCopier.assign(s.m_eSheetType, m_eSheetType, request);
            tempName = (String) fieldCopier.assign(s.tempName, tempName, request);
            cellNames = (CellTextArray) fieldCopier.clone(s.cellNames, cellNames, request);
            cellStyles2 = (CellTextArray) fieldCopier.clone(s.cellStyles2, cellStyles2, request);

            sheetName = (String) fieldCopier.assign(s.sheetName, sheetName, request);
            codeName = (String) fieldCopier.assign(s.codeName, codeName, request);
            if (copyCells) {
                m_rowInfo = (RowColInfoChain) fieldCopier.clone(s.m_rowInfo, m_rowInfo, request);
                m_colInfo = (RowColInfoChain) fieldCopier.clone(s.m_colInfo, m_colInfo, request);
            }
            if (copyRange && op.isCopy()) { // undo: copy only the rows of the undo region
                int srcRows = s.getRowCount();

                m_rows.setSize(srcRows, true);
                CellArray.Array src = s.m_rows;
                CellArray.Array tar = m_rows;
                if (ciEx.isUndoRollback()) {
                    AreaSet region = ciEx.getUndoRegion();
                    for (int a = 0; a < region.getAreaCount(); a++) {

                        TAreaConst area = region.getAreaConst(a);
                        for (int i = area.getRow1(); i <= area.getRow2() && i < srcRows; i++) {
                            CellArray srcRow = src.get(i);

                            if (srcRow != null) {
                                initRow(i).copy(srcRow, request);
                            } else {
                                tar.setObject(i, null);
                            }
                        }
                    }
                } else {
                    // copy only the rows missing in the target
                    AreaSet region = ciEx.getUndoRegion();
                    for (int a = 0; a < region.getAreaCount(); a++) {

                        TAreaConst area = region.getAreaConst(a);

                        for (int i = area.getRow1(); i <= area.getRow2() && i < srcRows; i++) {
                            CellArray srcRow = src.get(i);

                            if (srcRow != null && tar.get(i) == null) {
                                initRow(i).copy(srcRow, request);
                            }
                        }
                    }
                }
            } else {
                if (copyCells) {
                    fieldCopier.copy(s.m_rows, m_rows, request);
                }

            }
            rowSpan = fieldCopier.assign(s.rowSpan, rowSpan, request);
        }

        // the old anchors leave the sheet before the conditional formats, hyperlinks and anchors
        // are copied, or a format or link copied into would leave it with them
        if (inRange && op.isCopy())
            m_anchors.clear();
        fieldCopier.copy(s.m_conditionalFormatInfos, m_conditionalFormatInfos, request);
        fieldCopier.copy(s.m_datavValidations, m_datavValidations, request);

        if (inRange) {
            fieldCopier.copy(s.calcRCFromLPosPixels, calcRCFromLPosPixels, request);
            fieldCopier.copy(s.calcRCFromLPosTwips, calcRCFromLPosTwips, request);
        }

        if (subset) {
            fieldCopier.copy(s.cellCache, cellCache, request);
            fieldCopier.copy(s.anchorCache, anchorCache, request);
            printInfo = (PrintInfo) fieldCopier.clone(s.printInfo, printInfo, request);
            fieldCopier.copy(s.codeNameCache, codeNameCache, request);
            editCopyFlag = fieldCopier.assign(s.editCopyFlag, editCopyFlag, request);
        }

        fieldCopier.copy(s.rowCache, rowCache, request);

        fieldCopier.copy(s.editCutInfos, editCutInfos, request);

        super.copyEx(source, request, op);
        CopyOperation.CopyMethod objectCloner = op.borrowed();
        if (subset) {
            baseFormat = (SharedCellFormat) objectCloner.clone(s.baseFormat, baseFormat, request);
            bsCellV = (SharedCellFormat) objectCloner.clone(s.bsCellV, bsCellV, request);
            bsCellW = (SharedCellFormat) objectCloner.clone(s.bsCellW, bsCellW, request);
            interruptFormat = (CellFormat) objectCloner.clone(s.interruptFormat, interruptFormat, request);
        }

        // An undo snapshot keeps a copy of the drawing, with its charts' and controls' formulas,
        // which its rollback copies back in place.
        if (inRange && ciEx.isUndoSave())
            copyDrawing(s, request);
        else if (inRange && ciEx.isUndoRollback() && s.hasDrawing())
            getDrawingImpl().copy(s.getDrawingImpl(), request);
        // the validation box is the copy's own, or none when the copied drawing does not hold it
        if (inRange && (ciEx.isUndoSave() || ciEx.isUndoRollback() && s.hasDrawing())) {
            Object box = s.validationBox == null ? null : request.getDstCopy(s.validationBox.getShapeImpl());
            validationBox = box == null ? null : new GRObject((ShapeImpl) box);
        }
        // the data filter goes with the copy, on the copies of its buttons and anchors
        if (subset && op.isCopy() && s.hasDataFilter())
            getDataFilter().copy(s.getDataFilter(), request);
        if (inRange) {
            objectCloner.copy(s.m_shapes, m_shapes, request);
            // the anchors of the copy look up the copy's hyperlinks, so these come first
            op.full().copy(s.hyperlinks, hyperlinks, request);
            objectCloner.copy(s.m_anchors, m_anchors, request);
            objectCloner.copy(s.m_anchorsEx, m_anchorsEx, request);
        }

    }


    public void copyToArray(int row1, int col1, int row2, int col2, ValueTable ary) {
        int rr = row2 - row1 + 1;
        int cc = col2 - col1 + 1;
        ary.setSize(rr, cc);

        for (int r = 0; r < rr; r++) {
            CellArray row = getRow(row1 + r);
            Variant[] tar = ary.getRow(r);
            for (int c = 0; c < cc; c++) {
                SheetCell cell = row == null ? null : row.getCell(col1 + c);
                if (cell != null) {
                    tar[c].copy(cell);
                } else {
                    tar[c].setEmpty();
                }
            }
        }
    }


    public EntryInfo parseEntry(String entry, int iRow, int iCol, int flags,
                                EntryInfo entryInfo, LocaleInfo context)
            throws CellException {

        return parseEntry_Exception(new CharBuffer(entry), iRow, iCol, flags,
                entryInfo, context);
    }


    public EntryInfo parseEntry_Exception(CharBuffer entry, int iRow,
                                          int iCol, int flags,
                                          EntryInfo entryInfo,
                                          LocaleInfo context)
            throws CellException {
        try {
            return parseEntry(entry, iRow, iCol, flags, entryInfo, context);
        } catch (RuntimeException e) {
            throw new CellException(e);
        }
    }


    public EntryInfo parseEntry(CharBuffer entry, int iRow,
                                int iCol,
                                int flags,
                                EntryInfo entryInfo,
                                LocaleInfo context)
            throws EntryParseException {
        StringParser parser = this.getGroup().getStringParser(entry);
        try {
        if (entryInfo == null)
            entryInfo = new EntryInfo();
        else
            entryInfo.clear();

        Book book = m_book;

        final boolean allowFormulas = (flags & 0x1f) != 0;
        final boolean requireEquals = (flags & 0x80000000) != 0;
        final boolean retainPrefix = (flags & 8) != 0;
        final boolean allowBraced = (flags & 0x10) != 0;
        final boolean FromLotus = (flags & 0x10000000) != 0;
        final boolean createFResult = (flags & 0x20000000) != 0;

        if (((flags & 0x50000000) == 0x40000000) &&
                !FromLotus && (parser.clipChar((short) '=')
                || !requireEquals)) {

            entryInfo.setFormula(m_book.getCalcEngine().
                    parse(parser, book, this,
                    iRow,
                    iCol, flags,
                    entryInfo.m_valueFormatIndex, context));
        } else {
            // try the entry as an array constant
            if (allowFormulas && allowBraced) {
                try {
                    CharBuffer cb = new CharBuffer();
                    cb.append('{');
                    cb.append(entry);
                    cb.append('}');
                    parser.init(cb);
                    entryInfo.setFormula(m_book.getCalcEngine().
                            parse(parser, book, this,
                            iRow,
                            iCol, flags,
                            entryInfo.m_valueFormatIndex, context));
                } catch (RuntimeException e) {
                    entryInfo.setFormula(null);
                }
                if (entryInfo.m_formula == null) {
                    parser.init(entry);
                }
            }

            if (entryInfo.m_formula == null) {

                if (allowFormulas && !retainPrefix) {
                    throw new EntryParseException(EntryParseException.eBadFormula);
                }


                entryInfo.m_b123Prefix = parser.clipChar((short) '\'');
                if (parser.getNrCharsLeft() > 0x7FFF) {
                    throw new EntryParseException(EntryParseException.eStringTooLong);
                }


                if (entryInfo.m_b123Prefix || FromLotus ||
                        !entryInfo.m_value.stringToNumber(
                                book.group, parser,
                                entryInfo.
                                        m_valueFormatIndex)) {
                    entryInfo.m_value.setValue(parser);
                    entryInfo.m_runs = RichCharBuffer.getTextRuns(entry);

                    parser.restart();
                    entryInfo.m_bWordWrap = parser.findChar((short) '\n') >= 0;

                    entryInfo.m_valueFormatIndex[0] = -1;
                }
            }

            if (createFResult && entryInfo.m_formula == null &&
                    !entryInfo.m_value.isEmpty()) {
                entryInfo.setFormula(m_book.getCalcEngine().
                        valueToFormula(entryInfo.m_value));
            }
        }

        return entryInfo;
        } finally {
            m_book.group.release(parser);
        }
    }


    protected boolean prepareAnchors() {
        return m_anchorsEx.getItemCount() != 0;
    }


    protected boolean handleAnchorEntry(int iRow, int iCol, EntryInfo entryInfo, boolean rtfEdit) throws OperationException, CellException {
        RangeIndex.Iterator a = m_anchorsEx.getIterator(null, iRow, iCol, iRow, iCol);
        boolean cellHandled = false;
        while (!cellHandled && a.next()) {
            ExtendedAnchor l_ = (ExtendedAnchor) a.get();
            cellHandled = l_.onEntry(iRow, iCol, entryInfo, rtfEdit);
        }
        a.release();
        return cellHandled;

    }


    public int enter(FormulaContext popup, LocaleInfo ALCID, int iRow, int iCol,
                     CharBuffer entry)
            throws CellException {
        checkLocked(iRow, iCol, iRow, iCol, (short) 8);
        int ret = 0;
        Book book = m_book;
        boolean createFResult = (getValueFormatType(iRow, iCol) == 8);

        boolean displayErrors = false;

        EntryInfo entryInfo = lastEntry = parseEntry(
                entry,
                iRow,
                iCol,
                0xc0003000 | (createFResult ? 0x10000000 : 0),
                lastEntry,
                ALCID);


        if (handleAnchorEntry(iRow, iCol, entryInfo, false)) {
            return 0;
        }

        if (!displayErrors) {

            SharedCellFormat cellFormat = getTmpFormat(getCell(iRow, iCol), iRow, iCol, 0);
            ValidationRule validDescr = cellFormat.getValidationRule();

            if (entryInfo.isFormula()) {
                if (validDescr.m_formula != null) {
                    if (validDescr.errorMessage != null &&
                            (validDescr.errorMessage.length() != 0)) {
                        throw new ValidationException(ValidationException.
                                eBadValidationRule);
                    }
                    throw new ValidationException(ValidationException.
                            eNoFormulaWithRule);
                }
                int recalcMode = setFormulaAndFormat(iRow, iCol,
                        entryInfo.getFormula(),
                        entryInfo.getValueFormatIndex());

                HashMap hm = findCircularReferences(iRow, iCol);
                if (hm != null && hm.size() > 0 && popup != null && popup instanceof SSView) {
                    String cm = "Circular reference found at:";
                    SSView ss = (SSView) popup;
                    hm.keySet().iterator();
                    for (Map.Entry me : (Set<Map.Entry>) hm.entrySet()) {
                        app.formula.FormulaCell c1 = (app.formula.FormulaCell) me.getKey();
                        app.formula.FormulaCell c2 = (app.formula.FormulaCell) me.getValue();
                        cm += ' ' + Helpers.formatRCNr(c1.m_iRow, c1.m_iCol, false);
                        if (c1 != c2) {
                            cm += '-' + Helpers.formatRCNr(c2.m_iRow, c2.m_iCol, false);
                        }
                    }
                    if (ss.messageBox(cm, "Circular Reference Warning", (short) 1) == 4) {
                    }
                }
                m_rows.get(iRow).m_cells[iCol].setTextRuns(null);

                return ret | recalcMode;
            } else {
                boolean validationOk = true;
                SheetCell cellCtl;

                retry:
                while (true) {
                    ret |= 0x40;

                    DVRecord validDescrEx = getValidation(iRow, iCol);
                    checkLocked = (validDescrEx != null);
                    cellCtl = newCell(iRow, iCol, true, true, true);
                    SheetCell preLockedCell = replacedCell;
                    replacedCell = null;
                    checkLocked = false;

                    ValueFormat orgFormat = cellCtl.m_format.m_valueFormat;

                    entryInfo.moveValue(cellCtl);

                    // entry looks like it wants to apply wordwrap
                    if (entryInfo.isWordWrap()) {
                        SharedCellFormat stCell = (SharedCellFormat) cellCtl.m_format.clone(book.getNullCopyInfo());

                        stCell.m_bWrap = true;
                        cellCtl.m_format = book.newFormat(stCell);
                        ret |= 0x20;
                    } else {
                        // apply format
                        short nFormatCode = entryInfo.getValueFormatIndex();

                        if (nFormatCode >= 0) {
                            ValueFormat valueFormat = book.
                                    getValueFormat(nFormatCode);
                            if (valueFormat != orgFormat &&
                                    valueFormat.
                                            getType() != orgFormat.getType() &&
                                    orgFormat.getType() != 1) {
                                setValFormat(new TArea(iRow, iCol, iRow, iCol),
                                        valueFormat);
                                ret |= 0x20;
                            }
                        }
                    }

                    ret |= cellCtl.set123Prefix(entryInfo.is123Prefix());

                    if (!validationOk || validDescrEx == null
                            || validDescr.m_formula == null && validDescrEx.getType() != DVRecord.eUser) {
                        break;
                    }

                    if (validDescrEx.getType() == DVRecord.eUser) {

                        String uedit = validDescrEx.getFormula1();

                        Region region = null;
                        try {
                            region = m_book.getRegion(uedit, getSheetNumber(), 0, 0, m_book.getGroup().getBasicLocaleInfo());
                            if (region.getAreaCount() != 0) {
                                Sheet sh = this;
                                if (region.m_sheet != null) {
                                    sh = region.m_sheet;
                                }
                                TArea ar = region.getArea(0);
                                int r1 = ar.getRow1();
                                int r2 = ar.getRow2();
                                int c1 = ar.getCol1();
                                int c2 = ar.getCol2();
                                String s = " ;";
                                for (int r = r1; r <= r2; r++) {
                                    for (int c = c1; c <= c2; c++) {
                                        s += sh.getText(r, c) + ";";
                                    }
                                }
                                uedit = s;
                            }
                        } catch (CellException e) {
                            uedit = uedit.replaceAll("\"", ";");
                            uedit = uedit.replaceAll("\u0000", ";");
                            uedit = uedit.replaceAll(",", ";");
                        }
                        String[] sarray = uedit.split(";");
                        String s = entry.toString();
                        for (int m = 0; m < sarray.length; m++) {
                            if (sarray[m].equalsIgnoreCase(s)) {
                                break retry;
                            }
                        }

                        // restore the previous cell
                        CellArray row = getRow(iRow);
                        row.clear(iCol);
                        row.setCell(iCol, preLockedCell);

                        short sret = book.notifyValidationFailed(this,
                                iRow, iCol,
                                (short) 1,
                                entry,
                                new CharBuffer(validDescrEx.getErrorBoxText()));
                        switch (sret) {
                            case 0:
                                throw new CellException(validDescrEx.
                                        getErrorBoxText(),
                                        validDescrEx.
                                                getErrorBoxTitle());
                            case 1:
                                if (popup != null && popup instanceof SSView) {
                                    String errorBoxText = validDescrEx.getErrorBoxText();
                                    if (errorBoxText == null) {
                                        errorBoxText = "validation failure";
                                    }
                                    SSView view = (SSView) popup;
                                    String errorBoxTitle = validDescrEx.getErrorBoxTitle();
                                    if (errorBoxTitle == null) {
                                        errorBoxTitle = "validate warning";
                                    }
                                    view.showError(errorBoxText);
                                    throw new CellException(errorBoxText, errorBoxTitle);
                                }
                                // Without a view to show the message the entry can only fail.
                                throw new CellException(validDescrEx.getErrorBoxText(),
                                        validDescrEx.getErrorBoxTitle());
                            case 2:
                                validationOk = false; // accept without validating again
                                continue;
                            case 3:
                                continue; // validate again
                            default:
                                break retry;
                        }
                    }

                    CharBuffer strResult = new CharBuffer(validDescr.errorMessage);

                    FormulaResult fResult = book.getCalcEngine().evaluate(
                            validDescr.m_formula, this, iRow, iCol,
                            true);
                    boolean result = false;
                    if (fResult.isText()) {
                        fResult.getText(strResult);
                    } else {
                        result = fResult.isTrue();
                    }
                    if (result) {
                        break;
                    }

                    // restore the previous cell
                    CellArray row = getRow(iRow);
                    row.clear(iCol);
                    row.setCell(iCol, preLockedCell);

                    RichCharBuffer entryOldTxtRuns = new RichCharBuffer(entry, RichCharBuffer.getTextRuns(entry));

                    short sret = book.notifyValidationFailed(this,
                            iRow, iCol,
                            (short) 1,
                            entry,
                            strResult);

                    if (!entryOldTxtRuns.equals(entry)) {
                        entry = entryOldTxtRuns;
                        entryInfo = lastEntry = parseEntry(entry,
                                iRow, iCol,
                                0x80000000 | (createFResult ? 0x10000000 : 0),
                                lastEntry, ALCID);

                    }
                    switch (sret) {
                        case 0:
                            break;
                        case 1:
                            if (strResult.getLength() == 0 || validDescr.errorMessage == null) {
                                strResult.init(com.mirafen.util.Messages.getResources(getBook().getGroup())
                                        .formatString(1073741857,
                                        validDescr.getFormulaText(book, iRow, iCol, book.getGroup().getBasicLocaleInfo())));
                            }
                            if (popup instanceof SSView) {
                                ((SSView) popup).showError(strResult.toString());
                            }
                            break;
                        case 2:
                            validationOk = false; // accept without validating again
                            continue;
                        case 3:
                            continue; // validate again
                        default:
                            break retry;
                    }

                    if ((validDescr.errorMessage == null ||
                            (validDescr.errorMessage.length() ==
                                    0))) {
                        throw new ValidationException();
                    }
                    throw new CellException(
                            strResult.toString(),
                            validDescrEx.
                                    getErrorBoxTitle());
                }

                if (book.isPrecisionAsDisplayed()) {
                    cellCtl.m_format.m_valueFormat.setPrecisionAsDisplayed(
                            book.group, cellCtl);
                    ret |= 0x20;
                }
            }
        }
        return ret;
    }


    public void enterArrayFormula(FormulaContext context, int iRowFirst,
                                  int iColFirst,
                                  int iRowLast,
                                  int iColLast, CharBuffer formula)
            throws CellException {
        StringParser parser = this.getGroup().
                getStringParser(formula);
        if (parser.clipChar((short) '=')) {
            setArrayFormula(iRowFirst, iColFirst, iRowLast, iColLast,
                    parser, m_book.getGroup().getBasicLocaleInfo());

        }

        getGroup().release(parser);
    }


    public void getActiveRange(TArea area) {
        computeUsedArea(area, false);
    }


    protected void computeUsedArea(TArea area, boolean textOnly) {
        CellArray rData;
        int lastRow, lastCol, c;

        area.set(1048576, 16384, -1, -1);

        // include cell-occupying anchors
        RangeIndex.Iterator a = m_anchors.getIterator();
        while (a.next()) {
            CellAnchor ca = (CellAnchor)a.get();
            if (ca.getType().isCellOccupant()) 
                area.union(ca.getRow1(), ca.getCol1(), ca.getRow2(), ca.getCol2());
        }
        a.release();

        lastRow = getRow2();
        if (lastRow >= 0) {
            for (int r = getRow1(); r <= lastRow; r++) {
                rData = m_rows.get(r);
                if (rData != null) {
                    if (!textOnly) {
                        if ((lastCol = rData.getCell2()) == -1) {
                            continue;
                        }
                        c = rData.getCell1();
                    } else {
                        if ((lastCol = rData.lastValueIndex()) == -1) {
                            continue;
                        }
                        c = rData.firstValueIndex();
                    }

                    if (c < area.getCol1()) {
                        area.setCol1(c);
                    }
                    if (lastCol > area.getCol2()) {
                        area.setCol2(lastCol);
                    }

                    if (r < area.getRow1()) {
                        area.setRow1(r);
                    }
                    if (r > area.getRow2()) {
                        area.setRow2(r);
                    }
                }
            }
        }
        if (area.getCol1() > area.getCol2()) {
            area.set(-1, -1, -1, -1);
        }
    }


    public SheetCell getCell(int iRow, int iCol) {
        if (iRow < m_rows.getSize()) {
            CellArray rData = m_rows.get(
                    iRow);
            if ((rData != null) && (iCol < rData.getSize())) {
                return rData.m_cells[iCol];
            }
        }
        return null;
    }


    public void setFormat(int row, int col, SharedCellFormat what) throws CellException {
        SheetCell cell = getCell(row, col);
        if (cell == null) {
            CellArray r = initRow(row);
            r.ensureSize(col);
            SheetCell c = new SheetCell(this, what);
            r.setCell(col, c);
        } else
            cell.m_format = what;
    }


    /** The sheet's data filter, made the first time getDataFilter asks for it. */
    private ObjectHolder checkCodeName = new ObjectHolder() {
        @Override
        public Object getObject() {
            if (!hasObject())
                setObject(new DataFilter(Sheet.this));
            return super.getObject();
        }
    };

    /**
     * used in getTmpFormat
     */
    SharedCellFormat[] CTRL_V;

    /**
     * used in getTmpFormat
     */
    SharedCellFormat[] CTRL_X_CTRL_V;


    int abs;


    private final SheetViewInfoCollection checkEditCut;


    boolean checkLocked = false;


    CellFormat checkForInterrupt;


    public void getCellText(int r, int c, boolean bForEdit,
                            com.mirafen.util.CharBuffer buffer) {

        // The flag is cleared while this text is built and restored at the end.
        boolean bEvaluation = m_bLotusEvaluation;
        m_bLotusEvaluation = false;

        SheetCell cc = getCell(r, c);

        buffer.clear();

        if (cc != null) {

            SharedCellFormat m_format = cc.m_format;

            // Hidden cells show nothing only when the sheet is protected.
            if (!m_format.m_bHidden || !isProtected()) {

                if (cc.isFormula()) {

                    buffer.append('=');

                    com.mirafen.util.LocaleInfo ac = m_book.getGroup().getBasicLocaleInfo();

                    CharBuffer tmp = unparse(cc, r, c, ac);
                    buffer.append(tmp);

                    // For editing, an array formula is wrapped in braces around the leading '=',
                    // e.g. "{=SUM(A1:B2)}".
                    if (bForEdit && cc.isArrayFormula()) {
                        buffer.insert('{', 0);
                        buffer.append('}');
                    }
                }
                else if (cc.isText()) {
                    // Text kept as text gets a leading apostrophe so that re-entering it keeps it
                    // as text.
                    if (m_format.isKeepFlag()) {
                        buffer.append('\'');
                    }
                    buffer.append(cc.m_text);
                }
                else {
                    if (cc.isNumber()) {
                        ValueFormat vf = m_format.m_valueFormat;
                        if (vf.isDateOrTime()) {

                            com.mirafen.util.FormatOutput fb = new com.mirafen.util.FormatOutput();
                            fb.setAllYearsYYYY();

                            // The date part uses value format 14; the time part uses the locale's
                            // preferred time format and is appended after a space when a date was
                            // written first.
                            if (com.mirafen.util.DateTimeUtil.hasDisplayableDateComponent(cc.m_nNumber)) {
                                m_book.getValueFormat(14).format(getGroup(), cc, fb);
                                buffer.append(fb);
                            }

                            if (vf.isTime() ||
                                com.mirafen.util.DateTimeUtil.hasValidTimeComponent(cc.m_nNumber)) {
                                ValueFormat timeFormat = m_book.getValueFormat(m_book.getGroup()
                                    .getExtendedLocaleInfo()
                                    .getPreferredTimeFormatIndex(true));
                                timeFormat.format(getGroup(), cc, fb);
                                if (buffer.getLength() != 0) {
                                    buffer.append(' ');
                                }
                                buffer.append(fb);
                            }
                        }
                        else if (vf.getType() == 5) {
                            // Type 5 is shown as the value times 100 followed by '%', e.g. 0.25
                            // becomes "25%".
                            getGroup().append(cc.m_nNumber * 100,
                                              buffer,
                                              getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buffer.append('%');
                        }
                    }

                    // Fall back to the plain cell text when nothing was written above.
                    if (buffer.getLength() == 0) {
                        cc.getText(buffer, getGroup());
                    }
                }
            }
        }

        m_bLotusEvaluation = bEvaluation;
    }


    public String getClipText(int row1, int col1, int row2, int col2,
                              boolean valuesOnly) {

        com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer(256);

        // Any exception from writeTabbedText is ignored and whatever was written up to that point
        // is returned.
        try {
            writeTabbedText(row1,
                            col1,
                            row2,
                            col2,
                            valuesOnly,
                            null,
                            sb,
                            (short) 1200);
        }
        catch (Exception e) {}

        // For a single row the trailing newline is dropped, so "a\tb\n" becomes "a\tb"; multi-row
        // text keeps it.
        if (row1 == row2 && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.deleteLastChar();
        }

        return sb.toString();
    }



    public DataFilter getDataFilter() {
        return (DataFilter) (checkCodeName.getObject());
    }



    public boolean hasDataFilter() {
        return checkCodeName.hasObject();
    }



    public int getDefaultCharWidth(SheetViewInfo vi) {
        // A new BorderCache is built on every call.
        com.mirafen.spreadsheet.HeaderSizer hc = new com.mirafen.spreadsheet.HeaderSizer(3, this, vi, vi, false,
                                    m_book.getTextLayout());

        return hc.colScale;
    }



    public void getFormattedText(int r, int c, boolean bForEdit,
                                 com.mirafen.util.FormatOutput fb) {
        fb.clear();
        SheetCell cell = getCell(r, c);
        if (cell != null) {
            // A pending recalculation runs only when reading a formula for editing.
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            cell.getFormattedText(fb, getGroup());
        }
    }



    public String getFormula(int r, int c, com.mirafen.util.LocaleInfo ac) {
        String s;

        SheetCell cell = getCell(r, c);
        if (cell == null || !cell.isFormula()) {
            s = "";
        }
        else {
            s = unparse(cell, r, c, ac).toString();
        }

        return s;
    }





    /**
     * Returns the header height.
     */
    public int getHeaderHeight() {
        return m_rowInfo.getHeaderSize();
    }


    /**
     * Returns the header width.
     */
    public int getHeaderWidth() {
        return m_colInfo.getHeaderSize();
    }


    public String getHyperlinkText(int row, int col) throws CellException {
        String s;

        SheetCell cc = getCell(row, col);
        if (cc == null || !cc.isFormula()) {
            s = null;
        }
        else {
            Formula m = cc.getFormula();
            if (m == null || !m.isHyperlink()) {
                s = null;
            }
            else {
                FormulaResult fv = m_book.getCalcEngine().evaluate(m, this, row, col, false, true);
                com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer();
                fv.getText(sb);
                s = sb.toString();
            }
        }

        if (s == null) {
            SingleCellLinks hl = getHyperlinks(row, col, row, col);

            // A cell without a formula hyperlink must carry exactly one hyperlink in its
            // single-cell range; the return after throwBadArgument is reached only if that call
            // returns.
            if (hl == null || hl.getHyperlinkCount() != 1) {
                throwBadArgument();
                return null;
            }

            s = hl.getHyperlink(0).getQualifiedLink();
        }

        return s;
    }


    public String getHyperlinkToolTipText(int row, int col) throws
        CellException {
        String s;

        SheetCell cc = getCell(row, col);
        if (cc == null || !cc.isFormula()) {
            s = null;
        }
        else {
            Formula m = cc.getFormula();
            if (m == null || !m.isHyperlink()) {
                s = null;
            }
            else {
                FormulaResult fv = m_book.getCalcEngine().evaluate(m, this, row, col, false, true);
                com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer();
                fv.getText(sb);
                s = sb.toString();
            }
        }

        if (s == null) {
            SingleCellLinks hl = getHyperlinks(row, col, row, col);

            if (hl == null || hl.getHyperlinkCount() != 1) {
                throwBadArgument();
                return null;
            }

            s = hl.getHyperlink(0).getToolTipText();
        }

        return s;
    }


    public int getHyperlinkType(int row, int col) throws CellException {
        SheetCell cc = getCell(row, col);
        if (cc != null && cc.isFormula()) {
            Formula m = cc.getFormula();
            if (m != null && m.isHyperlink()) {
                // Formula hyperlinks report -1 as their type.
                return -1;
            }
        }

        SingleCellLinks hl = getHyperlinks(row, col, row, col);

        if (hl == null || hl.getHyperlinkCount() != 1) {
            throwBadArgument();
            return -1;
        }

        return hl.getHyperlink(0).getQualifiedType();
    }



    public void getLock() {
        m_book.getLock();
    }



    public boolean getLogical(int r, int c, boolean bForEdit) {
        boolean b = false;

        SheetCell cell = getCell(r, c);
        if (cell != null) {
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            b = cell.getLogical(getGroup());
        }

        return b;
    }


    public void getNextEdge(short nEdge, CellOffset cn0) {

        int nSize = m_rows.getSize();

        int row0 = cn0.getRow();
        int col0 = cn0.getCol();

        int rowDir = 0;
        int colDir = 0;

        // Edges 0 to 3 step left, right, up and down.
        switch (nEdge) {
            case 0:
                colDir = -1;
                break;
            case 1:
                colDir = 1;
                break;
            case 2:
                rowDir = -1;
                break;
            case 3:
                rowDir = 1;
                break;
            default:
                break;
        }

        // Whether the start cell reports true decides the second phase: only then is the run
        // extended to its last reporting cell.
        boolean bFull = isValueAt(row0, col0);

        int row = row0 + rowDir;
        int col = col0 + colDir;

        // The bounds 1048575 and 16383 are the largest row and column index this search visits.
        search:
        if (row >= 0 && row <= 1048575 && col >= 0 && col <= 16383) {

            if (!isValueAt(row, col)) {

                // skip empty cells up to the next filled one
                while (true) {
                    row += rowDir;
                    col += colDir;

                    if (row < 0 || row > 1048575 || col < 0 ||
                        col > 16383 || isValueAt(row, col)) {
                        break search;
                    }

                    // Past the last row array the direction decides the jump: going down moves
                    // straight to row 1048575, going up moves back to nSize. This skips the rows
                    // that have no array without visiting each one.
                    if (row >= nSize && rowDir != 0) {
                        row = rowDir < 0 ? nSize : 1048575;
                    }
                }
            }

            if (bFull) {

                // run to the last filled cell of the block
                while (true) {
                    row += rowDir;
                    col += colDir;

                    if (row < 0 || row > 1048575 || col < 0 ||
                        col > 16383 || !isValueAt(row, col)) {
                        break;
                    }
                    if (row >= nSize && rowDir != 0) {
                        row = rowDir < 0 ? nSize : 1048575;
                    }
                }
                // The loop stops one step past the run, so step back onto its last cell.
                row -= rowDir;
                col -= colDir;
            }
        }

        // The result is clamped, so stepping off an edge leaves the position on the first or last
        // row or column.
        if (row < 0) {
            row = 0;
        }
        else if (row > 1048575) {
            row = 1048575;
        }

        if (col < 0) {
            col = 0;
        }
        else if (col > 16383) {
            col = 16383;
        }

        cn0.set(row, col);
    }



    /**
     * Returns the current number of row arrays in this sheet.
     */
    public int getRowCount() {
        return m_rows.getSize();
    }


    public double getNumber(int r, int c, boolean bForEdit) {
        double n = 0;
        SheetCell cell = getCell(r, c);
        if (cell != null) {
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            n = cell.getNumber(getGroup());
        }

        return n;
    }


    public void setDefinedNameForFilter(int fid, Formula m) throws
        CellException {
        m_book.setDefinedName(this,
                              m,
                              DefinedName.builtinNameOf(fid), false,
                              fid == 13);
    }


    public void setDefinedNameForFilter(int fid, String s) throws
        CellException {

        Formula m = m_book.getCalcEngine().parse(s,
                                                  m_book,
                                                  this,
                                                  0,
                                                  0,
                                                  1085440,
                                                  null,
                                                  getGroup().getBasicLocaleInfo(536870912));

        setDefinedNameForFilter(fid, m);
    }



    /**
     * Fills the region from the sheet's built-in name with this id, or clears it when there is no
     * such name.
     */
    private void abs(Region region,
                                        int id) {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            id), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }



    public Formula getCriteriaFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            5), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }



    public void getCriteriaRegion(Region region) {
        abs(region, 5);
    }



    public Formula getExtractFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            3), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }



    public void getExtractRegion(Region region) {
        abs(region, 3);
    }



    public Formula getDatabaseFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            13), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }



    public void getDatabaseRegion(Region region) {
        abs(region, 13);
    }




    /**
     * @return PrintInfo object.
     */
    public PrintInfo getPrintInfo() {
        return printInfo;
    }



    public void getPrintRegion(Region region) {
        getPrintRegion(region, false);
    }



    public void getPrintRegion(Region region, boolean bActiveRegion) {

        if (!bActiveRegion) {
            getPrintRegionFromName(region);
        } else {
            region.clear();
        }

        // With no named print area, the region becomes the active range widened to the
        // bottom-right corner of every shown shape's anchor (a hidden comment is not printed) and
        // then started at row 0, column 0. For
        // example, active range rows 1 to 9, columns 1 to 3, with a shape ending at row 20, column
        // 2 gives rows 0 to 20 and columns 0 to 3.
        if (region.getAreaCount() == 0) {

            TArea t0 = new TArea();
            getActiveRange(t0);

            TArea t2 = new TArea();

            if (hasDrawing()) {

                ShapeDrawing d = getDrawingImpl();

                for (int i = 0; i < d.getShapeCount(); i++) {

                    if (!d.getShapeImpl(i).m_visible) {
                        continue;
                    }
                    ClientAnchorImpl a = (ClientAnchorImpl) d.getShapeImpl(i)
                        .getClientAnchorReadOnly();

                    if (a.getRow2() > t2.getRow2()) {
                        t2.setRow2(a.getRow2());
                    }
                    if (a.getCol2() > t2.getCol2()) {
                        t2.setCol2(a.getCol2());
                    }
                }
            }

            if (!t2.isInvalid()) {

                if (t0.isInvalid()) {
                    t0.copy(t2);
                }
                else {
                    if (t2.getRow2() > t0.getRow2()) {
                        t0.setRow2(t2.getRow2());
                    }
                    if (t2.getCol2() > t0.getCol2()) {
                        t0.setCol2(t2.getCol2());
                    }
                }
            }

            // Nothing is added when neither cells nor shapes give a range, so the region stays
            // empty.
            if (!t0.isInvalid()) {
                t0.setCol1(0);
                t0.setRow1(0);
                region.add(t0);
            }
        }
    }



    public void getPrintRegionFromName(Region region) {
        DefinedName dn = m_book.findBestDefinedName(DefinedName.
            builtinNameOf(6), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }



    public void getPrintTitles(Region region) {
        DefinedName dn = m_book.findBestDefinedName(DefinedName.
            builtinNameOf(7), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }


    /**
     * @return The CellArray for the specified row, or null.
     */
    public CellArray getRow(int row) {
        return row >= m_rows.getSize() ? null : m_rows.get(row);
    }


    /**
     * @return The first row index.
     */
    public int getRow1() {
        return m_rows.getFirst();
    }


    /**
     * @return The last row index.
     */
    public int getRow2() {
        // Gives -1 when the sheet has no row arrays.
        return m_rows.getSize() - 1;
    }



    public SheetViewInfo getHeadlessSheetViewInfo() {
        return checkEditCut.getDefaultViewInfo();
    }



    public String getString(int r, int c, boolean bForEdit) throws CellException {

        // m_tmpBuffer is shared by the sheet, so the text is copied into a String before it is
        // returned and the buffer is reused on the next call.
        getText(r, c, bForEdit, m_tmpBuffer);

        return m_tmpBuffer.toString();
    }



    public void getText(int r, int c, boolean bForEdit,
                        com.mirafen.util.CharBuffer buffer) {

        buffer.clear();

        SheetCell cc = getCell(r, c);
        if (cc != null) {
            if (bForEdit && cc.isFormula()) {
                m_book.checkRecalc(true);
            }
            cc.getText(buffer, getGroup());
        }
    }


    public SharedCellFormat getTmpFormat(int r, int col, int bi) {

        SharedCellFormat cf3;

        SharedCellFormat cf0 = m_rowInfo.getInfo(r).getFormat();
        SharedCellFormat cf1 = m_colInfo.getInfo(col).getFormat();

        // The column format wins when it is not the book default; the row format is merged in only
        // when both are non-default and differ. Otherwise the row format is returned as is.
        if (cf1 != m_book.getDefaultFormat()) {

            cf3 = cf1;

            if (cf0 != m_book.getDefaultFormat() && cf0 != cf1) {

                // merge the row format into a cached copy of the column format
                SharedCellFormat cf2 = cellStyles[bi];

                // The cache is keyed on object identity of both source formats, so a format
                // changed in place without replacing the object keeps the old merged copy.
                if (CTRL_X_CTRL_V[bi] == cf3 && CTRL_V[bi] == cf0) {
                    cf3 = cf2;
                }
                else {

                    CTRL_X_CTRL_V[bi] = cf3;

                    cf2.copy(cf3, m_book.getNullCopyInfo());
                    CTRL_V[bi] = cf0;
                    cf2.mergeFrom(cf0);
                    cf2.formatFlag = false;
                    cf2.usedIndexFlag = false;

                    cf3 = cf2;
                }
            }
        }
        else {
            cf3 = cf0;
        }

        return cf3;
    }



    SharedCellFormat applyConditionalFormats(SheetCell cell, int row, int col,
                                   SharedCellFormat m_format2) {

        SharedCellFormat fi = m_format2;

        int c = getConditionalFormatInfoCount();

        if (row == 18 && col == 8) {
            row++;
            row--;
        }
        loop:
        while (c-- > 0) {

            NB cfd = m_conditionalFormatInfos.get(c);

            if (cfd.containsCell(row, col)) {

                int prnCount = cfd.getAreaCount();
                while (prnCount-- > 0) {

                    if (cfd.getArea(prnCount).contains(row,
                                                     col)) {

                        int cf2Count = cfd.getConditionalFormatCount();

                        for (int i = 0; i < cf2Count; i++) {
                            ConditionalFormat cf = cfd.getConditionalFormat(i);

                            if (cf.matches(cell, row, col)) {

                                try {
                                    fi = (SharedCellFormat) (m_format2.clone(m_book.
                                        getNullCopyInfo()));
                                    cf.addToFormat(fi);
                                    return fi;
                                }
                                catch (Throwable e) {
                                    break;
                                }
                            }
                        }

                        // Once an area of this info contains the cell, its remaining areas are not
                        // checked, whether or not a condition matched.
                        continue loop;
                    }
                }
            }
        }

        return fi;
    }


    public CellArray getUncheckedRow(int row) {
        // No size check is made, so row must be below getRowCount.
        return m_rows.get(row);
    }


    public void getValue(int row, int col, com.mirafen.util.CellValue out) {

        if (row < m_rows.getSize()) {
            CellArray rowObj = m_rows.get(row);
            if (rowObj != null) {

                SheetCell cell = rowObj.getCell(col);
                if (cell != null) {
                    out.copy(cell);
                    return;
                }
            }
        }

        out.setEmpty();
    }



    public short getValueFormatType(int row, int col) {
        SharedCellFormat f;

        SheetCell c = getCell(row, col);
        if (c != null) {
            f = c.m_format;
        }
        else {
            // With no cell, the column format is used only when it is not the default and has
            // m_bUseFormat set; otherwise the row format decides.
            f = m_colInfo.getInfo(col).getFormat();
            if (f != m_book.getDefaultFormat()) {
                if (!f.m_bUseFormat) {
                    f = m_rowInfo.getInfo(row).getFormat();
                }
            }
            else {
                f = m_rowInfo.getInfo(row).getFormat();
            }
        }

        return f.m_valueFormat.getType();
    }


    public CellArray initRow(int row) {
        // The row list grows to row + 1 entries and the row array is created only on first use, so
        // a later getRow for this index never returns null.
        if (m_rows.getSize() <= row) {
            m_rows.setSize(row + 1, true);
        }
        CellArray rowObj = m_rows.get(row);
        if (rowObj == null) {
            rowObj = new CellArray(this);
            m_rows.setObject(row, rowObj);
        }

        return rowObj;
    }




    /**
     * @return true if the specified column is hidden.
     */
    public boolean isColHidden(int col) {
        return m_colInfo.getInfo(col).isHidden();
    }



    /**
     * @return true if automatic row heights are used.
     */
    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.defaultAutomatic;
    }



    public boolean isFormulaHyperlink(int row, int col) {
        SheetCell cc = getCell(row, col);
        if (cc != null && cc.isFormula()) {
            Formula fm = cc.getFormula();
            return fm != null && fm.isHyperlink();
        }
        return false;
    }



    public boolean isBasicHyperlink(int row, int col) {
        SingleCellLinks hl = getHyperlinks(row, col, row, col);
        return hl != null && hl.getHyperlinkCount() == 1;
    }



    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }



    public boolean isRowHeightAutomatic(int row) {
        return m_rowInfo.getInfo(row).heightAutomatic;
    }



    public boolean isRowHidden(int row) {
        return m_rowInfo.getInfo(row).isHidden();
    }



    public boolean isRCHidden(com.mirafen.ss.Axis rc, int p) {
        return rc != com.mirafen.ss.Axis.ROWS ? isColHidden(p) :
            isRowHidden(p);
    }



    public void markHyperlinkAsFollowed(int row, int col) {
        SheetCell cc = getCell(row, col);
        cc.setHyperlinkFollowed(true);
    }


    /**
     * Returns false only for an existing cell that is neither a number nor empty. Missing rows and
     * cells count as zero.
     */
    public boolean quickGetNumber(int row, int col, com.mirafen.util.CellValue out) {

        if (row < m_rows.getSize()) {
            CellArray rowObj = m_rows.get(row);
            if (rowObj != null) {

                SheetCell cc = rowObj.getCell(col);
                if (cc != null) {
                    if (cc.isNumber()) {
                        out.setValue(cc.m_nNumber);
                        return true;
                    }
                    if (cc.isEmpty()) {
                        out.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }

        out.setZero();
        return true;
    }


    public void releaseLock() {
        m_book.releaseLock();
    }



    public void setArrayFormula(int r1, int c1, int r2, int c2, com.mirafen.util.StringParser text,
                                com.mirafen.util.LocaleInfo ac) throws CellException {

        checkLocked(r1, c1, r2, c2, (short) 16);

        setFormula(r1, c1, true, text, false, ac);

        SheetCell cell = getCell(r1, c1);
        cell.setRC(r1, c1);

        Formula m = cell.getFormula();

        // The array range is set on the top-left formula before the other cells are filled from
        // it.
        m.setArrayRange(m_book.getCalcEngine(), r1, c1, r2, c2);

        TArea t0 = new TArea(r1, c1);
        TArea t1 = new TArea();

        // The rest of the first row is copied first, then every following row across the full
        // width. For example, r1=0, c1=0, r2=2, c2=1 copies (0,1) and then rows 1 to 2, columns 0
        // to 1.
        if (c2 > c1) {
            t1.set(r1, c1 + 1, r1, c2);
            copyRange(t1, this, t0, null, (short) 0, false, (short) 1, false);
        }

        if (r2 > r1) {
            t1.set(r1 + 1, c1, r2, c2);
            copyRange(t1, this, t0, null, (short) 0, false, (short) 1, false);
        }
    }


    public void setFormula(int r1, int c1, String text, com.mirafen.util.LocaleInfo ac) throws
        CellException {
        setFormula(r1, c1, false, text, ac);
    }



    public void setFormula(int r, int c, boolean bNoRecalc, String s,
                           com.mirafen.util.LocaleInfo ac) throws CellException {
        CellGroup group = m_book.getGroup();
        com.mirafen.util.StringParser vj = group.getStringParser(s);
        setFormula(r, c, bNoRecalc, vj, false, ac);
        group.release(vj);
    }



    public int setFormula(int row, int col, Formula n) throws
        ShapeException, OperationException, FormulaParseException,
        CellException {
        int nChange = 0;

        SheetCell cell = getCell(row, col);

        if (cell == null || !cell.isFormula()) {
            cell = newCalcCell(row, col, false, true, false);
        }
        else {
            // An existing formula cell keeps its object but gets a new change count; otherwise a
            // new calc cell is created.
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());

            m_book.scheduleGarbageCollection();
        }

        if (n.isHyperlink()) {
            applyHyperlinkFormat(row,
                              col,
                              row,
                              col);
            nChange |= 0x10;
        }

        cell.setFormula(n);

        m_book.modified(false);

        refreshLayout();

        // Recalculation happens here only when automatic recalculation is off.
        if (!m_book.autoRecalc) {
            recalc(row, col);
        }

        return nChange;
    }


    /**
     * Sets the formula of a cell and, for a non-negative format index, applies
     * that value format when its type differs; returns the change flags.
     */
    protected int setFormulaAndFormat(int row, int col, Formula n, int formatIndex) throws CellException {
        // Flag 64 is always set; 0x20 is added when the value format is changed and 0x10 for a
        // hyperlink, so both together give 112.
        int nChange = 64;

        SheetCell cell = getCell(row, col);

        if (cell == null || !cell.isFormula()) {
            cell = newCalcCell(row, col, false, true, false);
        }
        else {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());

            m_book.scheduleGarbageCollection();
        }

        ValueFormat vf = cell.getValueFormat();
        // A new format is applied only for a non-negative index, when it is a different object of
        // a different type and the current type is not 1.
        if (formatIndex >= 0) {
            ValueFormat newFormat = m_book.getValueFormat(formatIndex);
            if (newFormat != vf && newFormat.getType() != vf.getType()
                    && vf.getType() != 1) {
                setValFormat(new TArea(row, col, row, col), newFormat);
                nChange |= 0x20;
            }
        }

        if (n.isHyperlink()) {
            applyHyperlinkFormat(row,
                              col,
                              row,
                              col);
            nChange |= 0x10;
        }

        cell.setFormula(n);

        m_book.modified(false);

        refreshLayout();

        if (!m_book.autoRecalc) {
            recalc(row, col);
        }

        return nChange;
    }

	int[] ROWS;

	int[] SetPicture;

	short[] add = new short[1];

	private TArea addAutoShape = new TArea();

	private TArea addFormControl = new TArea();

	int addOldPicture;

	private int append;

	int viewState;

	int layoutState;

	int baseCharWidth = 7;

	int screenDpiX = 96;

	int screenDpiY = 96;

	private final DrawingClientImpl assign = new DrawingClientImpl();

	short sheetFlags;

	private final SheetCell.Factory borrowedFinal = new SheetCell.Factory();


	private com.mirafen.util.Array cancel = new sheet.hyperlink.Hyperlink.Array();

	private com.mirafen.util.Array charAt;

	private com.mirafen.util.Array checkAnchors = new com.mirafen.util.Array(EmbeddedObject.class);

	boolean checkInvalidSheetName;


	// Collects the circular references reachable from the formula cell at (row, col)
	private HashMap add(int row, int col)
			throws CellException
	{
		// Returns null for empty or non-formula cells.
		SheetCell sc = getCell(row, col);
		if (sc != null && sc.isFormula())
		{
			FormulaCell fc = (FormulaCell) sc;
			final CircularRefFinder crf = new CircularRefFinder(this);
			crf.startFind(fc, row, col);
			// The result is copied because the finder is cleared before returning.
			HashMap circRefsAddressesMap = new HashMap();
			circRefsAddressesMap.putAll(crf.getCircular());
			crf.clear();
			return circRefsAddressesMap;
		}
		return null;

	}


	public int setFormula(int row, int col, boolean isArrayFormula,
			StringParser formulaText, boolean getNumRefs, LocaleInfo li)
			throws CellException
	{
		// Locking is checked before parsing, so a protected cell is never parsed.
		checkLocked(row, col, row, col, (short) 8);

		// Reset so the parse can report a value here; it reaches applyFormula only when getNumRefs
		// is set.
		add[0] = -1;

		int flags = 0x3000;

		if (isArrayFormula)
		{
			flags |= 16384;
		}

		Formula formula = m_book.getCalcEngine().parse(formulaText, m_book,
				this, row, col, flags, add, li);

		if (!isArrayFormula && prepareAnchors())
		{
			EntryInfo fm = appendEntry();
			fm.setFormula(formula);
			// A true result from handleAnchorEntry means the formula was fully handled and nothing
			// more is applied.
			if (handleAnchorEntry(row, col, fm, true))
				return 0;
		}

		return setFormulaAndFormat(row, col, formula, getNumRefs ? add[0]
				: -1);

	}


	public void setText(int nRow, int nCol, CharBuffer tsValue)
			throws CellException
	{
		// Rejected before a cell is created, so oversized text never changes the sheet.
		if (tsValue.getLength() > 32767)
		{
			throwSXException((short) 25);
		}
		setTextWithoutException(nRow, nCol, tsValue);

	}


	public void setTextWithoutException(int nRow, int nCol, CharBuffer tsValue)
	{
		SheetCell cell = newCell(nRow, nCol, false, true, true);
		cell.setValue(tsValue);
	}


	public void setTextAndFormat(int nRow, int nCol, CharBuffer tsValue,
			SharedCellFormat format, boolean assignHyperlink)
	{
		SheetCell cell = newCell(nRow, nCol, false, false, assignHyperlink);
		if (tsValue != null)
			cell.setValue(tsValue);
		cell.setFormat(format);
	}


	public void setNumberAndFormat(int nRow, int nCol, double value,
			SharedCellFormat format, boolean assignHyperlink)
	{
		SheetCell cell = newCell(nRow, nCol, false, false, assignHyperlink);
		cell.setValue(value);
		cell.setFormat(format);
	}


	public void setErrorAndFormat(int nRow, int nCol, short error,
			SharedCellFormat format, boolean assignHyperlink)
	{
		SheetCell cell = newCell(nRow, nCol, false, false, assignHyperlink);
		cell.setError(error);
		cell.setFormat(format);
	}


	public void setValFormat(TArea range, ValueFormat format)
	{
		ValueFormatApplier crf = new ValueFormatApplier(this, range, format);
		crf.apply(false);

	}


	@Override
	public void shrink()
	{
		super.shrink();
		// Besides the base shrink, row arrays and the name and style lists are trimmed.
		m_rows.shrinkArrayOfArrays();
		cellNames.shrink();
		cellStyles2.shrink();
	}


	public void sort(int nTop, int nLeft, int nBottom, int nRight, boolean asc,
			int[] rcs) throws CellException
	{
		sort(nTop, nLeft, nBottom, nRight, asc, rcs, rcs.length);
	}


	// Keys in rcs are 1-based offsets into the area; only their absolute value is checked
	public void sort(int nTop, int nLeft, int nBottom, int nRight, boolean asc,
			int[] rcs, int rcsLength) throws CellException
	{

		// Stored before the empty check, so m_sortKeyCount still holds the key count even when nothing is
		// sorted.
		m_sortKeyCount = rcsLength;

		if (rcsLength <= 0)
			return;

		checkAnchors(nTop, nLeft, nBottom, nRight);
		m_sortKeys = rcs;
		dirtyArea = new TArea(nTop, nLeft, nBottom, nRight);
		dirtyFlag = asc;

		boolean singleRange = dirtyArea.isWholeRows();
		int last = dirtyFlag == true ? dirtyArea.getNrCols() : dirtyArea
				.getNrRows();

		// Tracks the largest key magnitude. Each key must lie in 1..last, where last counts
		// columns when asc is true (rows are reordered) and rows otherwise; for example, a key of
		// -4 on a 3-column area throws.
		int max = 1;
		for (int i = 0; i < rcsLength; i++)
		{
			int cmp = rcs[i];
			if (cmp < 0)
			{
				cmp = -cmp;
			}
			if (cmp > max)
			{
				max = cmp;
			}

			if (cmp < 1 || cmp > last)
			{
				throwBadArgument();
			}
		}

		if (singleRange)
		{

			TArea aa = new TArea();
			getActiveRange(aa);

			// Key 5 becomes column index 4, so a whole-row area reaches at least column 4 even
			// when that lies past the used range.
			if (asc && max - 1 > aa.getCol2())
			{
				aa.setCol2(max - 1);
			}

			dirtyArea.setCol2(aa.getCol2());
		}

		// A whole-column area is cut to the last used row, or stretched so the largest key still
		// falls inside it.
		if (dirtyArea.isWholeCols())
		{
			int r2 = getRow2();
			if (!asc && max - 1 > r2)
			{
				r2 = max - 1;
			}
			dirtyArea.setRow2(r2);
		}

		boolean hasFormulas = false;

		// This pass throws before any cell moves, so merged cells (62) or array formulas (63)
		// leave the sheet untouched.
		CellRangeIterator it = new CellRangeIterator(this, dirtyArea);

		for (boolean b = it.getFirst(); b; b = it.getNext())
		{

			if (it.m_cell.m_format.m_bMergeCells)
			{
				throw new CellException((short) 62);
			}

			if (it.m_cell.isFormula())
			{

				if (it.m_cell.isArrayFormula())
				{

					throw new CellException((short) 63);
				}

				else if (!hasFormulas)
				{

					// 1-based position along the key axis, matching the key numbering; a formula
					// in column 4 of an area starting at column 2 gives 3.
					int axisVal = (asc ? it.m_nCol - nLeft : it.m_nRow
							- nTop) + 1;

					for (int sdf = 0; sdf < rcsLength; sdf++)
					{
						if (Math.abs(rcs[sdf]) == axisVal)
						{
							hasFormulas = true;
							break;
						}
					}
				}

			}
		}

		// Recalc checking is requested only when a formula lies in a key row or column.
		if (hasFormulas)
		{
			m_book.checkRecalc(true);
		}

		// Number of rows (asc) or columns (!asc) being reordered
		int toInc = dirtyArea.getNrRows();
		int nOffset = dirtyArea.getNrCols();
		if (!asc)
		{
			toInc = nOffset;
		}

		try
		{

			SetPicture = new int[toInc];
			SheetCell[] mvOrigCells = new SheetCell[toInc];

			// Every row in the area is created and sized out to col2 first, so the moves below
			// never meet a missing row or a short cell array.
			ensureRowCapacity(dirtyArea.getRow2());

			for (int i = dirtyArea.getRow1(); i <= dirtyArea.getRow2(); i++)
			{

				CellArray row = initRow(i);

				row.growCells(dirtyArea.getCol2());

			}

			final int startRowCol = asc ? dirtyArea.getRow1() : dirtyArea
					.getCol1();

			// SetPicture starts as the identity mapping. Afterwards, entry j names the row (or
			// column) whose cells end up in slot start + j.
			for (int j = 0; j < toInc; ++j)
			{
				SetPicture[j] = startRowCol + j;
			}

			if (toInc > 1)
			{
				int[] sortIndices = new int[toInc];
				System.arraycopy(SetPicture, 0, sortIndices, 0, toInc);
				mergeSort(sortIndices, SetPicture, 0, toInc);
			}

			RelatedBooks bi = m_book.m_relatedBooks;
			SingleCellLinks sl = SingleCellLinks
					.getSingleCellLinks(this, dirtyArea);

			// One change count is stamped on every moved cell in this sort.
			int cmp = bi.getNewChangeCount();

			boolean hasDeletedCells = false;
			boolean lookAtStableCells = false;

			boolean removeNotNeeded = bi.m_iCellsClearedChangeCount <= 1;

			if (asc)
			{

				final int static_cols1 = dirtyArea.getCol1();
				final int static_cols2 = dirtyArea.getCol2();
				final int start_rows = dirtyArea.getRow1();

				for (int col = static_cols1; col <= static_cols2; col++)
				{

					SheetCell cell;

					// Cells are read out before any are written back, because a destination slot
					// may still hold a cell that has yet to move.
					for (int i = 0; i < toInc; ++i)
					{
						mvOrigCells[i] = getCell(SetPicture[i], col);
					}

					if (col < static_cols2)
					{

						for (int i = 0; i < toInc; ++i)
						{
							// Slots that keep their own cell are skipped, so an unchanged order
							// touches nothing.
							if (start_rows + i != SetPicture[i])
							{

								cell = mvOrigCells[i];

								if (cell != null)
								{
									lookAtStableCells |= cell.getLastChangeCount() <= 1;
									cell.setRC(start_rows + i, col);
									cell.setLastChangeCount(cmp);
								}
								else
								{
									// An empty slot moving over a cell clears that cell, which is
									// reported to the book after the loop.
									hasDeletedCells = true;
									lookAtStableCells |= removeNotNeeded;
								}

								setCellDirect(start_rows + i, col, cell);

								if (sl != null)
								{
									sl.moveLinkWithCell(cell, start_rows + i,
											col);
								}
							}
						}

					}
					else
					{

						// Last column: rows left without cells are shrunk
						for (int i = 0; i < toInc; ++i)
						{
							if (start_rows + i != SetPicture[i])
							{

								cell = mvOrigCells[i];

								if (cell != null)
								{
									lookAtStableCells |= cell.getLastChangeCount() <= 1;

									cell.setRC(start_rows + i, col);
									cell.setLastChangeCount(cmp);
								}
								else
								{
									hasDeletedCells = true;
									lookAtStableCells |= removeNotNeeded;

								}

								setCellDirect(start_rows + i, col, cell);

								// Rows are shrunk only while placing the last column, so each row
								// is shrunk once, after all of its cells are placed.
								if (cell == null)
								{
									getRow(start_rows + i).shrink();
								}

								if (sl != null)
								{
									sl.moveLinkWithCell(cell, start_rows + i,
											col);
								}
							}
						}
					}
				}
			}
			else
			{

				SheetCell cell;

				final int start_cols = dirtyArea.getCol1();
				final int rows1 = dirtyArea.getRow1();
				final int rows2 = dirtyArea.getRow2();

				CellArray row;

				for (int orow = rows1; orow <= rows2; orow++)
				{

					row = getRow(orow);

					for (int i = 0; i < toInc; ++i)
					{
						mvOrigCells[i] = row.getCell(SetPicture[i]);
					}

					for (int i = 0; i < toInc; ++i)
					{
						if (start_cols + i != SetPicture[i])
						{

							cell = mvOrigCells[i];

							if (cell != null)
							{
								lookAtStableCells |= cell.getLastChangeCount() <= 1;
								cell.setRC(orow, start_cols + i);
								cell.setLastChangeCount(cmp);
							}
							else
							{
								hasDeletedCells = true;
								lookAtStableCells |= removeNotNeeded;
							}
							row.setCell(start_cols + i, cell);

							if (sl != null)
							{
								sl.moveLinkWithCell(cell, orow, start_cols + i);
							}
						}
					}

					// Unlike the row case, each row is complete here and can be shrunk right away.
					row.shrink();
				}
			}

			super.shrink();
			updateRows(dirtyArea.getRow1(), dirtyArea.getRow2(), false, true);

			if (lookAtStableCells)
			{
				bi.setLookAtStableCells();
			}

			if (hasDeletedCells)
			{
				bi.clearedCells();
			}

		}

		catch (OutOfMemoryError e)
		{

			// The book is compacted to free memory before the error is passed on.
			m_book.compactAndShrink();

			throw e;

		}

		finally
		{

			// Runs on every exit path so that no sort state outlives the call.
			dirtyArea = null;
			m_sortKeys = null;
			SetPicture = null;

		}

	}


	public int twipsToCharWidth(int width)
	{
		return twipsToCharWidth(width, false);
	}


	public int charWidthToTwips(int width)
	{
		return twipsToCharWidth(width, true);
	}


	public int twipsToCharWidth(int width, boolean isColWidth)
	{

		SheetViewInfo vi = getViewInfo();

		com.mirafen.spreadsheet.HeaderSizer BDJ = new com.mirafen.spreadsheet.HeaderSizer(3, this, vi, vi,
				false, m_book.getTextLayout());

		return BDJ.convertColWidth(width, isColWidth);

	}


	public CharBuffer unparse(SheetCell cell, int row, int col, LocaleInfo li)
	{
		return m_book.getCalcEngine().unparse(cell.getFormula(), m_book, this,
				row, col, li);
	}


	public void updateRows(int row1, int row2, boolean paint, boolean modified)
	{
		updateRows(row1, row2, paint, modified, true);
	}


	public void updateRows(int row1, int row2, int nRowType, int updateFlags,
			boolean removeSortCells, boolean setModified)
	{
		updateRows(row1, row2, nRowType, updateFlags, removeSortCells, setModified, true);
	}


	public void updateRows(int nRow1, int nRow2, boolean removeSortCells,
			boolean setModified, boolean updateDirtyRows)
	{
		updateRows(nRow1, nRow2, 32, 3, removeSortCells, setModified, updateDirtyRows);
	}


	public void updateRows(int row1, int row2, int nRowType, int updateFlags,
			boolean pasteSpecial, boolean paste, boolean updateDirtyRows)
	{

		if (paste)
		{
			markDirtyRows(row1, row2);
		}

		if (updateDirtyRows)
		{
			m_book.modified(false);
		}

		if (sheetIndex >= 0)
		{

			if (pasteSpecial)
			{
				updateFlags |= 0x10;
			}

			// The notification covers the whole width of the rows, columns 0 through 16383,
			// whatever columns changed. A negative sheetIndex sends none.
			m_book.notifyModified(nRowType, updateFlags, sheetIndex, row1, 0,
					sheetIndex, row2, 16383);

		}

	}


	// Writes the area as tab-separated text, either into text or, when text is null, encoded to os
	public void writeTabbedText(int top, int left, int bottom, int right,
			boolean view, ByteOutput os, CharBuffer text, short encoding)
			throws Exception
	{

		// The converter is needed only for byte output; with text given it stays null and all byte
		// writes are skipped.
		TextConverter cvt = text != null ? null : com.mirafen.util.LocaleUtil
				.getTextConverter(encoding);

		TArea RANGEC = new TArea(top, left, bottom, right);

		final FormatOutput fo = new FormatOutput();

		byte bytes[] = new byte[48];
		int length = 0;

		final boolean scol = RANGEC.isWholeRows();
		final boolean row_whole = RANGEC.isWholeCols();

		int row;
		int col = 0;

		CellArray cells;
		SheetCell cell = null;

		// Starts at the last allocated row, capped at the requested bottom.
		row = m_rows.getSize() - 1;

		if (row > RANGEC.getRow2())
		{
			row = RANGEC.getRow2();
		}

		if (scol)
		{
			if (row_whole)
			{
				getActiveRange(RANGEC);
			}
			else
			{
				// Whole rows: the columns reset to an empty span, then widen to the rightmost cell
				// of any row.
				RANGEC.setCols(0, -1);
				for (int r = RANGEC.getRow1(); r <= row; r++)
				{
					cells = getRow(r);
					if (cells != null)
					{
						int cell2 = cells.getCell2();

						if (cell2 > RANGEC.getCol2())
						{
							RANGEC.setCol2(cell2);
						}
					}
				}
			}

		}
		else if (row_whole)
		{

			// Trim trailing rows that hold no cells in the column range
			for (; row > RANGEC.getRow1(); row--)
			{
				// Stops at row1, so at least one row is always kept.
				if ((cells = getRow(row)) != null)
				{
					for (col = RANGEC.getCol1(); col <= RANGEC.getCol2(); col++)
					{
						if ((cell = cells.getCell(col)) != null)
							break;
					}

					if (cell != null)
						break;
				}
			}

			RANGEC.setRow2(row);
		}

		// An empty result becomes 0,0,-1,-1, so the row loop writes nothing.
		if (RANGEC.isInvalid())
		{
			RANGEC.set(0, 0, -1, -1);
		}

		// With fo still empty, this writes whatever the converter emits before any cell text.
		if (cvt != null)
		{
			length = cvt.fromUnicode(bytes, fo, 0, 0);
		}

		// A negative result means the buffer is too small. The call with null sizes a new buffer,
		// and the conversion is repeated.
		if (length < 0)
		{
			bytes = new byte[cvt.fromUnicode(null, fo, 0, 0)];
			length = cvt.fromUnicode(bytes, fo, 0, 0);
		}

		if (length > 0)
		{
			os.write(bytes, 0, length);
		}

		for (row = RANGEC.getRow1(); row <= RANGEC.getRow2(); row++)
		{

			cells = getRow(row);

			for (col = RANGEC.getCol1();; col++)
			{

				if (cells != null
						&& (cell = cells.getCell(col)) != null)
				{
					// view writes the displayed text; otherwise the value is formatted through its
					// value format.
					if (view)
					{
						cell.getText(fo, getGroup());
					}
					else
					{
						cell.m_format.m_valueFormat.format(getGroup(), cell, fo);
					}

					if (text != null)
					{
						text.fastGrowSize(fo.m_nLength);
						text.append(fo);
					}
					else
					{
						length = fo.getLength();
						int bytesWritten = cvt.continueFromUnicode(bytes, fo, 0,
								length);
						if (bytesWritten < 0)
						{
							bytes = new byte[cvt.continueFromUnicode(null,
									fo, 0, length)];
							bytesWritten = cvt.continueFromUnicode(bytes, fo, 0,
									length);
						}
						os.write(bytes, 0, bytesWritten);
					}
				}

				// Ending here means a row never ends with a tab. Missing rows and cells still get
				// their separators, so columns stay aligned.
				if (col == RANGEC.getCol2())
					break;

				if (text != null)
				{
					text.append('\t');
				}
				else
				{
					fo.clear();
					fo.append('\t');
					os.write(bytes, 0,
							cvt.continueFromUnicode(bytes, fo, 0, 1));
				}

			}

			// Text output ends lines with \n; byte output uses \r\n.
			if (text != null)
			{
				text.append('\n');
			}
			else
			{
				fo.clear();
				fo.append('\r');
				fo.append('\n');
				os.write(bytes, 0, cvt.continueFromUnicode(bytes, fo, 0, 2));
			}

		}

	}


	public void copyRowInfo(Sheet src, int nDstBookIndex, int nSrcBookIndex)
			throws CellException
	{

		m_rowInfo.copy(src.m_rowInfo, m_book.getNullCopyInfo());
	}


	public void copyColumnInfo(Sheet src, int nDstBookIndex, int nSrcBookIndex)
			throws CellException
	{

		m_colInfo.copy(src.m_colInfo, m_book.getNullCopyInfo());
	}


	private void addAutoShape()
	{

		// Reads m_book, so the constructors assign m_book before calling this.
		m_tmpStringParser = new StringParser(m_book.getGroup());

		final int size = 3;
		cellStyles = new SharedCellFormat[size];
		CTRL_V = new SharedCellFormat[size];
		CTRL_X_CTRL_V = new SharedCellFormat[size];

		// Only cellStyles gets objects; the other two arrays keep null entries.
		for (int i = 0; i < size; i++)
		{
			cellStyles[i] = new SharedCellFormat();
		}

	}


	protected Sheet(Book BO, int sheetIndex, boolean hasInvalidSheetName)
	{
		this.m_book = BO;
		this.checkEditCut = new SheetViewInfoCollection();

		// The final members that the field list leaves open; the drawing client is the one in
		// 'assign', and the view infos are the collection in checkEditCut.
		this.drawingClient = assign;
		this.m_drawingClient = assign;
		this.cellFactory = new SheetCell.Factory();
		this.m_conditionalFormatInfos = new NB.Array();
		this.viewInfos = this.checkEditCut;
		this.m_viewInfos = this.checkEditCut;
		this.editCutInfos = this.checkEditCut;
		this.m_shapes = new com.mirafen.util.Array(ShapeImpl.class);
		this.m_datavValidations = new DVRecord.Array();

		addAutoShape();

		checkInvalidSheetName = hasInvalidSheetName;
		this.sheetIndex = sheetIndex;
		codeName = "";
		sheetName = "";
		m_rowInfo = new RowColInfoChain(this, false);
		m_colInfo = new RowColInfoChain(this, true);

		m_anchors = new AnchorCollection();
		m_anchorsEx = new AnchorCollection();
		initRowColInfo();

		printInfo = new PrintInfo(this);
		refreshLayout();
	}


	protected Sheet(Sheet src, ComputeContext cc)
	{
		super(src, cc);
		m_book = (Book) src.m_book.getDstCopy(cc);
		this.checkEditCut = new SheetViewInfoCollection();

		// The final members that the field list leaves open; the drawing client is the one in
		// 'assign', and the view infos are the collection in checkEditCut.
		this.drawingClient = assign;
		this.m_drawingClient = assign;
		this.cellFactory = new SheetCell.Factory();
		this.m_conditionalFormatInfos = new NB.Array();
		this.viewInfos = this.checkEditCut;
		this.m_viewInfos = this.checkEditCut;
		this.editCutInfos = this.checkEditCut;
		this.m_shapes = new com.mirafen.util.Array(ShapeImpl.class);
		this.m_datavValidations = new DVRecord.Array();

		addAutoShape();
		m_anchors = new AnchorCollection();
		m_anchorsEx = new AnchorCollection();

		if (!cc.isUndo())
		{
			checkInvalidSheetName = m_book.m_bNeverRecalc;
			sheetName = src.sheetName;
			this.codeName = src.codeName;
		}
		else if (cc.isUndoSave())
			undoSource = src;

	}

	/** The sheet that this undo snapshot was taken of; its rollback restores that sheet. */
	private Sheet undoSource;

    private boolean optionFlag;

    String savedName;

    private int appendCount;

    int pendingFormatIndex;

    int oldPictureIndex;

    private int iterationStart;

    private SheetCell replacedCell;

    private TArea autoShapeRange = new TArea();

    private TArea formControlRange = new TArea();

    private _Move pendingMove;

    Sheet hyperlinkSheet;

    private com.mirafen.util.Array changedCells = new com.mirafen.util.Array();

    private com.mirafen.util.Array removedCells;


    //======================================================================
    public void setUsed() {
        CellRangeIterator ri = new CellRangeIterator(this);

        if (ri.getFirst()) {
            do {
                ri.m_cell.setUsed();

            } while (ri.getNext());
        }

        if (hasDrawing()) {
            ShapeDrawing drawing = getDrawingImpl();

            for (int i = 0; i < drawing.getShapeCount(); i++) {
                ShapeImpl shape = drawing.getShapeImpl(i);

                shape.m_cd.applyFontsAsUsed();
            }
        }

        // This do-while expects at least one row info entry, and the column loop below expects at
        // least one column info entry. The three default formats must be non-null, as set by
        // ensureDefaultFormats.
        m_rowInfo.moveFirst();

        do {
            m_rowInfo.current.getFormat().setUsed();

        } while (m_rowInfo.moveNext());

        m_colInfo.moveFirst();

        do {
            m_colInfo.current.getFormat().setUsed();

        } while (m_colInfo.moveNext());

        baseFormat.setUsed();
        bsCellV.setUsed();
        bsCellW.setUsed();

        for (int i = 0, count = getPivotRangeCount(); i < count; i++) {
            getPivotRangeImpl(i).setUsed();
        }

        // Validation records are marked used as well.
        for (int i=0;i<getValidationCount();i++) {
            DVRecord r = getValidation(i);
            r.setUsed();
        }
    }


    //======================================================================
    void initRowColInfo() {
        // Rows run from 0 to 1048575 and columns from 0 to 16383, the same bounds that deleteCells
        // asserts. All rows are then marked dirty.
        m_rowInfo.initDefaults(1048575, 255, 255, true);
        m_colInfo.initDefaults(16383, 2342, 1860, false);
        // A book that keeps widths in twips gets the default widths of a new sheet in twips too.
        if (m_book.isColWidthInTwips())
            m_colInfo.initDefaults(16383, charWidthToTwips(2342), charWidthToTwips(1860), false);
        markDirtyRows(0, 1048575);
    }


    //======================================================================
    void applyCalcState(
            boolean recalcAll,
            boolean consolidationAlso,
            boolean b,
            short calcState)
            throws InterruptedException {
        CellGroup cellGroup = m_book.getGroup();

        // Without a cell group, no formulas are visited at all.
        if (cellGroup == null) {
            return;
        }

        int rowCount = getRowCount();

        for (int i = 0; i < rowCount; i++) {
            CellArray row = m_rows.get(i);

            if (row == null) {
                continue;
            }

            // An interrupt is checked once per non-empty row, and only when b is set.
            if (b) {

                if (cellGroup != null) {
                    cellGroup.checkForInterrupt();
                }
            }

            int colCount = row.getColCount();
            SheetCell[] cells = row.m_cells;

            for (int j = 0; j < colCount; j++) {
                SheetCell cell = cells[j];

                if (cell == null) {
                    continue;
                }

                if (cell.isFormula() != false) {
                    cell.visitFormula(recalcAll, consolidationAlso);
                }
            }
        }

        if (recalcAll != false) {

            if (hasDrawing()) {
                ShapeDrawing drawing = getDrawingImpl();

                for (int i = 0; i < drawing.getShapeCount(); i++) {
                    ShapeImpl shape = drawing.getShapeImpl(i);

                    if (shape.m_cd != null) {
                        shape.m_cd.markFormulasUsed(calcState);
                    }
                }
            }

            int count = getConditionalFormatInfoCount();

            // Conditional formats are visited from last to first.
            for (int i = count; --i >= 0; ) {
                getConditionalFormatInfo(i).setAllFormulasAsUsed();
            }

            for (int i=0;i<getValidationCount();i++) {
                DVRecord r = getValidation(i);
                r.setUsed();
            }
        }
    }


    //======================================================================
    void resetView(boolean installSheet) {
        SheetViewInfo h = getHeadlessSheetViewInfo();
        initRowColInfo();
        fileFormatVersion = 0;
        dirty = false;
        protectionFlags = 17408;
        hasPasswordFlag = false;
        optionFlag = false;
        passwordType = 0;
        bsCellW = null;
        bsCellV = null;
        baseFormat = null;
        h.init();
        printInfo.init(LocaleUtils.getBasicLocaleInfo(m_book.getGroup()));
        // The code name is picked before the sheet name.
        codeName = getNextAvailableSheetName(false, true);
        setNameInternal(getNextAvailableSheetName(false, false), true, false);

        // Each of the four selections with no area falls back to cell 0, 0.
        for (int i = 0; i < 4; i++) {

            if (h.getSelection(i).getAreaCount() == 0) {
                h.getSelection(i).setSelection(0, 0);
            }
        }

        // Without installSheet, the three default formats stay null until ensureDefaultFormats
        // runs.
        if (installSheet) {
            ensureDefaultFormats();
        }
    }


    //======================================================================
    public void initChartSheet() {
        removeValidationBox();
        setSheetType((short) 1);
        getHeadlessSheetViewInfo().initChartView();
    }


    private void removeValidationBox() {
        try {

            if (validationBox != null) {
                removeGRObject(validationBox);
                validationBox = null;
            }
        } catch (CellException ce) {
            ce.printStackTrace();
        }
    }


    //======================================================================
    private void clearSheet(boolean terminating) {
        super.clear();

        // Only a terminating clear resets the names, the row and column info and the print info.
        // Row and column info are rebuilt with defaults after being emptied.
        if (terminating) {
            savedName = null;
            m_rowInfo.clear();
            m_colInfo.clear();
            initRowColInfo();
            getHeadlessSheetViewInfo().clear();
            cellNames.clear();
            cellStyles2.clear();
            printInfo.clear();
            codeName = "";
            sheetName = "";
            changedCells.clear();
        }
    }


    void setRow(int row, CellArray cells) {
        m_rows.setObject(row, cells);
    }


    void setCellDirect(int row, int col, SheetCell cell) {
        CellArray cells = m_rows.get(row);
        cells.m_cells[col] = cell;
    }


    void clearRows() {

        for (int i = 0, count = m_rows.getSize(); i < count; i++) {
            CellArray row = m_rows.get(i);

            // Each slot is nulled before the row's array is dropped and the row list is emptied.
            if (row != null && row.m_cells != null) {
                for (int j = 0; j < row.m_cells.length; j++) {
                    row.m_cells[j] = null;
                }

                row.m_cells = null;
            }
        }

        m_rows.clear();
    }


    public void clearCell(int row, int col) {
        CellArray cells = m_rows.get(row);

        // Does nothing when the row is absent or the cell is already empty.
        if (cells != null && cells.getCell(col) != null) {
            setCellDirect(row, col, null);
        }
    }


    void ensureRowCapacity(int row) {

        // Grows the row list to row + 1 entries. A row that is already covered leaves it
        // unchanged.
        if (row >= m_rows.getSize()) {
            m_rows.setSize(row + 1, true);
        }
    }


    void ensureRowCapacity(int row, boolean z) {

        if (row >= m_rows.getSize()) {
            m_rows.setSize(row + 1, z);
        }
    }


    void raiseIterationStart(int iterationStart) {

        // The iteration start only ever rises.
        if (iterationStart > this.iterationStart) {
            this.iterationStart = iterationStart;
        }
    }


    public boolean isName(String name) {
        // The compare is case-insensitive, using the group's rules. checkSheetName compares
        // against the code name instead.
        return getBook().getGroup().equalsIgnoreCase(sheetName, name);
    }


    boolean checkSheetName(String name) {
        return getBook().getGroup().equalsIgnoreCase(codeName, name);
    }


    //======================================================================
    void setNameInternal(String name, boolean renaming, boolean relevantName) {
        // This compare is null-safe. When the name is unchanged nothing happens, so no modified
        // event fires.
        if (((sheetName == null) != (name == null)) ||
                (name != null && !name.equals(sheetName))) {
            sheetName = name;

            if (renaming) {
                m_book.modified(false);

                // Notifies the whole sheet, from row 0, column 0 to the last row and column, for a
                // sheet that has an index.
                if (sheetIndex >= 0) {
                    m_book.notifyModified(4,
                            32, sheetIndex, 1048575, 16383,
                            sheetIndex, -2, -2);
                }

                if (relevantName) {
                    handleRename();
                    refreshLayout();
                }
            }
        }
    }


    void ensureDefaultFormats() {

        if (baseFormat == null) {
            SharedCellFormat defaultFormat = new SharedCellFormat();

            defaultFormat.initialize(
                    m_book.getFont(0),
                    m_book.getDefaultValueFormat(),
                    m_book.getDefaultValidationRule(),
                    false, false, false, false, 4095,
                    null, (short) 2, 0, false,
                    (short) 1, (short) 0, false,
                    (short) 0, false, true, false, false, true, false, 0,
                    0xe, 0, false);

            // The format is registered in the book and read back by index, so all three fields
            // share the book's stored instance.
            int defaultFormatIndex = m_book.m_formats.find(
                    m_book.newFormat(defaultFormat));
            defaultFormat = m_book.getFormat(defaultFormatIndex);
            bsCellV = defaultFormat;
            bsCellW = defaultFormat;
            baseFormat = defaultFormat;
        }
    }


    public SharedCellFormat mergeFormats(SharedCellFormat x, SharedCellFormat y) {

        // If y is the book default, the result is x. If x is the default or the same object as y,
        // the result is y. Only when both differ is x merged into a clone of y and registered as a
        // new book format.
        if (y != m_book.getDefaultFormat()) {

            if (x != m_book.getDefaultFormat() && x != y) {
                SharedCellFormat z = (SharedCellFormat) y.clone(m_book.getNullCopyInfo());
                z.mergeFrom(x);
                y = m_book.newFormat(z);
            }
        } else {
            y = x;
        }

        return y;
    }


    SharedCellFormat getCellFormat2(int r, int c) {
        return mergeFormats(m_rowInfo.getInfo(r).getFormat(),
                m_colInfo.getInfo(c).getFormat());
    }


    public SheetCell newCell(int row, int col, boolean recalc,
                      boolean mergeDefaultFormats, boolean interested,
                      SheetCell.Factory cellFactory) {
        CellArray cells = initRow(row);
        SheetCell c = cells.getCell(col);
        SheetCell existingCell = c;
        replacedCell = null;
        RelatedBooks relatedBooks = m_book.m_relatedBooks;
        // A cell with no existing cell here takes the book's cleared-cells change count. A change
        // count of 1 or less asks the related books to look at stable cells again.
        int changeCount = c == null ? relatedBooks.m_iCellsClearedChangeCount :
                c.getLastChangeCount();

        if (changeCount <= 1) {
            relatedBooks.setLookAtStableCells();
        }

        // With recalc set, an existing cell with a validation formula, or any cell while
        // checkLocked is on, is replaced rather than reused. The old cell is kept in replacedCell.
        if (c != null && recalc && (c.hasValidationFormula() || checkLocked)) {
            replacedCell = c;
            c = null;
        }

        if ((c == null || !cellFactory.isPlain(c))) {
            // The existing cell keeps its format. A new cell gets the merged row and column
            // format, or the book default when mergeDefaultFormats is false.
            SharedCellFormat format = existingCell == null ?
                    (mergeDefaultFormats ? getCellFormat2(row, col) :
                            m_book.getDefaultFormat()) :
                    existingCell.getFormat();
            c = cellFactory.create(this, format, row, col);

            if (existingCell != null) {

                // A replaced cell's slot is only overwritten with null. A reused cell's slot goes
                // through cells.clear instead.
                if (replacedCell != null) {
                    cells.setCell(col, null);
                } else {
                    cells.clear(col);
                }

                refreshLayout();
            } else {
                cells.ensureSize(col);
            }

            cells.setCell(col, c);
        }

        c.setLastChangeCount(relatedBooks.getNewChangeCount());

        if (interested) {
            updateCellRows(row, col, c);
        }

        // The followed-hyperlink state carries over to the new cell object.
        if (existingCell != null && existingCell.isHyperlinkFollowed()) {
            c.setHyperlinkFollowed(true);
        }

        boolean bIteration = m_book.m_bIteration;
        refreshLayout();
        notifyCellsChanged();

        return c;
    }


    public SheetCell newCell(int row, int col, boolean recalc,
                      boolean mergeDefaultFormats, boolean interested) {
        return newCell(row, col, recalc, mergeDefaultFormats, interested,
                cellFactory);
    }


    public SheetCell newCalcCell(int row, int col, boolean recalc,
                          boolean mergeDefaultFormats, boolean interested) {
        return newCell(row, col, recalc, mergeDefaultFormats, interested,
                m_book.getCalcEngine().getCellFactory());
    }


    private void updateCellRows(int row, int col, SheetCell cell) {
        int sz = row;

        // For the top-left cell of a merged area, the refresh reaches down to the merge's last
        // row.
        if (cell.m_format.m_bMergeCells && hasMergedCells(row, col, row, col)) {
            sz = getMergedCell(row, col).getRow2();
        }

        updateRows(row, sz, false, true);
    }


    public EntryInfo getEntryDirect() {
        return cellEntry;
    }


    EntryInfo appendEntry() {

        if (cellEntry == null) {
            cellEntry = new EntryInfo();
        }

        cellEntry.clear();
        return cellEntry;
    }


    //======================================================================
    void deleteColumn(int col, boolean invalidate) {
        m_colInfo.delete(col);

        if (invalidate != false) {
            invalidateAll(false, false);
        }
    }


    //======================================================================
    void deleteRow(int row, boolean invalidate) {
        m_rowInfo.delete(row);

        if (invalidate != false) {
            invalidateAll(false, false);
        }
    }


    //======================================================================
    public void setModified() {
        m_book.modified(false);
    }


    /**
     * The circular references that the formula at row, col takes part in, each keyed by the
     * formula that refers back; null when the cell holds no formula.
     */
    HashMap findCircularReferences(int row, int col) {
        SheetCell cell = getCell(row, col);
        if (!(cell instanceof app.formula.FormulaCell)) {
            return null;
        }
        app.formula.CircularRefFinder finder = new app.formula.CircularRefFinder(this);
        finder.startFind((app.formula.FormulaCell) cell, row, col);
        return finder.getCircular();
    }


    /** A cell was made or cells were shown again: the book is modified and its values are due. */
    protected void notifyCellsChanged() {
        m_book.modified(false);
        m_book.invalidateRecalc();
    }


    /** Formulas that name this sheet, in this book or another, are computed again. */
    protected void handleRename() {
        m_book.invalidateSupBooks();
        m_book.invalidateRecalc();
    }


    /** A changed evaluation mode makes every value of the book due again. */
    protected void resetCalculation() {
        m_book.invalidateRecalc();
    }


    //======================================================================
    public void invalidateAll(boolean b, boolean markAsModified) {
        notifyChanged(b, markAsModified, true);
    }


    //======================================================================
    void notifyChanged(boolean b, boolean markAsModified,
                       boolean setModified) {

        if (markAsModified) {
            markDirtyRows(0, 1048575);
        }

        if (setModified) {
            m_book.modified(false);
        }

        int eventType = 4;
        int type = 0;

        // When b is set, flag 8 is added to the event type and the type becomes 128.
        if (b) {
            eventType |= 8;
            type = 128;
        }

        // A negative sheetIndex sends no notification; only the modified flag and the dirty rows
        // are updated.
        if (sheetIndex >= 0) {
            m_book.notifyModified(eventType, type,
                    sheetIndex, 1048575, 16383, sheetIndex, -2, -2);
        }
    }


    //======================================================================
    void markDirtyRows(int r1, int r2) {
        // Keeps one dirty row window, autoHeightFirst..autoHeightLast, that only widens. The arguments may
        // come in either order. For example, after resetDirtyRows, markDirtyRows(10, 5) gives the
        // window 5..10.
        int temp;

        if (r1 > r2) {
            temp = r1;
            r1 = r2;
            r2 = temp;
        }

        if (r1 < autoHeightFirst) {
            autoHeightFirst = r1;
        }

        if (r2 > autoHeightLast) {
            autoHeightLast = r2;
        }
        // The row runs across the window are flagged, so that measuring with attention takes them.
        for (RowColInfo info = m_rowInfo != null && m_rowInfo.next != null ? m_rowInfo.getInfo(Math.max(r1, 0)) : null;
                info != null && info.getFirstRC() <= r2; info = info.next) {
            info.attentionFlag = true;
        }
    }


    void resetDirtyRows() {
        // An empty window has its start at the last row index and its end at 0, so the first
        // markDirtyRows call sets both ends.
        autoHeightFirst = 1048575;
        autoHeightLast = 0;
    }

    /** How many row auto-size passes are under way. */
    private int autoSizingRows;

    /** Queues rows r1 to r2 to have their automatic heights measured again. */
    public void invalidateRowHeights(int r1, int r2) {
        if (autoSizingRows == 0)
            markDirtyRows(r1, r2);
    }

    /** Empties the queue of rows whose heights wait to be measured. */
    public void clearAutoHeightRange() {
        if (autoHeightFirst <= autoHeightLast) {
            for (RowColInfo info = m_rowInfo.getInfo(autoHeightFirst); info != null
                    && info.getFirstRC() <= autoHeightLast; info = info.next) {
                info.attentionFlag = false;
            }
            m_rowInfo.normalize();
        }
        resetDirtyRows();
    }

    /**
     * Starts measuring rows (from startRow) or columns (from startCol); while rows are measured,
     * invalidateRowHeights queues none of them again, until endAutoSize.
     */
    public void beginAutoSize(boolean rows, boolean cols, int startRow, int startCol) {
        if (rows)
            autoSizingRows++;
    }

    public void endAutoSize(boolean rows, boolean cols, int startRow, int startCol) {
        if (rows && autoSizingRows > 0)
            autoSizingRows--;
    }



    void recalc(int serialNum, int referencingIndex) {
        m_book.getCalcEngine().recalc(this, serialNum, referencingIndex);
    }


    //======================================================================
    void setColumnFormat(int col1, int col2, boolean hidden, int cellAttrsIndex,
                         SharedCellFormat format, int xfIndex, boolean b, boolean fileFormatVersion)
            throws CellException {
        m_book.modified(false);
        m_colInfo.setInfo(col1, col2, hidden, false, cellAttrsIndex, format,
                xfIndex, b, fileFormatVersion);
    }


    //======================================================================
    public void setColWidth(int col1, int col2, int width,
                            boolean relevantWidth) throws CellException {
        m_book.incrementCheckRecalc();
        // The size change is bracketed by endChange and beginChange. The check-recalc counter is
        // raised for the whole call and lowered at the end.
        prepareChange(false, true, 0, col1);
        m_colInfo.setSize(col1, col2, width, relevantWidth, false);
        invalidateAll(false, true);
        beginChange(false, true, 0, col1);
        m_book.decrementCheckRecalc();
    }


    //======================================================================
    public void setDefaultColWidth(int col) throws CellException {
        prepareChange(false, true, 0, 0);
        m_colInfo.setDefaultSize(col, false);
        invalidateAll(false, true);
        beginChange(false, true, 0, 0);
    }


    //======================================================================
    public void setColHidden(int col1, int col2, boolean toHide)
            throws CellException {
        prepareChange(false, true, 0, col1);
        m_colInfo.setHidden(col1, col2, toHide);
        invalidateAll(false, true);
        beginChange(false, true, 0, col1);
    }


    //======================================================================
    public void setRowInfo(int row1, int row2, boolean hidden,
                           boolean changedPropertiesIndex, int changedPropertiesValue,
                           SharedCellFormat format, int xfIndex, boolean b, boolean fileFormatVersion)
            throws CellException {
        m_book.modified(false);
        m_rowInfo.setInfo(row1, row2, hidden, changedPropertiesIndex,
                changedPropertiesValue, format, xfIndex, b,
                fileFormatVersion);
    }


    //======================================================================
    /**
     * Sets the height of rows as SpreadsheetModel.setRowHeight passes it (through Action): a
     * height that is not automatic is kept as set (the auto-fit leaves it), and -1 as the height
     * changes only the automatic flag. charUnits is the model's unit flag; the height is in twips.
     */
    public void setRowHeight(int row1, int row2, int height,
                             boolean charUnits, boolean automatic)
            throws CellException {
        m_book.incrementCheckRecalc();
        // The size change is bracketed by endChange and beginChange. The check-recalc counter is
        // raised for the whole call and lowered at the end.
        prepareChange(true, false, row1, 0);
        if (height < 0)
            m_rowInfo.setAutomatic(row1, row2, automatic);
        else
            m_rowInfo.setSize(row1, row2, height, !automatic, automatic);
        invalidateAll(false, automatic);
        beginChange(true, false, row1, 0);
        m_book.decrementCheckRecalc();
    }


    /** A height of -1 keeps the default height; the flag tells whether it is automatic. */
    void setRowDefault(int height, boolean automatic) throws CellException {
        prepareChange(true, false, 0, 0);
        if (height != -1)
            m_rowInfo.setDefaultSize(height, m_rowInfo.hidden);
        m_rowInfo.defaultAutomatic = automatic;
        invalidateAll(false, true);
        beginChange(true, false, 0, 0);
    }


    //======================================================================
    public void setRowHidden(int row1, int row2, boolean toHide)
            throws CellException {

        // Unhiding is ignored while a data filter is hiding data. setRowHiddenDirect skips this
        // check.
        if (!toHide && hasDataFilter() && getDataFilter().isHidingData()) {
            return;
        }

        setRowHiddenDirect(row1, row2, toHide);
    }


    //======================================================================
    public void setRowHiddenDirect(int row1, int row2, boolean toHide)
            throws CellException {
        // endChange here is paired with beginChange in the finally block, so the two stay balanced
        // even when hiding throws.
        prepareChange(true, false, row1, 0);

        try {
            m_rowInfo.setHidden(row1, row2, toHide);
            // Every non-formula cell in the rows gets one new change count. If any of them had a
            // count of 1 or less, stable cells are looked at again.
            int lastChangeCount = m_book.m_relatedBooks.getNewChangeCount();
            boolean condition = false;

            for (int i = row1; i <= row2; i++) {
                CellArray row = getRow(i);

                if (row == null) {
                    continue;
                }

                for (int j = 0, count = row.getColCount(); j < count; j++) {
                    SheetCell cell = row.getCell(j);

                    if (cell != null && !cell.isFormula()) {

                        if (cell.getLastChangeCount() <= 1) {
                            condition = true;
                        }

                        cell.setLastChangeCount(lastChangeCount);
                    }
                }
            }

            // Rows are marked dirty only when unhiding.
            invalidateAll(false, !toHide);

            if (condition) {
                m_book.m_relatedBooks.setLookAtStableCells();
            }

            notifyCellsChanged();
        } finally {
            beginChange(true, false, row1, 0);
        }
    }


    //======================================================================
    protected boolean isValueAt(int row, int col) {
        SheetCell cell = getCell(row, col);
        return cell != null && cell.isValue();
    }


    //======================================================================
    void refreshRow(int rowIndex, boolean refreshHeader,
                    boolean refreshFooter) {
        updateRows(rowIndex, rowIndex, refreshHeader, refreshFooter);
    }


    //======================================================================
    private Formula resolveFormula(int row, int col, SheetCell cell,
                                   CopyInfo copyInfo) {
        Formula formula = cell.getFormula();

        if (!formula.isArrayFormula()) {
            return formula.clone(copyInfo);
        }

        // For an array formula, the call returns the shared formula object itself when the target
        // still lies inside the array on this sheet. Otherwise the array bounds are first clipped
        // to formControlRange, which must be set before this runs.
        int row1 = formula.getArrayRow1();
        int col1 = formula.getArrayCol1();
        int row2 = formula.getArrayRow2();
        int col2 = formula.getArrayCol2();

        if (row >= row1 && row <= row2 && col >= col1 && col <= col2 &&
                cell.m_sheet == this) {
            return formula;
        }

        if (row1 < formControlRange.getRow1()) {
            row1 = formControlRange.getRow1();
        }

        if (row2 > formControlRange.getRow2()) {
            row2 = formControlRange.getRow2();
        }

        if (col1 < formControlRange.getCol1()) {
            col1 = formControlRange.getCol1();
        }

        if (col2 > formControlRange.getCol2()) {
            col2 = formControlRange.getCol2();
        }

        int cellRow = cell.getRow();
        int cellCol = cell.getCol();

        // Only the top-left cell of the clipped array clones the formula and re-anchors it at row,
        // col. It keeps the clipped size, then clips again to autoShapeRange. For example, clipped
        // rows 2..4 placed at row 10 give rows 10..12.
        if (cellRow == row1 && cellCol == col1) {
            formula = formula.clone(copyInfo);
            int r1 = row;
            int c1 = col;
            int r2 = row + row2 - row1;
            int c2 = col + col2 - col1;

            if (r1 < autoShapeRange.getRow1()) {
                r1 = autoShapeRange.getRow1();
            }

            if (r2 > autoShapeRange.getRow2()) {
                r2 = autoShapeRange.getRow2();
            }

            if (c1 < autoShapeRange.getCol1()) {
                c1 = autoShapeRange.getCol1();
            }

            if (c2 > autoShapeRange.getCol2()) {
                c2 = autoShapeRange.getCol2();
            }

            formula.setArrayRange(m_book.getCalcEngine(), r1, c1, r2, c2);
            return formula;
        }

        // Any other cell of the array takes the formula from the cell that plays the anchor's role
        // at the destination. For example, cell row 3 of an array starting at row 2, moved to row
        // 10, reads row 9. That cell must already exist, so the anchor has to be handled first.
        cell = getCell(row - (cellRow - row1), col - (cellCol - col1));
        return cell.getFormula();
    }


    //======================================================================
    public void createNewValueCells(int row1, int col1, int row2, int col2,
                                    SharedCellFormat format) {
        int lastChangeCount = m_book.m_relatedBooks.getNewChangeCount();
        // Existing cells are kept and only empty slots are filled. All new cells share one change
        // count.
        ensureRowCapacity(row2);

        for (int i = row1; i <= row2; i++) {
            CellArray row = initRow(i);
            row.growCells(col2);
            SheetCell[] cell = row.m_cells;

            for (int j = col1; j <= col2; j++) {

                if (cell[j] == null) {
                    cell[j] = new SheetCell(this, format);
                    cell[j].setLastChangeCount(lastChangeCount);
                }
            }
        }
    }


    void clearRow(int rowIndex) {

        // Rows past getRow2 or already empty are left alone.
        if (rowIndex <= getRow2() && getRow(rowIndex) != null) {
            setRow(rowIndex, null);
        }
    }


    //======================================================================
    public void deleteCells(Axis axis, int r1, int c1, int r2, int c2)
            throws CellException, SheetException, FormulaParseException {
        assert !(r2 < r1 || r1 < 0 || r2 > 1048575);
        assert !(c2 < c1 || c1 < 0 || c2 > 16383);
        // Deleting every row, or every column, is not allowed.
        assert !(axis == Axis.ROWS && r1 <= 0 && r2 >= 1048575);
        assert !(axis == Axis.COLUMNS && c1 <= 0 && c2 >= 16383);
        assert axis == Axis.ROWS || axis == Axis.COLUMNS;

        // Deleting moves everything after the range back by its size. For example, deleting rows
        // 3..5 moves rows 6 through the last row up by 3, since r1 - r2 - 1 = -3.
        if (axis == Axis.ROWS) {
            move(r2 + 1, c1, 1048575, c2, r1 - r2 - 1, 0, false, true, true,
                    false, 0);
        } else {
            move(r1, c2 + 1, r2, 16383, 0, c1 - c2 - 1, false, true, true,
                    false, 0);
        }
    }


    //======================================================================
    boolean hasColumnFormat(SharedCellFormat format) {
        // Returns true at the first column info whose format is not the given object.
        RowColInfo info = m_colInfo.getFirstInfo();

        do {

            if (format != info.getFormat()) {
                return true;
            }
        } while ((info = info.next) != null);

        return false;
    }


    //======================================================================
    public void prepareForMove(int sourceR1, int sourceC1, int sourceR2,
                               int sourceC2, int newR, int newC, boolean copy,
                               boolean deleteSourceRows, boolean deleteSourceColumns,
                               boolean insertRowsAtTarget, int insertFlags)
            throws CellException {
        removeValidationBox();
        pendingMove = new _Move(sourceR1, sourceC1, sourceR2, sourceC2, newR,
                newC, copy, deleteSourceRows, deleteSourceColumns,
                insertRowsAtTarget, insertFlags);
    }


    public void cleanupMove() {

        // Anchors held by the pending move are released, and the move is then dropped.
        if (pendingMove != null) {
            pendingMove.releaseAnchors();
            pendingMove = null;
        }
    }


    //======================================================================
    public void move(int sourceR1, int sourceC1, int sourceR2, int sourceC2,
                     int newR, int newC, boolean copy, boolean deleteSourceRows,
                     boolean deleteSourceColumns, boolean insertRowsAtTarget,
                     int insertFlags)
            throws CellException, SheetException, FormulaParseException {
        prepareForMove(sourceR1, sourceC1, sourceR2, sourceC2, newR, newC, copy,
                deleteSourceRows, deleteSourceColumns, insertRowsAtTarget,
                insertFlags);
        finishMove();
    }


    public void finishMove() throws CellException, SheetException,
            FormulaParseException {
        // prepareForMove must have run first, or pendingMove is null.
        pendingMove.performMove();
        cleanupMove();
    }


    //======================================================================
    void addConditionalFormats(ConditionalFormat[] formats, TAreaConst[] areas) {

        if (formats == null || formats.length == 0 || areas == null) {
            return;
        }

        NB format = null;

        for (int i = 0, count = getConditionalFormatInfoCount();
             i < count; i++) {
            NB conditionalFormatInfo = getConditionalFormatInfo(i);

            // An existing entry with equal formats is reused. Its region keeps its areas and
            // gains the new ones.
            if (conditionalFormatInfo.equals(formats)) {
                format = conditionalFormatInfo;
                break;
            }
        }

        if (format == null) {
            format = NB.create(this);

            for (int i = 0; i < formats.length; i++) {
                format.add(formats[i]);
            }

            m_conditionalFormatInfos.add(format);
        }

        Region region = new Region();

        for (int i = 0; i < format.getAreaCount(); i++) {
            region.add(format.getAreaConst(i));
        }

        for (int i = 0; i < areas.length; i++) {
            region.add(areas[i]);
        }

        format.setRegion(region);
    }


    public void addConditionalFormatsWithoutShrink(ConditionalFormat[] formats,
                                                   TAreaConst[] areas) {

        if (formats == null || formats.length == 0 || areas == null) {
            return;
        }

        // Always appends a new entry, even when an equal set of formats already exists.
        NB format = NB.create(this);

        for (int i = 0; i < formats.length; i++) {
            format.add(formats[i]);
        }

        m_conditionalFormatInfos.add(format);
        Region region = new Region();

        for (int i = 0; i < areas.length; i++) {
            region.add(areas[i]);
        }

        format.setRegion(region);
    }


    //======================================================================
    public void setClipText(String text, RangeRef range,
                            boolean respectOriginalShape, boolean doEvents) {
        ClipboardData.TextContent content = new ClipboardData.TextContent(text);

        // content is released only after a paste that completes. Any exception stops here and is
        // not passed on.
        try {
            readText(range, content, respectOriginalShape, doEvents);
            content.release();
        } catch (Exception ex) {
        }
    }


    public void setClipText(String text, RangeRef range,
                            boolean respectOriginalShape, boolean doEvents,
                            char limitingDelimiter) {
        ClipboardData.TextContent content = new ClipboardData.TextContent(text);

        try {
            pasteText(range, content, respectOriginalShape, doEvents,
                    limitingDelimiter);
            content.release();
        } catch (Exception ex) {
        }
    }

  SharedCellFormat[] cellFormatBases;

  TArea sheetArea;

  private int fixupDepth;

  int sheetState;

  int sheetOption;

  private ObjectPool pixelInfoPool;

  private ObjectPool twipsInfoPool;

  private com.mirafen.util.Array hyperlinks = new sheet.hyperlink.Hyperlink.Array();

  private com.mirafen.util.Array auxiliaryItems;

  private com.mirafen.util.Array secondaryItems;

  private ObjectPool positionPool;

  private boolean stateFlag;

  CellFormat hyperlinkFormat;

  boolean suppressInvalidate;


  /** A cache sheet invalidates nothing of its book: the book's views and calc order stay. */
  protected void setCacheFlag(boolean cache)
  {
    suppressInvalidate = cache;
  }


  protected void readText(final RangeRef range, CharSource source,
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
              cell = new SheetCell(this, getCellFormat2(row, col));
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


  public CellGroup getGroup()
  {
    return m_book.getGroup();
  }


  /**
   * Compacts the rows to conserve memory.
   *
   * @param startRow the start row
   * @param endRow the end row
   */
  public void shrinkRows(int startRow, int endRow)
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
      m_book.invalidateOrder();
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
    FormulaResult result = m_book.getCalcEngine().evaluate(s, this, 0,0,
       false, m_book.getGroup().getBasicLocaleInfo());
    // Accepts one cell, or an area exactly one row by one column, on a known sheet.
    if ((!result.isCell() && (!result.isArea() ||
         result.getRow2() != result.getRow1() || result.getCol2() != result.getCol1())) ||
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


  public SharedCellFormat getTopLeftHeaderFormat()
  {
    // ensureDefaultFormats keeps the heading formats in baseFormat, bsCellV and bsCellW.
    return baseFormat;
  }


  public SharedCellFormat getRowHeaderFormat()
  {
    // ensureDefaultFormats keeps the heading formats in baseFormat, bsCellV and bsCellW.
    return bsCellV;
  }


  public SharedCellFormat getColHeaderFormat()
  {
    // ensureDefaultFormats keeps the heading formats in baseFormat, bsCellV and bsCellW.
    return bsCellW;
  }


  public void setTopLeftHeaderFormat(SharedCellFormat format)
  {
    baseFormat = format;
  }


  public void setRowHeaderFormat(SharedCellFormat format)
  {
    bsCellV = format;
  }


  public void setColHeaderFormat(SharedCellFormat format)
  {
    bsCellW = format;
  }


  public TArea getMergedCell(int row, int col)
  {
    return (TArea)m_anchors.findItem(row, col, CellAnchor.eMergedCell);
  }


  public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean refreshRows)
  {
    // Every cell in the block is created if missing and gets an interned format, marked merged,
    // before the merge anchor is added.
    for (int row = row1; row <= row2; row++)
    {
      for (int col = col1; col <= col2; col++)
      {
        SheetCell cell = getCell(row, col);
        if (cell == null)
          cell = newCell(row, col, false, true,
                               false);
        cell.m_format = m_book.m_formats.getMergedFormat(m_book.newFormat(cell.m_format), true);
      }
    }
    MergedCellShape mcs = new MergedCellShape(this, row1, col1, row2, col2);
    mcs.insertAnchor(this, false);
    if (refreshRows)
      updateRows(row1, row2,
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


  public void addConditionalFormatInfo(NB cfi)
  {
    m_conditionalFormatInfos.add(cfi);
  }


  public NB getConditionalFormatInfo(int index)
  {
    return m_conditionalFormatInfos.get(index);
  }


  public NB getConditionalFormatInfo(TAreaConst tArea)
  {
    // Returns the first info that covers the area, or null.
    int count = getConditionalFormatInfoCount();
    for(int index = 0; index < count; index++)
    {
      NB info = getConditionalFormatInfo(index);
      if (info.contains2(tArea))
        return info;
    }
    return null;
  }


  public int getConditionalFormatInfoCount()
  {
    return m_conditionalFormatInfos.getSize();
  }


  void updateConditionalRows(NB cfi, boolean eraseAll)
  {
    int outsideCounter = cfi.getAreaCount();
    // Areas are visited from last to first, and only their rows are updated. The rows are only
    // redrawn, so the clipboard is kept.
    m_book.incrementCheckRecalc();
    while (outsideCounter-- > 0)
    {
      TAreaConst tArea = cfi.getAreaConst(outsideCounter);
      updateRows(tArea.getRow1(), tArea.getRow2(), false, false, eraseAll);
    }
    m_book.decrementCheckRecalc();
  }


  public sheet.hyperlink.Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String linkString,
      int type, String toolTipString, boolean formatCells, boolean mayOverlap) throws CellException
  {
    Helpers.checkRowsAndCols(row1, col1, row2, col2);
    // Types from -1 to 5 are accepted, and types 3 and 4 must name a file. Both checks run before
    // anything is changed.
    if (type < -1 || type > 5)
      throw new IllegalArgumentException();
    if ((type == 3  || type == 4)
        && sheet.hyperlink.Hyperlink.getFileName(linkString) == null)
      throw new FormulaParseException(FormulaParseException.eGeneric);

    sheet.hyperlink.Hyperlink le = new sheet.hyperlink.Hyperlink(this, row1, col1, row2, col2, type,
            linkString, toolTipString);
    insertHyperlink(le, mayOverlap);

    if (formatCells)
    {
       applyHyperlinkFormat(row1, col1, row2, col2);
    }
    return le;
  }


  public sheet.hyperlink.Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String linkString,
      int type, String toolTipString) throws CellException
  {
    return addHyperlink(row1, col1, row2, col2, linkString, type, toolTipString, true, false);
  }


  public int getHyperlinkCount()
  {
    return hyperlinks.getSize();
  }


  public sheet.hyperlink.Hyperlink getHyperlink(int index)
  {
    return (sheet.hyperlink.Hyperlink)hyperlinks.getObject(index);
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


  public SingleCellLinks getHyperlinks(int row1, int col1, int row2, int col2)
  {
    return SingleCellLinks.getHyperlinks(this, row1, col1, row2, col2);
  }


  public SingleCellLinks getHyperlinks(TAreaConst area)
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
              return ((sheet.hyperlink.Hyperlink)obj).getBounds().intersects(row1, col1, row2, col2);
            }
          });

    TArea cutRegion = new TArea(row1, col1, row2, col2);
    while (it.hasNext())
    {
      sheet.hyperlink.Hyperlink link = (sheet.hyperlink.Hyperlink)it.next();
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


  public void removeHyperlink(sheet.hyperlink.Hyperlink link)
  {
    if (hyperlinks.find(link) >= 0)
    {
      hyperlinks.remove(link);
      CellAnchor anchor = link.getAnchor();
      if (anchor != null)
        anchor.deleteAnchor(this, false);
    }
  }


  private void insertHyperlink(final sheet.hyperlink.Hyperlink link,
      boolean mayOverlap)
  {
    sheet.hyperlink.Hyperlink ret = link;
    // The new link is joined with existing links equal to it. If coalescing merges areas, links
    // that are not kept as they are get removed, and the merged areas are added again as new
    // links.
    if (mayOverlap)
    {
      java.util.Iterator it = Filters.select(hyperlinks.iterator(), new Filters.Selector()
          {
            public boolean select(Object obj)
            {
              return link.equals((sheet.hyperlink.Hyperlink)obj);
            }
          });
      Region linkRegion = new Region(link.getBounds());
      while(it.hasNext())
      {
        sheet.hyperlink.Hyperlink clash = (sheet.hyperlink.Hyperlink)it.next();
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


  public void addHyperlink(sheet.hyperlink.Hyperlink link)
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



    private _Move moveState;

    int minRow;

    int minCol;

    int maxRow;

    int maxCol;

    short sheetType;


    /**
     * Returns true to keep visiting. Anchors that extend past the region get checkPartialChange,
     * which can throw EditException to veto the change.
     */
    public static class CheckAnchorVisitor {
        protected boolean visit(CellAnchor anchor, CellAnchor.Params params) throws EditException {
            if ( !anchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2()) ){
                anchor.checkPartialChange(params);
            }
            return true;
        }
    }



    /**
     * Re-initializes sheet-bound drawing objects after rows or columns are hidden or shown. Does
     * nothing when the sheet has no drawing.
     */
    public void rcVisibilityChanged(){
        if (!hasDrawing())
            return;
        ShapeDrawing d = getDrawingImpl();
        for (int i = 0; i < d.getShapeCount(); i++){
            ShapeImpl impl = d.getShapeImpl(i);
            if (impl instanceof SheetDrawingObject)
                ((SheetDrawingObject)impl).initialize();
        }
    }


    public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
            throws CellException {
        return getCellFormat(new TArea(row1, col1, row2, col2));
    }


    public CellFormat getCellFormat(TAreaConst range) throws CellException {
        return m_book.getCellFormat(sheetIndex, range.getRow1(), range.getCol1(), sheetIndex, range.getRow2(), range.getCol2());
    }



    /**
     * The chart of a chart sheet is taken to be shape 0. Any failure to get or cast it yields
     * null.
     */
    public com.mirafen.spreadsheet.ChartShape getChartSheetFcChartImpl() {
        if (isChartSheet() && hasDrawing()) {
            try {
                return (com.mirafen.spreadsheet.ChartShape) getDrawingImpl().getShapeImpl(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }



    /*---[ Data Ranges ]------------------------------------------------------------------*/
    private com.mirafen.util.Array dataRanges = new com.mirafen.util.Array();

    private com.mirafen.util.Array pivotRanges = new com.mirafen.util.Array(PivotRangeImpl.class);


    public int getDataRangeCount() {
        return dataRanges.getSize();
    }


    public void addPivotRange(PivotRangeImpl pivotRange) {
        pivotRanges.add(pivotRange);
    }


    public void removePivotRange(PivotRangeImpl pivotRange) {
        pivotRanges.remove(pivotRange);
    }



    public PivotRangeImpl getPivotRangeImpl(int index) {
        return (PivotRangeImpl) pivotRanges.getObject(index);
    }


    /**
     * Matching ignores case. Ranges are searched from the last added to the first, so a duplicate
     * name resolves to the later range. A null name returns null.
     */
    public PivotRangeImpl getPivotRangeImpl(CharBuffer name) {
        if (name == null) {
            return null;
        }
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.getName().equalsIgnoreCase(name)) {
                return pivotRangeImpl;
            }
        }
        return null;
    }


    public PivotRangeSource getPivotRange(int index) {
        return getPivotRangeImpl(index).getAPI();
    }


    public int getPivotRangeCount() {
        return pivotRanges.getSize();
    }



    /**
     * An anchored pivot range at this exact area wins. Otherwise the first range, counting from
     * the end, whose page area contains the area is returned.
     */
    public PivotRangeImpl getPivotRange(TAreaConst range) {
        CellAnchor anchor = (CellAnchor) m_anchors.findItem(range, CellAnchor.ePivotRange);
        PivotRangeImpl impl = PivotRangeImpl.fromAnchor(anchor);
        if (impl != null){
            return impl;
        }
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.pageAreaContains(range))
            {
                return pivotRangeImpl;
            }
        }
        return null;
    }


    public PivotRangeImpl getPivotRange(CellPos pos) {
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            if (pivotRangeImpl.isUsing(pos)) {
                return pivotRangeImpl;
            }
        }
        return null;
    }



    public void getPivotRanges(com.mirafen.util.Array results)
    {
        int cnt = pivotRanges.getSize();
        while (--cnt >= 0) {
            PivotRangeImpl pivotRangeImpl = (PivotRangeImpl) pivotRanges.getObject(cnt);
            results.add(pivotRangeImpl);
        }
    }




    /**
     * A given name that is free is returned as it is. Otherwise the resource base name gets a
     * counter: if base1 and base2 are taken, the result is base3.
     */
    public CharBuffer getPivotRangeDefaultName(CharBuffer preferredName) {
        if ((preferredName != null) && (getPivotRangeImpl(preferredName) == null)) {
            return preferredName;
        }
        CharBuffer resStr = new CharBuffer(PivotResources.getResources(getBook().getGroup()).getString(
                0x40000001));
        CharBuffer name = new CharBuffer(resStr);
        int i = 1;
        do {
            name.copy(resStr);
            name.append(i++);
        } while (getPivotRangeImpl(name) != null);
        return name;
    }



    /**
     * Copies the range
     */
    public void editCopy(int row1, int col1, int row2, int col2) throws EditException {
        // Anchors fully inside the range are prepared for copying. Anchors that straddle the edge
        // get checkPartialChange, which can throw and stop the copy before the clipboard is
        // filled.
        AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        CellAnchor.Params params;
        m_book.incrementCheckRecalc();
        try {
            params = CellAnchor.Params.getEditCopyParams(this, row1, col1, row2, col2);

            while (it.next()) {
                CellAnchor anchor = (CellAnchor) it.get();
                if (anchor.isContainedBy(row1, col1, row2, col2)) {
                    if (anchor.copiesWithCells((short) 7)) {
                        anchor.checkEditCopy(params);
                    }
                } else {
                    anchor.checkPartialChange(params);
                }
            }

            m_book.m_cache.clipboard.copy(this, row1, col1, row2, col2);
        } finally {
            m_book.decrementCheckRecalc();
            it.release();
        }
    }


    /**
     * Cuts the range
     */
    public void editCut(int row1, int col1, int row2, int col2) throws EditException, CellException {
        AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        CellAnchor.Params params;
        m_book.incrementCheckRecalc();
        try {
        // Locked cells are checked before any anchor is visited or the clipboard is changed.
        checkLocked(row1, col1, row2, col2, (short) 15);
        params = CellAnchor.Params.getEditCutParams(this, row1, col1, row2, col2);
        while (it.next()) {
            CellAnchor anchor = (CellAnchor) it.get();
            if (anchor.isContainedBy(row1, col1, row2, col2)) {
                if (anchor.movesWithCells()) {
                    anchor.checkEditCut(params);
                }
            } else {
                anchor.checkPartialChange(params);
            }
        }
        m_book.m_cache.clipboard.cut(this, row1, col1, row2, col2);
        } finally {
        m_book.decrementCheckRecalc();
        it.release();
        }
    }

    /*---[ Paste ]------------------------------------------------------------------------*/
    public boolean editPaste(int row1, int col1, int row2, int col2, boolean limitToCopySize)
            throws 
            CellException {
        // These start as the requested end cell. A cut pasted from another sheet replaces them
        // with an end sized to the clipboard, so the end notification reports the area actually
        // written.
        int row2$ = row2;
        int col2$ = col2;
        boolean modifyCancelled = false;
        boolean isCancelled = false;
        m_book.incrementCheckRecalc();
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
        // Extended anchors over the clipboard's source area can veto the paste. The loop stops at
        // the first one that cancels.
        while (!isCancelled && it.next()) {
            isCancelled = ((ExtendedAnchor) it.get()).onEditPaste(row1, col1, row2, col2, limitToCopySize);
        }
        it.release();
        switch (clip.getMode()) {
            // Copy mode. A paste on the same sheet into an area that differs from the source but
            // overlaps it forces limitToCopySize on. As a result, the clipboard is cancelled after
            // such a paste.
            case 1:
                if (!isCancelled) {
                    if (!limitToCopySize && clip.getSheet() == this) {
                        m_tmpArea.set(row1, col1, row2, col2);
                        if (!m_tmpArea.equals(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2())) {
                            limitToCopySize = m_tmpArea.intersects(clip.getRow1(), clip.getCol1(),
                                    clip.getRow2(), clip.getCol2());
                        }
                    }
                    // A listener can cancel the edit here. The return value reports that
                    // cancellation to the caller.
                    modifyCancelled = m_book.notifyStartRichModified(ModifyActionEvent.ModifyAction.CTRL_V,
                            sheetIndex, row1, col1, row2, col2,
                            clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    if (!modifyCancelled) {
                        copyRange(row1, col1, row2, col2,
                                clip.getSheet(),
                                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                true, (short) 7, false, true);
                        m_book.notifyEndRichModified(ModifyActionEvent.ModifyAction.CTRL_V,
                                sheetIndex, row1, col1, row2, col2,
                                clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());

                    }
                }
                // This also runs when an extended anchor cancelled the paste, so a caller passing
                // limitToCopySize still empties the clipboard.
                if (limitToCopySize) {
                    clip.cancel();
                }
                break;
            // Cut mode. The clipboard is cancelled afterwards in every case, so a cut can be
            // pasted only once.
            case 2:
                if (!isCancelled) {
                    modifyCancelled = m_book.notifyStartRichModified(ModifyActionEvent.ModifyAction.CTRL_X_CTRL_V,
                            sheetIndex, row1, col1, row2, col2,
                            clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    if (!modifyCancelled) {
                        // Same sheet: the lock check covers a destination the size of the
                        // clipboard, not the requested area. The cells are then moved by the
                        // offset between the source and destination corners.
                        if (clip.getSheet() == this) {
                            checkLocked(row1, col1, row1 + clip.getNrRows() - 1, col1 + clip.getNrCols() - 1,
                                    (short) 15);
                            move(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(), row1 - clip.getRow1(),
                                    col1 - clip.getCol1(), false, false, true, true, 0);
                        } else {
                            // Another sheet: the destination takes the clipboard's size. For
                            // example, source rows 2..4 pasted at row 10 give a destination end
                            // row of 12.
                            row2$ = row1 + (clip.getRow2() - clip.getRow1());
                            col2$ = col1 + (clip.getCol2() - clip.getCol1());
                            // 1048575 and 16383 are the last row and column indexes this class
                            // allows, the same edges isLoneSingleCell clamps to.
                            if (row2$ > 1048575 || col2$ > 16383) {
                                throw new EditException(EditException.ePasteOverflowsSheet);
                            }

                            copyRange(row1, col1, row2$, col2$,
                                    clip.getSheet(),
                                    clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                    false, (short) 7, true, true);
                            // The cells are written to the destination first. Only then is the
                            // source area on the other sheet cleared.
                            clip.getSheet().clearAndFinish(clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2(),
                                    false, (short) 0, (short) 7, false, true, true, true);
                        }
                        m_book.notifyEndRichModified(
                                ModifyActionEvent.ModifyAction.CTRL_X_CTRL_V,
                                sheetIndex, row1, col1, row2$, col2$,
                                clip.getSheet().sheetIndex, clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
                    }
                }
                clip.cancel();
                break;
            // Mode 0, an empty clipboard, and any other mode end here.
            default:
                throw new PasteException();
        }
        m_book.decrementCheckRecalc();
        return modifyCancelled;
    }


    /**
     * Paste contents of the clipboard to the sheet at (row1,col1,row2,col2)
     */
    public void editPasteSpecial(int row1, int col1, int row2, int col2, short options)
            throws ShapeException, EditException, FormulaParseException, 
            CellException {
        // Only the low three option bits are accepted. Any other bit is rejected before the
        // clipboard is touched.
        if ((options & ~7) != 0){
            throw new FormulaParseException(FormulaParseException.eGeneric);
        }
        m_book.incrementCheckRecalc();
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        boolean isCancelled = false;
        AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
                clip.getRow1(), clip.getCol1(), clip.getRow2(), clip.getCol2());
        while (!isCancelled && it.next()) {
            isCancelled = ((ExtendedAnchor) it.get()).onEditPasteSpecial(row1, col1, row2, col2, options);
        }
        it.release();
        // Paste special only works from a copy. A cut clipboard throws.
        switch (clip.getMode()) {
            case 1:
                if (!isCancelled) {
                    copyRange(row1, col1, row2, col2, clip.getSheet(), clip.getRow1(), clip.getCol1(), clip.getRow2(),
                            clip.getCol2(), true, options, false, true);
                }
                break;
            default:
                throw new PasteException();
        }
        m_book.decrementCheckRecalc();
    }


    /**
     * Resizes the paste target to fit the clipboard. Returns false if the clipboard is empty or
     * the sizes already match, and true if the range was changed.
     */
    public boolean adjustPasteRange(TArea range) throws EditException {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        if (clip.getMode() == 0) {
            return false;
        }
        int clipRows = clip.getRow2() - clip.getRow1() + 1;
        int clipCols = clip.getCol2() - clip.getCol1() + 1;
        if (range.getNrRows() == clipRows && range.getNrCols() == clipCols) {
            return false;
        }
        int rows = clipRows;
        int cols = clipCols;
        // In copy mode a larger target is kept as a whole number of tiles. For example, 3
        // clipboard rows into a 10-row target gives 9 rows. A target smaller than the clipboard,
        // or any cut, takes the clipboard's size.
        if (clip.getMode() == 1) {
            /*
             *  round a larger paste area down to a whole multiple of the clipboard size.
             */
            if (clipRows < range.getNrRows()) {
                rows = range.getNrRows() - (range.getNrRows() % clipRows);
            }
            if (clipCols < range.getNrCols()) {
                cols = range.getNrCols() - (range.getNrCols() % clipCols);
            }
        }
        // The check is on the exclusive end. Row1 100000 plus 948577 rows reaches 1048577 and
        // throws.
        if (range.getRow1() + rows > 1048576 ||
                range.getCol1() + cols > 16384) {
            throw new EditException(EditException.ePasteOverflowsSheet);
        }
        range.setRow2(range.getRow1() + rows - 1);
        range.setCol2(range.getCol1() + cols - 1);
        return true;
    }


    public boolean canEditPaste() {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        return clip.getMode() != 0;
    }


    public boolean canEditPasteSpecial() {
        BookManager.Clipboard clip = m_book.m_cache.clipboard;
        return clip.getMode() == 1;
    }


    public void cancelClipboard() {
        m_book.m_cache.clipboard.cancel();
    }


    /**
     * Returns true when no cell of the range, apart from the given cell, holds content.
     */
    private boolean allCellsEmpty(TAreaConst range, CellOffset cell) {
        int row2 = range.getRow2();
        int col1 = range.getCol1();
        int col2 = range.getCol2();
        int row = range.getRow1();
        for (; row <= row2; row++) {
            for (int col = col1; col <= col2; col++) {
                if (cell != null && row == cell.row && col == cell.col) {
                    continue;
                }
                SheetCell node = getCell(row, col);
                if ((node == null) || node.isEmpty()) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }


    public boolean allCellsInRangeAreEmpty(TAreaConst range) {
        return allCellsEmpty(range, null);
    }


    /**
     * Checks the 3x3 block around the cell, clipped at the sheet edges. A corner cell therefore
     * checks only a 2x2 block.
     */
    public boolean isLoneSingleCell(CellOffset cell) {
        int row1 = cell.row != 0 ? cell.row - 1 : cell.row;
        int col1 = cell.col != 0 ? cell.col - 1 : cell.col;
        int row2 = cell.row != 1048575 ? cell.row + 1 : cell.row;
        int col2 = cell.col != 16383 ? cell.col + 1 : cell.col;
        return allCellsEmpty(new TArea(row1, col1, row2, col2), cell);
    }


    /**
     * Expands the range to take in every non-empty cell touching it, and repeats until a pass adds
     * nothing. For example, A1 with B2 filled grows to A1:B2, and the next pass then looks around
     * that. Rows above regionStart are never scanned.
     */
    public void growRange(TArea range, int regionStart) {
        boolean invalid;
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int row1 = range.getRow1();
        int col1 = range.getCol1();
        // The end is clipped to the last used row or column. It is left alone when the range
        // starts past that point, so the range never ends up inverted.
        int row2 = ((range.getRow2() <= lastRow) || (lastRow < row1)) ? range.getRow2() : lastRow;
        int col2 = ((range.getCol2() <= lastCol) || (lastCol < col1)) ? range.getCol2() : lastCol;
        do {
            invalid = false;
            int row1$ = row1;
            int col1$ = col1;
            int row2$ = row2;
            int col2$ = col2;
            int row = (row1$ <= regionStart) ? regionStart : row1$ - 1;
            // The ring stops at the sheet's last row and column index rather than stepping outside
            // the sheet.
            int rowEnd = (row2$ >= 1048575) ? row2$ : row2$ + 1;
            for (; row <= rowEnd; row++) {
                int col = (col1$ <= 0) ? 0 : col1$ - 1;
                int colEnd = (col2$ >= 16383) ? col2$ : col2$ + 1;
                for (; col <= colEnd; col++) {
                    if ((row < row1) || (row > row2) || (col < col1) || (col > col2)) {
                        SheetCell node = getCell(row, col);
                        if ((node == null) || node.isEmpty()) {
                            continue;
                        }
                        if (row < row1) {
                            row1 = row;
                            invalid = true;
                        } else if (row > row2) {
                            row2 = row;
                            invalid = true;
                        }
                        if (col < col1) {
                            col1 = col;
                            invalid = true;
                        } else if (col > col2) {
                            col2 = col;
                            invalid = true;
                        }
                    }
                }
            }
        } while (invalid);
        range.setRow1(row1);
        range.setCol1(col1);
        range.setRow2(row2);
        range.setCol2(col2);
    }



    /**
     * This overwrites m_tmpArea, the same scratch area editPaste uses.
     */
    LockResult getRangeImpl(int row1, int col1, int row2, int col2) {
        m_tmpArea.set(row1, col1, row2, col2);
        return new LockResult(this, m_tmpArea);
    }


    public SelectionRange getRange(int row1, int col1, int row2, int col2) {
        return getRangeImpl(row1, col1, row2, col2).getRangeAPI();
    }


    
    /**
     * A data filter with no filter columns counts as no auto filter.
     */
    public FilterApi getAutoFilter() {
        if (hasDataFilter()) {
            FilterApi result = getDataFilter().getAPI();
            if (result.getNumFilters() == 0)
                result = null;
            return result;
        } else
            return null;
    }


    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }


    public boolean isFiltering() {
        return hasDataFilter() &&
                getDataFilter().isHidingData();
    }


    /**
     * To show all data after applying filter on data
     *
     * @throws com.mirafen.CellException
     */
    public void showAllData() throws CellException {
        DataFilter filter;
        if (hasDataFilter()) {
            filter = getDataFilter();
            filter.showAll(true);
        }
    }


    /**
     * Returns the decoration of the first anchor over the cell whose own hit test covers it. The
     * iterator is released on both exits.
     */
    public HitTestableShape getCellDecoration(int row, int col) {
        AreaIndex.Iterator it = m_anchors.getIterator(null, row, col, row, col);
        while (it.next()) {
            CellAnchor anchor = (CellAnchor) it.get();
            HitTestableShape decoration = anchor.getCellDecoration();
            if (
                    decoration != null &&
                            decoration.hit(row, col)) {
                it.release();
                return decoration;
            }
        }
        it.release();
        return null;
    }


    /**
     * Each row is walked only as far as its last used column, and rows past the sheet's last row
     * are skipped. Cells that do not exist are left alone.
     */
    public void setAttentionFlag(LockResult range, boolean needsAttention) {
        int areaCount = range.getAreaCount();
        while (areaCount-- > 0) {
            TAreaConst area = range.getAreaConst(areaCount);
            int rowEnd = Math.min(getLastRow(), area.getRow2());
            for (int row = area.getRow1(); row <= rowEnd; row++) {
                int colEnd = Math.min(getLastColForRow(row), area.getCol2());
                for (int col = area.getCol1(); col <= colEnd; col++) {
                    SheetCell node = getCell(row, col);
                    if (node != null) {
                        node.setNeedsAttention(needsAttention);
                    }
                }
            }
        }
    }


    /**
     * Visits the anchors intersecting the specified cell region; anchors that extend beyond
     * the region get their checkPartialChange method called.
     */
    public void checkAnchors(int row1, int col1, int row2, int col2)
            throws EditException {
        checkAnchors(new CheckAnchorVisitor(), row1, col1, row2, col2);
    }


    /**
     * Passes the anchors intersecting the specified cell region to the visitor.
     */
    public void checkAnchors(CheckAnchorVisitor visitor, int row1, int col1, int row2, int col2)
            throws EditException {
        checkAnchors(visitor, CellAnchor.Params.getClearParams((short) 6, this, row1, col1, row2, col2));
    }



    public void checkAnchors(CheckAnchorVisitor visitor, CellAnchor.Params checkParams)
            throws EditException {

        AreaIndex.Iterator it = m_anchors.getIterator(null, checkParams.getRow1(), checkParams.getCol1(), checkParams.getRow2(), checkParams.getCol2());
        boolean ret = true;
        // Visiting stops as soon as the visitor returns false.
        while (ret && it.next()) {
            ret = visitor.visit((CellAnchor) it.get(), checkParams);
        }
        it.release();
    }



    /**
     * The cache sheet has index -1 and is flagged as a cache before it is returned.
     */
    public static CacheSheet createCacheSheet(Book book) {
        CacheSheet sheet = (new Sheet(book, -1, true)).new CacheSheet();
        sheet.getSheet().setCacheFlag(true);
        sheet.getSheet().setSheetType((short) 3);
        return sheet;
    }


    /*---[ copy ]--------------------------------------------------------------------------*/
    public void copyAll(Sheet source, boolean copyNames) {
        CopyInfo context = new CopyInfo();
        m_book.definedNames.copySheetNames(source, this, null);
        String name = sheetName;
        copy(source, context);
        sheetName = name;
        m_book.updateViewInfos();
        if (copyNames) {
            m_book.getCalcEngine().checkSupBooks();
            Book book = source.m_book;
            // Only the source sheet's slot maps to this sheet. The other slots stay null.
            Sheet[] sheets = new Sheet[book.getSheetCount()];
            sheets[source.getSheetNumber()] = this;
            m_book.getCalcEngine().fixupCopySheets(book, m_book, sheets);
        }
    }


    public void copySheetLevelNames(Sheet source) {
        m_book.definedNames.copySheetNames(source, this, null);
    }


    /**
     * Existing row and column info is cleared so that only the source's entries remain.
     */
    public void copySheetRowColInfo(Sheet source) {
        CopyInfo context = new CopyInfo(this, source);
        m_rowInfo.clear();
        m_colInfo.clear();
        m_rowInfo.copy(source.m_rowInfo, context);
        m_colInfo.copy(source.m_colInfo, context);
    }


    private boolean matrixScriptInstance;


    public boolean isMatrixScriptInstance() {
        return matrixScriptInstance;
    }


    public void setIsMatrixScriptInstance(boolean value) {
        matrixScriptInstance = value;
    }


    public boolean isRowOutlineSummaryBeforeDetail() {
        return m_rowInfo.summaryBeforeDetail;
    }


    public boolean isColOutlineSummaryBeforeDetail() {
        return m_colInfo.summaryBeforeDetail;
    }


    SheetViewInfo createSheetViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = new SheetViewInfo(this, bookViewInfo);
        sheetViewInfo.copy(getHeadlessSheetViewInfo());
        return viewInfos.addViewInfo(sheetViewInfo);
    }


    /**
     * Drops this sheet's view info for the given book view.
     */
    void applyBookView(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = viewInfos.getViewInfo2(bookViewInfo.getId());
        viewInfos.removeViewInfo(sheetViewInfo);
    }


    SheetViewInfo getSheetViewInfo(BookViewInfo bookViewInfo) {
        return viewInfos.getViewInfo2(bookViewInfo.getId());
    }


    /**
     * Does not create anything. Without a view info for this book view, the headless one is
     * returned.
     */
    public SheetViewInfo createViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = viewInfos.getViewInfo2(bookViewInfo.getId());
        return sheetViewInfo != null ? sheetViewInfo : getHeadlessSheetViewInfo();
    }


    void setDisplayFlag(boolean display, Records.DrawingOptions context) {
        dirty = display;
    }


    /**
     * The copy target and shape mapping are set up before row and column info is prepared.
     */
    void copySheetInfo(Sheet source, ComputeContext context) {
        source.setDstCopy(this, context);
        ShapeUtils.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
        m_rowInfo.prepareCopy(source.m_rowInfo);
        m_colInfo.prepareCopy(source.m_colInfo);
    }


    /**
     * Returns the transient shape used for data validation, creating it on first use.
     */
    public GRObject getValidationBox() {
        if (validationBox == null) {
            try {
                int protection = suspendProtection();
                validationBox = addGRObject((short) 20, 0.0, 0.0, 0.0, 0.0);
                validationBox.setName("delete");
                validationBox.setPos(0.0, 0.0, 0.0, 0.0);
                validationBox.getShapeImpl().setTransient(true);
                ClientAnchorImpl anchor = (ClientAnchorImpl) validationBox.getShapeImpl()
                        .getClientAnchorReadOnly();
                anchor.m_bDontMove = false;
                anchor.m_bDontSize = true;
                resumeProtection(protection);
            } catch (CellException e) {}
        }
        return validationBox;
    }


    public DVRecord getValidation(int i) {
        return m_datavValidations.get(i);
    }


    public void removeDVRecord(DVRecord record) {
        m_datavValidations.remove(record);
    }


    private byte[] sheetLayoutData;


    private int sheetTabColor;


    private ArrayList controls;


    private boolean useAlternateContent;


    private HeaderFooterShapes headerFooterShapes;


    private NameTable listObjects;


    boolean locksChecked = false;


    public void setUseAlternateContent(boolean b) {
        this.useAlternateContent = b;
    }


    /**
     * View over this sheet's fields, holding no state of its own, so each getRWSheet() call can
     * return a new instance. In protectionFlags a set bit means the action is allowed. Each
     * is*Locked() returns true while its bit is clear, and passing true to a setter clears the
     * bit.
     */
    public class RWSheetImpl {

        protected RWSheetImpl() {
        }

        /**
         * Updates both the default size and the default RowColInfo entry, keeping that entry's
         * flags and auto-size setting. Sheet.setDefaultColumnWidth changes only the default size.
         */
        public void setDefaultColumnWidth(int width) {
            m_colInfo.setDefaultSize(width, false);
            RowColInfo info = m_colInfo.getDefault();
            info.setSize(width, info.flags, info.isAutoSize());
        }

        /**
         * Like setDefaultColumnWidth, this also rewrites the default row entry's size, keeping its
         * flags and auto-size setting.
         */
        public void setDefaultRowHeight(int height) {
            m_rowInfo.defaultSize = height;
            RowColInfo info = m_rowInfo.getDefault();
            info.setSize(height, info.flags, info.isAutoSize());
        }

        public void setDefRowHeightAuto(boolean auto) {
            m_rowInfo.defaultAutoSize = auto;
        }

        public boolean isObjectsLocked() {
            return (protectionFlags & 1) == 0;
        }

        public void setObjectsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~1;
            } else {
                protectionFlags |= 1;
            }
        }

        public boolean isScenariosLocked() {
            return (protectionFlags & 2) == 0;
        }

        public void setScenariosLocked(boolean d) {
            if (d) {
                protectionFlags &= ~2;
            } else {
                protectionFlags |= 2;
            }
        }

        public boolean isAutoFilterLocked() {
            return (protectionFlags & 0x1000) == 0;
        }

        public void setAutoFilterLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x1000;
            } else {
                protectionFlags |= 0x1000;
            }
        }

        public boolean isDeleteColumnsLocked() {
            return (protectionFlags & 0x100) == 0;
        }

        public void setDeleteColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x100;
            } else {
                protectionFlags |= 0x100;
            }
        }

        public boolean isDeleteRowsLocked() {
            return (protectionFlags & 0x200) == 0;
        }

        public void setDeleteRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x200;
            } else {
                protectionFlags |= 0x200;
            }
        }

        public boolean isFormatCellsLocked() {
            return (protectionFlags & 0x4) == 0;
        }

        public void setFormatCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x4;
            } else {
                protectionFlags |= 0x4;
            }
        }

        public boolean isFormatColumnsLocked() {
            return (protectionFlags & 0x8) == 0;
        }

        public void setFormatColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x8;
            } else {
                protectionFlags |= 0x8;
            }
        }

        public boolean isFormatRowsLocked() {
            return (protectionFlags & 0x10) == 0;
        }

        public void setFormatRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x10;
            } else {
                protectionFlags |= 0x10;
            }
        }

        public boolean isInsertColumnsLocked() {
            return (protectionFlags & 0x20) == 0;
        }

        public void setInsertColumnsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x20;
            } else {
                protectionFlags |= 0x20;
            }
        }

        public boolean isInsertHyperlinksLocked() {
            return (protectionFlags & 0x80) == 0;
        }

        public void setInsertHyperlinksLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x80;
            } else {
                protectionFlags |= 0x80;
            }
        }

        public boolean isInsertRowsLocked() {
            return (protectionFlags & 0x40) == 0;
        }

        public void setInsertRowsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x40;
            } else {
                protectionFlags |= 0x40;
            }
        }

        public boolean isPivotTablesLocked() {
            return (protectionFlags & 0x2000) == 0;
        }

        public void setPivotTablesLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x2000;
            } else {
                protectionFlags |= 0x2000;
            }
        }

        public boolean isSelectLockedCellsLocked() {
            return (protectionFlags & 0x400) == 0;
        }

        public void setSelectLockedCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x400;
            } else {
                protectionFlags |= 0x400;
            }
        }

        public boolean isSelectUnlockedCellsLocked() {
            return (protectionFlags & 0x4000) == 0;
        }

        public void setSelectUnlockedCellsLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x4000;
            } else {
                protectionFlags |= 0x4000;
            }
        }

        /**
         * Whole-sheet protection is held in the dirty field, not in protectionFlags.
         * _Clear.execute() reads the same field.
         */
        public boolean isSheetLocked() {
            return dirty;
        }

        public void setSheetLocked(boolean d) {
            dirty = d;
        }

        public boolean isSortLocked() {
            return (protectionFlags & 0x800) == 0;
        }

        public void setSortLocked(boolean d) {
            if (d) {
                protectionFlags &= ~0x800;
            } else {
                protectionFlags |= 0x800;
            }
        }

        public short getProtectionPassword() {
            return passwordType;
        }

        public void setProtectionPassword(short d) {
            passwordType = d;
        }

        public boolean isChartSheet() {
            return Sheet.this.isChartSheet();
        }

    }


    /**
     * Scans from the last record to the first, so where records overlap the most recently added
     * one wins.
     */
    public DVRecord getValidation(int iRow, int iCol) {
        int iCount = this.getValidationCount();
        while (iCount-- > 0) {
            DVRecord validation = this.getValidation(iCount);
            if (validation.contains(iRow, iCol)) {
                return validation;
            }
        }
        return null;
    }


    public void addValidation(DVRecord validation) {
        this.m_datavValidations.add(validation);
    }


    public void removeValidations(TAreaConst[] iArea) {
        for (int i = 0; i < iArea.length; ++i) {
            this.removeValidations(iArea[i]);
        }
    }


    public void removeValidations(TAreaConst iArea) {
        this.removeValidations(iArea.getRow1(), iArea.getCol1(), iArea.getRow2(), iArea.getCol2());
    }


    /**
     * Rows are updated before the records are trimmed. Any record left with no area is then
     * dropped.
     */
    public void removeValidations(int iRow1, int iCol1, int iRow2, int iCol2) {
        this.updateRows(iRow1, iRow2, false, true);

        // Walks backwards so that removals done through the record do not shift records still to
        // be visited.
        for (int i = this.getValidationCount() - 1; i >= 0; i--) {
            DVRecord rec = this.getValidation(i);
            if (rec.intersects(iRow1, iCol1, iRow2, iCol2)) {
                rec.remove(iRow1, iCol1, iRow2, iCol2);
            }
        }
        this.removeEmptyValidations();
    }


    /**
     * Drops records that have no areas left or have type 0. Iterating from the end keeps indices
     * valid while removing.
     */
    private void removeEmptyValidations() {
        for (int i = this.getValidationCount() - 1; i >= 0; i--) {
            DVRecord rec = this.getValidation(i);
            if (rec.getAreaCount() == 0 || rec.getType() == 0) {
                // This record has no areas that exist in this sheet...
                rec.remove();
                m_datavValidations.remove(rec);
            }
        }
    }


    /**
     * Existing validations are first cleared from the target areas so each cell ends up in at most
     * one record. If an equal record already exists, the areas are merged into it instead of
     * adding a duplicate. A null validation only clears the areas.
     */
    public void addValidation(DVRecord validation, TAreaConst iAreas[]) {
        this.removeValidations(iAreas);

        if (validation != null && iAreas != null) {
            DVRecord valid = null;

            int recordCount = this.getValidationCount();
            for (int i = 0; i < recordCount; i++) {
                DVRecord record = this.getValidation(i);
                if (record.equals(validation)) {
                    valid = record;
                    break;
                }
            }

            if (valid == null) {
                valid = validation;
                m_datavValidations.add(validation);
            }

            Region area = new Region();
            for (int i = 0; i < iAreas.length; ++i) {
                area.add(iAreas[i]);
            }
            valid.add(area);
        }
        this.removeEmptyValidations();
    }


    public int getValidationCount() {
        return m_datavValidations.getSize();
    }


    /**
     * Unlike getValidation(row, col), this returns the first matching record in list order.
     */
    public DVRecord getDVRecord(TAreaConst area) {

        int iCount = this.getValidationCount();
        for (int i = 0; i < iCount; i++) {

            DVRecord validation = this.getValidation(i);
            if (validation.contains(area)) {
                return validation;
            }
        }
        return null;
    }


    public void setDefaultRowHeight(int height) {
        this.m_rowInfo.setDefaultSize(height, m_rowInfo.hidden);
    }


    public void setDefRowHeightAuto(boolean auto) {
        m_rowInfo.defaultAutomatic = auto;
    }


    public void setDefaultColumnWidth(int width) {
        m_colInfo.setDefaultSize(width, false);
    }


    public pivot.PivotRangeImpl makePivotRange() {
        return new pivot.PivotRangeImpl(this.m_book, this);
    }


    public byte[] getSheetLayoutData() {
        return sheetLayoutData;
    }


    public void setSheetLayoutData(byte[] f) {
        this.sheetLayoutData = f;
    }


    public int getSheetTabColor() {
        return sheetTabColor;
    }


    public void setSheetTabColor(int f) {
        this.sheetTabColor = f;
    }


    public RWSheetImpl getRWSheet() {
        return new RWSheetImpl();
    }


    public ArrayList getControls() {
        if (controls == null) {
            controls = new ArrayList();
        }
        return controls;
    }


    public boolean isUseAlternateContent() {
        return useAlternateContent;
    }


    public HeaderFooterShapes getHeaderFooterShapes() {
        if (headerFooterShapes == null) {
            headerFooterShapes = new HeaderFooterShapes(this);
        }
        return headerFooterShapes;
    }


    /**
     * Counts only AutoShapes whose m_eShape is 4. Other shapes are ignored.
     */
    public int getCommentsCount() {
        int commentsCount = 0;
        int shapeCount = this.getDrawingImpl().getShapeCount();
        for (int i = 0; i < shapeCount; i++) {
            ShapeImpl shape = this.getDrawingImpl().getShapeImpl(i);
            if (shape instanceof AutoShapeImpl) {
                // shape type 4 is a cell comment
                if (shape.m_eShape == 4) {
                    commentsCount++;
                }
            }
        }
        return commentsCount;
    }


    public void clearAllComments() throws MissingImageMapException {
        int shapeCount = this.getDrawingImpl().getShapeCount();
        // Deletes from the last index down, so deleting a shape does not shift the shapes still to
        // be checked.
        while (shapeCount > 0) {
            ShapeImpl shape = this.getDrawingImpl().getShapeImpl(--shapeCount);
            if (shape instanceof AutoShapeImpl) {
                if (shape.m_eShape == 4) {
                    this.getDrawingImpl().deleteShape(shape);
                }
            }
        }
    }


    public NameTable getListObjects() {
        if (listObjects == null) {
            listObjects = new NameTable();
        }
        return listObjects;
    }


    /**
     * Clears a cell block in two phases. The constructor collects the affected anchors and runs
     * the checks that can throw (checkDie, checkPartialChange, checkLocked), before any cell is
     * touched. execute() then applies the clear. release() unlinks the collected anchors.
     */
    private class _Clear {

        int firstRow, firstCol, lastRow, lastCol;

        boolean clearRows, processAnchors, fillFormatCells, preserveAutoFilters;

        short changeFlags, clearType;

        private final CellAnchor.Fragmenter fragmenter;

        CellAnchor dyingAnchors;
        CellAnchor.Params params;
        /**
         * checkPartialChange may throw, which aborts the clear. The anchor is queued for splitting
         * only when anchors are being processed.
         */
        private void handlePartialChange(CellAnchor anchor) throws EditException {
            anchor.checkPartialChange(params);
            if (processAnchors) {
                if (anchor.fragmentOnPartialChange()) {
                    fragmenter.track(anchor);
                }
            }
        }

        void execute() {

            // Rows below the sheet's last used row hold no cells, so the cell loop stops there.
            // The format and fill passes still use the full range.
            int formatLastRow = this.lastRow;
            if (formatLastRow > Sheet.this.getRow2()) {
                formatLastRow = Sheet.this.getRow2();
            }

            boolean resetRowHeights = false;
            boolean resetColumnWidths = false;
            boolean resetFormat = (this.clearType & 1) != 0;
            // Formats are compared by identity below. A derived copy therefore never equals the
            // default format, so with preserveAutoFilters on a protected sheet cells are blanked
            // one by one rather than dropped.
            SharedCellFormat format = this.preserveAutoFilters
                    && Sheet.this.dirty ? Sheet.this.m_book.m_formats.getUnlockedFormat(Sheet.this.m_book
                    .getDefaultFormat()) : Sheet.this.m_book.getDefaultFormat();

            if (resetFormat) {

                // Rows 0..1048575 cover a whole column (2^20 rows). Columns 0..16383 cover a whole
                // row (2^14 columns). Only then is the row or column format set directly.
                // Otherwise format cells may need to be recreated afterwards.
                if (this.firstRow == 0 && this.lastRow == 1048575) {
                    // whole columns: set the column format
                    Sheet.this.m_colInfo.setFormat(this.firstCol, this.lastCol, format);
                } else {
                    resetColumnWidths = true;
                }

                if (this.firstCol == 0 && this.lastCol == 16383) {
                    // whole rows: set the row format
                    Sheet.this.m_rowInfo.setFormat(this.firstRow, this.lastRow, format);
                } else {
                    resetRowHeights = true;
                }
            }

            // Every touched cell is stamped with this change count.
            int currentSaveLoadState = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();

            for (int row = this.firstRow; row <= formatLastRow; row++) {

                if (this.clearRows) {
                    Sheet.this.clearRow(row);
                } else {

                    CellArray cg = Sheet.this.m_rows.get(row);
                    if (cg != null) {
                        if ((this.clearType & 3) == 3
                                && (format == Sheet.this.m_book.getDefaultFormat() || !this.fillFormatCells)) {
                            // No need to create empty style cells, just remove any
                            // existing cells...
                            cg.clear(this.firstCol, this.lastCol - this.firstCol + 1);
                        } else {
                            // Stops at the row's last cell, since no cells exist past it.
                            int formatLastCol = cg.getCell2();
                            if (formatLastCol > this.lastCol) {
                                formatLastCol = this.lastCol;
                            }

                            for (int col = this.firstCol; col <= formatLastCol; col++) {

                                SheetCell yz = cg.m_cells[col];
                                if (yz != null) {

                                    yz.setLastChangeCount( currentSaveLoadState );

                                    if ((this.clearType & 1) != 0) {
                                        yz.setFormat(format);
                                    } else {

                                        // Without a format reset, a cell already in the target
                                        // format carries nothing worth keeping and is removed.
                                        // Other cells keep their format and lose their value.
                                        SharedCellFormat f = yz.getFormat();
                                        if (f == format) {
                                            // If we are clearing the cell and the format is the same then remove
                                            // the cell...
                                            cg.clear(col);
                                        } else {
                                            // Make sure any previous value is blanked out...
                                            if (yz.isExtendedCell()) {
                                                // An extended cell is replaced by a plain cell that
                                                // carries only its old format, instead of being
                                                // blanked in place.
                                                cg.clear(col);
                                                yz = new SheetCell(Sheet.this, f);
                                                cg.setCell(col, yz);
                                            } else {
                                                yz.clearValue();
                                            }
                                        }
                                    }
                                    yz.setHyperlinkFollowed(false);
                                }
                            }
                        }

                        // Releases the row's storage if clearing left it with fewer cells.
                        Sheet.this.m_rows.shrink(row);
                    }
                }
            }

            if (this.fillFormatCells) {
                if (resetRowHeights) {
                    // recreate format cells where the row format differs
                    for (int row = this.firstRow; row <= this.lastRow;) {
                        RowColInfo rowIfno = Sheet.this.getRowInfo(row);
                        if (rowIfno.getFormat() != format) {
                            int lastRow = rowIfno.getLastRC();
                            if (lastRow > this.lastRow) {
                                lastRow = this.lastRow;
                            }

                            Sheet.this.createNewValueCells(row, this.firstCol, lastRow,
                                    this.lastCol, format);
                            row = rowIfno.getLastRC() + 1;
                        } else {
                            row = rowIfno.getLastRC() + 1;
                        }
                    }
                }
                if (resetColumnWidths) {
                    // recreate format cells where the column format differs
                    for (int col = this.firstCol; col <= this.lastCol;) {
                        RowColInfo colInfo = Sheet.this.getColInfo(col);
                        if (colInfo.getFormat() != format) {
                            int lastCol = colInfo.getLastRC();
                            if (lastCol > this.lastCol) {
                                lastCol = this.lastCol;
                            }

                            Sheet.this.createNewValueCells(this.firstRow, col, this.lastRow,
                                    lastCol, format);
                            col = colInfo.getLastRC() + 1;
                        } else {
                            col = colInfo.getLastRC() + 1;
                        }
                    }
                }
            }

            // Anchors fully inside the range are deleted before partially covered ones are split,
            // so split fragments never include a dying anchor.
            for (CellAnchor a = this.dyingAnchors; a != null; a = a.getNextHit()) {
                a.deleteAnchor(Sheet.this, false);
            }
            this.fragmenter.finishFragments();

            Sheet.this.shrink();

            Sheet.this.m_book.m_relatedBooks.clearedCells();

            Sheet.this.refreshLayout();
            Sheet.this.m_book.refresh();

            // Row updates run last, after cells, anchors and the book have been refreshed.
            Sheet.this.updateRows(this.firstRow, this.lastRow, false, true);
        }

        void release() {
            AnchorUtil.clearAnchorHits(this.dyingAnchors);
            this.params = null;
        }

        _Clear(int iRow1, int iCol1, int iRow2, int iCol2, boolean clearRows, short changeFlags,
                short clearType, boolean fillFormatCells, boolean processAnchors,
                boolean preserveAutoFilters, boolean moved) throws CellException, EditException {

            this.fragmenter = new Fragmenter();
            this.firstRow = iRow1;
            this.firstCol = iCol1;
            this.lastRow = iRow2;
            this.lastCol = iCol2;

            this.clearRows = clearRows;
            this.changeFlags = changeFlags;
            this.clearType = clearType;
            this.fillFormatCells = fillFormatCells;
            this.processAnchors = processAnchors;
            this.preserveAutoFilters = preserveAutoFilters;

            // A clear of type 1 also sets 0x4000 in the stored change flags.
            if (this.clearType == 1) {
                this.changeFlags |= 0x4000;
            }
            boolean forCellsMoved = false;
            if (processAnchors) {

                this.params = CellAnchor.Params.getClearParams(this.clearType, Sheet.this,
                        iRow1, iCol1, iRow2, iCol2);

                // If any anchors intersect this point we may need to chop the anchor into a number
                // of dedicated fragments

                do {

                    if (this.dyingAnchors != null) {
                        this.dyingAnchors.clearHits();
                        this.dyingAnchors = null;
                    }

                    AreaIndex.Iterator iterator = Sheet.this.m_anchors.getIterator(
                            null, this.firstRow, this.firstCol, this.lastRow, this.lastCol);
                    while (iterator.next()) {

                        CellAnchor anchor = (CellAnchor) iterator.get();
                        // With preserveAutoFilters on, autofilter anchors survive even when inside
                        // the range.
                        if (this.preserveAutoFilters && anchor.getType() == CellAnchor.eAutoFilter) {
                            // do not destroy autofilter anchors...
                            continue;
                        }

                        if (anchor.isContainedBy(iRow1, iCol1, iRow2, iCol2)) {
                            // On a move, anchors that move with their cells are collected. On a
                            // clear, anchors that die with this clear type are collected after
                            // checkDie(), which may throw.
                            if (moved ? anchor.movesWithCells() : anchor.diesWithCells(this.clearType)) {
                                if (!moved) {
                                    // prepare to die...
                                    anchor.checkDie(this.params);
                                }
                                // Dying anchors form a singly linked list through their hit link,
                                // newest first.
                                anchor.setNextHit(this.dyingAnchors);
                                this.dyingAnchors = anchor;
                            }
                        } else {
                            this.handlePartialChange(anchor);
                        }
                    }
                    iterator.release();
                } while (this.fragmenter.fragmentRange(iRow1, iCol1, iRow2, iCol2));
            }

            // Runs after the anchor checks and before any change, so a locked range fails with the
            // sheet still unmodified.
            Sheet.this.checkLocked(iRow1, iCol1, iRow2, iCol2, changeFlags);

            if (forCellsMoved) {
                this.release();
            }
        }
    }

    int activeCol, dirtyRowStart;


    private class Fragmenter extends CellAnchor.Fragmenter {
        /**
         * Fragmenting can leave conditional-format regions duplicated, so they are deduplicated,
         * but only when at least one fragment existed. The count is read before the base finish,
         * which may empty it.
         */
        @Override
        public void finishFragments() {
            boolean hadFragments = this.getFragmentCount() > 0;
            super.finishFragments();
            if (hadFragments) {
                Sheet.this.m_conditionalFormatInfos.removeDuplicates();
            }
        }


    }

    private ArrayList checkPartialChange;


    private class _CopyRange {
        private final CellAnchor.Fragmenter checkPartialChange;
        short flags;
        /**
         * Heads of three chains linked through setNextHit, each pushed at the head so it runs in
         * reverse order of discovery. clearValue holds anchors that copy and die, clearHits those
         * that only copy, and clearAnchorHits those that only die.
         */
        CellAnchor clearValue;
        CellAnchor clearHits;
        CellAnchor clearAnchorHits;
        boolean checkDie;
        boolean beginIteration;
        TArea copyArea;
        Sheet sourceSheet;
        CellAnchor.Params clearedCells;
        /**
         * Bit mask of what is copied: 1 formulas, 2 values, 4 formats. A value of 7 copies all
         * three, and doCopy adds bit 2 whenever bit 1 is set.
         */
        short checkCopy;
        private final boolean checkMove;
        private final boolean checkLocked;
        TAreaConst pattern;
        boolean checkEverything;
        Sheet destSheet;

        /**
         * Clears each chain and nulls its head so a retry pass starts empty.
         */
        private void clearHitLists() {
            if (this.clearAnchorHits != null) {
                this.clearAnchorHits.clearHits();
                this.clearAnchorHits = null;
            }

            if (this.clearHits != null) {
                this.clearHits.clearHits();
                this.clearHits = null;
            }

            if (this.clearValue != null) {
                this.clearValue.clearHits();
                this.clearValue = null;
            }

        }

        /**
         * Every partial hit is told about the change, but it is queued for fragmenting only when
         * it asks to be.
         */
        private void addPartialHit(CellAnchor anchor) throws CellException {
            anchor.checkPartialChange(this.clearedCells);
            if (anchor.fragmentOnPartialChange()) {
                this.checkPartialChange.track(anchor);
            }
        }

        // A copy onto an overlapping area of the same sheet must repeat the source exactly.
        private void checkOverlap() throws SpreadsheetException, CopyPasteException {
            if (this.sourceSheet == Sheet.this && this.pattern.intersects(this.copyArea)) {
                // Overlapping tiles must line up with the source. Example: a 2-row source at row 1
                // with a target starting at row 2 gives offset 1 % 2 != 0 and is refused, while a
                // target starting at row 3 is accepted. Equal-size overlaps always pass this test,
                // because the backward walk in doCopy handles them.
                if ((this.pattern.getNrCols() != this.copyArea.getNrCols() || this.pattern.getNrRows() != this.copyArea.getNrRows())
                        && ((this.copyArea.getRow1() - this.pattern.getRow1()) % this.pattern.getNrRows() != 0
                        || (this.copyArea.getCol1() - this.pattern.getCol1()) % this.pattern.getNrCols() != 0)) {
                    throw new CopyPasteException(CopyPasteException.eCopyPasteOverlap);
                }

                if (Sheet.this.hasPartialArrayFormula(this.pattern.getRow1(), this.pattern.getCol1(), this.pattern.getRow2(), this.pattern.getCol2())) {
                    throw new SpreadsheetException(SpreadsheetException.ePartialArrayFormula);
                }
            }
        }

        private void doCopy() throws CellException {
            Sheet fromSheet = this.sourceSheet;
            Sheet toSheet = this.destSheet;
            int i = 0;
            int formulasReplaced = 0;
            // Copying formulas forces the values bit on, so copyValues is set whenever
            // copyFormulas is.
            int copyFormulas = (this.checkCopy & 1) != 0 ? 1 : 0;
            if (copyFormulas != 0) {
                this.checkCopy |= 2;
            }
            int copyValues = (this.checkCopy & 2) != 0 ? 1 : 0;
            int copyFormats = (this.checkCopy & 4) != 0 ? 1 : 0;
            CopyInfo context = new CopyInfo(Sheet.this, fromSheet);
            // Every cell touched below is stamped with this change count.
            int newChangeCount = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
            // Before formulas are read across calc engines, the source engine runs
            // checkEverything.
            if (copyFormulas != 0 && context.isCopyBetweenCalcEngines()) {
                fromSheet.m_book.getCalcEngine().checkEverything();
            }
            // A single target cell expands to the size of the source area.
            if (this.copyArea.getNrRows() == 1 && this.copyArea.getNrCols() == 1 && this.beginIteration) {
                int lastRow = this.copyArea.getRow1() + this.pattern.getNrRows() - 1;
                // The target is clamped to the last row index. Example: row 1048570 plus a 10-row
                // source gives 1048579, which is cut to 1048575. Columns are clamped the same way
                // at 16383.
                if (lastRow > 1048575) {
                    lastRow = 1048575;
                }
                this.copyArea.setRow2(lastRow);
                int lastCol = this.copyArea.getCol1() + this.pattern.getNrCols() - 1;
                if (lastCol > 16383) {
                    lastCol = 16383;
                }
                this.copyArea.setCol2(lastCol);
            }
            int nrRows = this.copyArea.getNrRows();
            int nrCols = this.copyArea.getNrCols();
            int srcRows = this.pattern.getNrRows();
            int srcCols = this.pattern.getNrCols();
            Sheet.this.addFormControl.copy(this.pattern);
            Sheet.this.addAutoShape.copy(this.copyArea);
            // Anchors in clearHits are cloned once per tile, stepping by the source size. Example:
            // a 2-row source at row 0 copied to rows 0-5 gives row offsets 0, 2 and 4.
            for (int row1 = this.copyArea.getRow1(); row1 <= this.copyArea.getRow2(); row1 += this.pattern.getNrRows()) {
                for (int col1 = this.copyArea.getCol1(); col1 <= this.copyArea.getCol2(); col1 += this.pattern.getNrCols()) {
                    context.beginIteration();
                    for (CellAnchor anchor = this.clearHits; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.cloneAtOffset(context, row1 - this.pattern.getRow1(), col1 - this.pattern.getCol1())
                                .insertAnchor(Sheet.this, false);
                    }
                    context.endIteration();
                }
            }
            // Anchors that both copy and die are cloned once, at the top-left offset, and then
            // deleted from the source sheet.
            for (CellAnchor anchor = this.clearValue; anchor != null; anchor = anchor.getNextHit()) {
                anchor.cloneAtOffset(context, this.copyArea.getRow1() - this.pattern.getRow1(),
                        this.copyArea.getCol1() - this.pattern.getCol1()).insertAnchor(Sheet.this, false);
                anchor.deleteAnchor(fromSheet, false);
            }
            // Anchors that only die are removed from this sheet.
            for (CellAnchor anchor = this.clearAnchorHits; anchor != null; anchor = anchor.getNextHit()) {
                anchor.deleteAnchor(Sheet.this, false);
            }
            Sheet.this.flushPending();
            Sheet.this.refreshLayout();
            Sheet.this.updateRows(this.copyArea.getRow1(), this.copyArea.getRow2(), false, true);
            // When target and source heights match, trailing rows past getRow2() on both sheets
            // are not walked. Example: source 10-19 with its sheet at row 16 gives 3, and target
            // 30-39 with this sheet at row 35 gives 4. The smaller, 3, leaves rows 30-36 to walk.
            // When the heights differ, every row is walked.
            int rowCount = nrRows;
            if (rowCount == srcRows) {
                int min = Math.min(this.pattern.getRow2() - fromSheet.getRow2(), this.copyArea.getRow2() - Sheet.this.getRow2());
                if (min > rowCount) {
                    rowCount = 0;
                } else if (min > 0) {
                    rowCount -= min;
                }
            }
            if (rowCount > 0) {
                Sheet.this.ensureRowCapacity(this.copyArea.getRow1() + rowCount - 1, true);
            }
            CalcEngine calcEngine = Sheet.this.m_book.getCalcEngine();
            // The bounds that resolveFormula clips a copied array formula to.
            Sheet.this.formControlRange.set(this.pattern.getRow1(), this.pattern.getCol1(), this.pattern.getRow2(), this.pattern.getCol2());
            Sheet.this.autoShapeRange.set(this.copyArea.getRow1(), this.copyArea.getCol1(), this.copyArea.getRow2(), this.copyArea.getCol2());
            // Walk backwards when the target overlaps the end of the source, so source cells are read first.
            // (Only when the two areas overlap: resolveFormula needs an array's first cell copied first.)
            int backwardRows = this.sourceSheet == Sheet.this && this.copyArea.getRow1() <= this.pattern.getRow2()
                    && this.copyArea.getRow2() >= this.pattern.getRow2() && this.pattern.intersects(this.copyArea) ? 1 : 0;
            // Example: with source rows 5-9 and target rows 7-11, r runs 4..0. Source row 9 lands
            // on 11 first, and source row 7 is read at r=2 before it is overwritten at r=0.
            int firstRow = backwardRows != 0 ? rowCount - 1 : 0;
            int endRow = backwardRows != 0 ? -1 : rowCount;
            byte rowStep = (byte) (backwardRows != 0 ? -1 : 1);
            for (int r = firstRow; r != endRow; r += rowStep) {
                // r % srcRows repeats the source rows across tiles. Example: r=5 with srcRows=2
                // reads source row offset 1. srcRow is null for an empty row.
                CellArray srcRow = fromSheet.getRow(this.pattern.getRow1() + r % srcRows);
                int dstRowIndex = this.copyArea.getRow1() + r;
                // dstRow is used without a null check below, so initRow must return a row for this
                // index.
                CellArray dstRow = Sheet.this.initRow(dstRowIndex);
                int colCount = nrCols;
                // Per row, the same trim applies to columns, using each row's column count. An
                // absent source row counts as 0 columns.
                if (colCount == srcCols) {
                    int min = Math.min(this.pattern.getCol2() - ((srcRow == null ? 0 : srcRow.getColCount()) - 1),
                            this.copyArea.getCol2() - (dstRow.getColCount() - 1));
                    if (min > colCount) {
                        colCount = 0;
                    } else if (min > 0) {
                        colCount -= min;
                    }
                }
                if (colCount > 0) {
                    dstRow.growCells(this.copyArea.getCol1() + colCount - 1, true);
                }
                int backwardCols = this.sourceSheet == Sheet.this && this.copyArea.getCol1() <= this.pattern.getCol2()
                        && this.copyArea.getCol2() >= this.pattern.getCol2() && this.pattern.intersects(this.copyArea) ? 1 : 0;
                int firstCol = backwardCols != 0 ? colCount - 1 : 0;
                int endCol = backwardCols != 0 ? -1 : colCount;
                byte colStep = (byte) (backwardCols != 0 ? -1 : 1);
                for (int c = firstCol; c != endCol; c += colStep) {
                    int srcCol = this.pattern.getCol1() + c % srcCols;
                    SheetCell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
                    int dstCol = this.copyArea.getCol1() + c;
                    // m_cells is indexed directly, which relies on growCells having made room up
                    // to the last walked column.
                    SheetCell dstCell = dstRow.m_cells[dstCol];
                    // An empty target cell takes the default format when formats are copied, and
                    // otherwise whatever getTmpFormat gives for its position.
                    SharedCellFormat oldFormat = dstCell == null
                            ? copyFormats != 0 ? Sheet.this.m_book.getDefaultFormat() : Sheet.this.getTmpFormat(dstRowIndex, dstCol, 0)
                            : dstCell.getFormat();
                    SharedCellFormat newFormat = oldFormat;
                    com.mirafen.paint.FontRunList textRuns = null;
                    boolean checkLocked = this.checkLocked;
                    if (copyFormats != 0) {
                        // An empty source cell supplies its own book's default format, which is
                        // mapped into this book when the copy crosses books.
                        newFormat = fromSheet.m_book.getDefaultFormat();
                        if (srcCell != null) {
                            newFormat = srcCell.getFormat();
                            if (copyValues != 0) {
                                // Text runs travel only when values are copied as well.
                                textRuns = srcCell.getTextRuns();
                            }
                        }
                        if (context.isCopyBetweenBooks()) {
                            newFormat = (SharedCellFormat) newFormat.getDstCopy(context);
                        }
                        if (checkLocked) {
                            newFormat = Sheet.this.m_book.m_formats.getMergedFormat(newFormat, false);
                        }
                        if (Sheet.this.dirty && this.checkMove) {
                            newFormat = Sheet.this.m_book.m_formats.getUnlockedFormat(newFormat);
                        }
                    }
                    int srcFormula = srcCell != null && srcCell.isFormula() ? 1 : 0;
                    int dstFormula = dstCell != null && dstCell.isFormula() ? 1 : 0;
                    int srcMatrix = srcCell != null && srcCell.isMatrix() ? 1 : 0;
                    int dstMatrix = dstCell != null && dstCell.isMatrix() ? 1 : 0;
                    // If any formula in the target is overwritten by a formula copy, the book is
                    // recalculated at the end.
                    formulasReplaced |= dstFormula & copyFormulas;
                    // With formulas copied, the target is a formula exactly when the source is.
                    // With values only, the formula is dropped. With formats only, the target
                    // keeps its own formula. The matrix flag survives only when neither formulas
                    // nor values are copied.
                    int wantFormula = copyFormulas != 0 ? srcFormula : copyValues != 0 ? 0 : dstFormula;
                    int wantMatrix = copyFormulas != 0 ? 0 : copyValues != 0 ? 0 : dstMatrix;
                    if (copyFormulas != 0 && srcFormula != 0 || copyFormulas != 0 && srcMatrix != 0 || dstFormula != wantFormula
                            || dstMatrix != wantMatrix || copyFormats != 0 && oldFormat != newFormat
                            || copyValues != 0 && srcCell != null && srcCell.isValue()) {
                        // When the kind of cell already matches, it is updated in place. Otherwise
                        // a new cell replaces it.
                        if (dstCell != null && dstFormula == wantFormula && dstMatrix == wantMatrix) {
                            if (copyFormulas != 0 && srcFormula != 0) {
                                dstCell.setFormula(Sheet.this.beginIteration(dstRowIndex, dstCol, srcCell, context));
                            } else if (copyFormulas != 0 && srcMatrix != 0 && dstMatrix != 0) {
                                SheetCell matrixSource = srcCell;
                                SheetCell matrixTarget = dstCell;
                            }
                            if (copyFormats != 0) {
                                dstCell.setFormat(newFormat);
                            }
                            if (copyValues != 0) {
                                if (srcCell != null) {
                                    dstCell.copyValue(srcCell);
                                    if (textRuns != null) {
                                        dstCell.copyTextRuns(textRuns, context);
                                    }
                                } else {
                                    dstCell.clearValue();
                                }
                            }
                        } else {
                            SheetCell newCell;
                            if (wantFormula != 0) {
                                newCell = calcEngine.getFormulaCell(Sheet.this, copyFormats != 0 ? newFormat : oldFormat, dstRowIndex, dstCol,
                                        Sheet.this.beginIteration(dstRowIndex, dstCol, srcCell, context));
                            } else {
                                newCell = new SheetCell(Sheet.this, copyFormats != 0 ? newFormat : oldFormat);
                            }
                            if (copyValues != 0) {
                                if (srcCell != null) {
                                    newCell.copyValue(srcCell);
                                    if (textRuns != null) {
                                        newCell.copyTextRuns(textRuns, context);
                                    }
                                }
                            } else if (dstCell != null) {
                                newCell.copyValue(dstCell);
                            }
                            SheetCell[] cells = dstRow.m_cells;
                            dstCell = newCell;
                            cells[dstCol] = newCell;
                        }
                        if (dstCell != null) {
                            dstCell.setLastChangeCount(newChangeCount);
                            // A cell with no value, not extended and in the default format is
                            // dropped back to null so rows hold no empty cells. relatedBooks is
                            // told of each removal.
                            if (!dstCell.isValue() && !dstCell.isExtendedCell()
                                    && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
                                dstRow.m_cells[dstCol] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                            }
                        }
                    } else if (dstCell != null) {
                        if (srcCell == null) {
                            // A full copy (7) from an empty source cell removes the target cell
                            // outright.
                            if (this.checkCopy == 7) {
                                dstRow.m_cells[dstCol] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                                continue;
                            }
                            if (copyFormats != 0) {
                                dstCell.setFormat(Sheet.this.m_book.getDefaultFormat());
                            }
                        }
                        if (copyValues != 0 && dstCell.isValue()) {
                            dstCell.clearValue();
                            dstCell.setLastChangeCount(newChangeCount);
                        }
                        // Empty here means no value and the default format.
                        int emptyCell = !dstCell.isValue() && dstCell.getFormat() == Sheet.this.m_book.getDefaultFormat() ? 1 : 0;
                        if (dstCell.isFormula()) {
                            if (copyFormulas != 0) {
                                if (emptyCell != 0) {
                                    dstRow.m_cells[dstCol] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }
                                SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
                                plainCell.copyValue(dstCell);
                                dstRow.m_cells[dstCol] = plainCell;
                                plainCell.setLastChangeCount(newChangeCount);
                            } else {
                                dstCell.setLastChangeCount(newChangeCount);
                            }
                        } else if (dstCell.isMatrix()) {
                            if (copyFormulas != 0) {
                                if (emptyCell != 0) {
                                    dstRow.m_cells[dstCol] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }
                                SheetCell plainCell = new SheetCell(Sheet.this, dstCell.getFormat());
                                plainCell.copyValue(dstCell);
                                dstRow.m_cells[dstCol] = plainCell;
                                plainCell.setLastChangeCount(newChangeCount);
                            } else {
                                dstCell.setLastChangeCount(newChangeCount);
                            }
                        } else if (emptyCell != 0) {
                            dstRow.m_cells[dstCol] = null;
                            Sheet.this.m_book.m_relatedBooks.clearedCells();
                        }
                    }
                    // The followed-hyperlink flag is carried over only on a full copy and only
                    // onto a surviving target cell.
                    if (copyFormulas != 0 && copyValues != 0 && copyFormats != 0 && srcCell != null && srcCell.isHyperlinkFollowed()
                            && dstCell != null) {
                        dstCell.setHyperlinkFollowed(true);
                    }
                }
                Sheet.this.m_rows.shrink(dstRowIndex);
            }
            Sheet.this.shrink();
            int wholeCount = 0;
            // For whole rows, row info follows the formats and cellNames follows the values. Whole
            // columns do the same at line 362 with colInfo and cellStyles2.
            if (this.pattern.isWholeRows() && this.copyArea.isWholeRows()) {
                if (copyFormats != 0) {
                    Sheet.this.m_rowInfo.copyFrom(this.copyArea.getRow1(), this.copyArea.getNrRows(), this.pattern.getRow1(),
                            this.pattern.getNrRows(), fromSheet.m_rowInfo, this.checkLocked, context);
                }
                if (copyValues != 0) {
                    Sheet.this.cellNames.copyTextRange(this.copyArea.getRow1(), this.copyArea.getRow2(), fromSheet.cellNames,
                            this.pattern.getRow1(), this.pattern.getNrRows());
                }
                wholeCount++;
            }
            if (this.pattern.isWholeCols() && this.copyArea.isWholeCols()) {
                if (copyFormats != 0) {
                    Sheet.this.m_colInfo.copyFrom(this.copyArea.getCol1(), this.copyArea.getNrCols(), this.pattern.getCol1(),
                            this.pattern.getNrCols(), fromSheet.m_colInfo, this.checkLocked, context);
                }
                if (copyValues != 0) {
                    Sheet.this.cellStyles2.copyTextRange(this.copyArea.getCol1(), this.copyArea.getCol2(), fromSheet.cellStyles2,
                            this.pattern.getCol1(), this.pattern.getNrCols());
                }
                wholeCount++;
            }
            if (wholeCount != 0) {
                Sheet.this.invalidateAll(false, true);
                // Only a copy covering whole rows and whole columns takes the top-left text.
                if (copyValues != 0 && wholeCount == 2) {
                    Sheet.this.setTopLeftText(fromSheet.getTopLeftText());
                }
            }
            if (copyValues != 0 || copyFormulas != 0) {
                int needsUpdate = toSheet == null && !this.checkDie && !this.checkLocked ? 0 : 1;
                Sheet updateSheet = toSheet == null ? fromSheet : toSheet;
            }
            int done = 1;
            // Anchors queued as partial hits are split here. Conditional formats are refreshed
            // only if there were any.
            this.checkPartialChange.finishFragments();
            if (done == 0) {
                Sheet.this.m_book.refresh();
            }
            Sheet.this.refreshLayout();
            if (formulasReplaced != 0) {
                Sheet.this.m_book.recalc();
            }
        }

        /**
         * Releases all three chains through AnchorCollection and drops the copy parameters.
         */
        void releaseHits() {
            AnchorUtil.clearAnchorHits(this.clearAnchorHits);
            AnchorUtil.clearAnchorHits(this.clearHits);
            AnchorUtil.clearAnchorHits(this.clearValue);
            this.clearedCells = null;
        }

        /**
         * The parameter named pattern is the target area and is copied into copyArea, while
         * pattern2 is the source and is stored as this.pattern. Every use below follows that swap,
         * so the two must not be exchanged when calling.
         */
        _CopyRange(TAreaConst pattern, Sheet sheetFrom, TAreaConst pattern2, Sheet sheetTo, short flags, boolean beginIteration, short checkCopy, boolean checkDie, boolean checkLocked, boolean checkMove) throws CellException, SpreadsheetException, CopyPasteException {
            this.checkPartialChange = new Fragmenter();
            this.copyArea = new TArea(pattern);
            this.sourceSheet = sheetFrom;
            this.pattern = pattern2;
            this.destSheet = sheetTo;
            this.flags = flags;
            this.beginIteration = beginIteration;
            this.checkCopy = checkCopy;
            this.checkDie = checkDie;
            this.checkLocked = checkLocked;
            this.checkMove = checkMove;
            if (this.checkCopy == 4) {
                this.flags = (short) (this.flags | 16384);
            }

            int i = 0;
            // Both checks run before any anchor is collected, so a refused copy leaves the hit
            // chains empty.
            this.checkOverlap();
            Sheet.this.checkLocked(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2(), flags);
            Sheet fromSheet = sheetFrom;
            short dieFlags = 0;
            // dieFlags, passed to diesWithCells, gets bit 1 when formats are copied. Line 442 adds
            // 6 (bits 2 and 4) when formulas or values are copied.
            if ((this.checkCopy & 4) != 0) {
                dieFlags = (short) (dieFlags | 1);
                // Copying one merged area onto itself leaves its formats alone.
                if (pattern2.isSingleCell()) {
                    SheetCell firstCell = Sheet.this.getCell(pattern.getRow1(), pattern.getCol1());
                    SheetCell lastCell = Sheet.this.getCell(pattern.getRow2(), pattern.getCol2());
                    if (firstCell != null && lastCell != null && firstCell.m_format.m_bMergeCells && lastCell.m_format.m_bMergeCells) {
                        AreaCollection.Iterator it = Sheet.this.getMergedCellsIterator(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2());
                        AreaAnchor area = (AreaAnchor) it.getNext();
                        if (area != null && area.equals(pattern)) {
                            // & -5 clears the formats bit (4) from checkCopy, and & -2 clears bit
                            // 1 from dieFlags. Pasting one cell onto the very merged area it
                            // starts then keeps that area's formats and format-bound anchors.
                            this.checkCopy = (short) (this.checkCopy & -5);
                            dieFlags = (short) (dieFlags & -2);
                        }

                        it.release();
                    }
                }
            }

            if ((this.checkCopy & 3) != 0) {
                dieFlags = (short) (dieFlags | 6);
            }

            // When checkLocked is set, no anchors are collected: clearedCells stays null and all
            // three chains stay empty.
            if (!this.checkLocked) {
                this.clearedCells = CellAnchor.Params.getCopyParams(this.checkCopy, fromSheet, pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2(), Sheet.this, pattern.getRow1(), pattern.getCol1(), this.checkDie);
                // The hit chains are rebuilt from scratch on every pass until refragment reports
                // nothing further to split. clearHitLists at the top of each pass keeps earlier
                // passes from leaving stale links.
                do {
                    this.clearHitLists();
                    AreaCollection.Iterator iterator = Sheet.this.m_anchors.getIterator(null, pattern2, pattern);
                    CellAnchor anchor;
                    // On the same sheet, one iterator covers anchors meeting either area. An
                    // anchor that crosses the edge of the source or of the target is a partial
                    // hit. Protected anchors are never copied or deleted.
                    if (fromSheet == Sheet.this) {
                        while (iterator.next()) {
                            anchor = (CellAnchor) iterator.get();
                            boolean inSource = anchor.isContainedBy(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2());
                            boolean inTarget = anchor.isContainedBy(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2());
                            if (!inSource && anchor.intersects(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2()) || !inTarget && anchor.intersects(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2())) {
                                this.addPartialHit(anchor);
                            }

                            if (!anchor.isProtected()) {
                                boolean copies = inSource && anchor.copiesWithCells(this.checkCopy);
                                int dies = anchor.diesWithCells(dieFlags) && inTarget ? 1 : 0;
                                if (copies) {
                                    anchor.checkCopy(this.clearedCells);
                                    if (dies != 0) {
                                        anchor.checkDie(this.clearedCells);
                                        anchor.setNextHit(this.clearValue);
                                        this.clearValue = anchor;
                                    } else {
                                        anchor.setNextHit(this.clearHits);
                                        this.clearHits = anchor;
                                    }
                                } else if (dies != 0) {
                                    anchor.checkDie(this.clearedCells);
                                    anchor.setNextHit(this.clearAnchorHits);
                                    this.clearAnchorHits = anchor;
                                }
                            }
                        }

                        iterator.release();
                    } else {
                        // Across sheets, only source anchors fully inside the source are copied.
                        // With checkDie set, they must also move with cells, and checkMove is
                        // applied to them.
                        AreaCollection.Iterator sourceIterator = fromSheet.m_anchors.getIterator(null, pattern2);

                        while (sourceIterator.next()) {
                            anchor = (CellAnchor) sourceIterator.get();
                            if (!anchor.isContainedBy(pattern2.getRow1(), pattern2.getCol1(), pattern2.getRow2(), pattern2.getCol2())) {
                                this.addPartialHit(anchor);
                            } else if (!anchor.isProtected() && anchor.copiesWithCells(this.checkCopy) && (!this.checkDie || anchor.movesWithCells())) {
                                anchor.checkCopy(this.clearedCells);
                                if (this.checkDie) {
                                    anchor.checkMove(this.clearedCells);
                                }

                                anchor.setNextHit(this.clearHits);
                                this.clearHits = anchor;
                            }
                        }

                        sourceIterator.release();
                        AreaCollection.Iterator targetIterator = Sheet.this.m_anchors.getIterator(null, pattern);

                        while (targetIterator.next()) {
                            anchor = (CellAnchor) targetIterator.get();
                            // A target anchor that is protected or not fully inside the target
                            // counts as a partial hit, unless checkEverything is set.
                            if (!anchor.isProtected() && anchor.isContainedBy(pattern.getRow1(), pattern.getCol1(), pattern.getRow2(), pattern.getCol2())) {
                                if (anchor.diesWithCells(dieFlags)) {
                                    anchor.checkDie(this.clearedCells);
                                    anchor.setNextHit(this.clearAnchorHits);
                                    this.clearAnchorHits = anchor;
                                }
                            } else if (!this.checkEverything) {
                                this.addPartialHit(anchor);
                            }
                        }

                        targetIterator.release();
                    }
                } while (this.checkPartialChange.fragmentAreas(pattern2, pattern));
            }

            if (1 == 0) {
                this.releaseHits();
            }

        }
    }


    private class _Move {
        private int startRow;
        private int ROWS;
        private int offset1;
        private int offset2;
        private int add;
        private boolean checkPartialChange;
        private boolean checkDie;
        private boolean checkMove;
        private int addSize;
        private boolean appendsByDefault;
        private int checkReplicate;
        private CellAnchor clearAnchorHits;
        private CellAnchor clearedCells;
        private CellAnchor copyRange;
        private CellAnchor cropBottom;
        private CellAnchor constrain;
        private CellAnchor checkSize;
        private CellAnchor checkShear;
        private CellAnchor clear;
        private CellAnchor clearHits;
        private boolean COLUMNS;
		private boolean m_done;

		private int m_startRow;

		private int m_startCol;

		private int m_endRow;

		private int m_endCol;

		private int m_rowDelta;

		private int m_colDelta;

		private boolean m_isInsert;

		private boolean m_isDelete;

		private boolean m_recordChange;

		private boolean m_clearSource;

		private int m_changeFlags;

		private CellAnchor m_movedAnchors;

		private CellAnchor m_resizedAnchors;

		private CellAnchor m_replicatedAnchors;

		private CellAnchor m_offsetReplicatedAnchors;

		private CellAnchor m_deletedAnchors;

		private CellAnchor m_collapsedAnchors;

		private CellAnchor m_croppedAnchors;

		private CellAnchor m_offsetCroppedAnchors;

		private CellAnchor m_fixedAnchors;

		private CellAnchor.Params m_params;

		private final CellAnchor.Fragmenter m_fragmenter = new CellAnchor.Fragmenter();


		/**
		 * Valid only for an insert or delete that shifts along exactly one axis; a zero row delta
		 * means a column shift.
		 */
		private Axis getAxis() {
			if (! (m_isInsert || m_isDelete)) {
				throw new AssertionError();
			}
			if ((m_rowDelta != 0) == (m_colDelta != 0)) {
				throw new AssertionError();
			}
			return ((m_rowDelta == 0) ? (Axis.COLUMNS) : (Axis.ROWS));
		}

		/**
		 * Clears the hit chain of every anchor list and drops the list heads, so a later move
		 * starts with no anchors collected.
		 */
		private void clearAllHits() {
			if (m_movedAnchors != null) {
				m_movedAnchors.clearHits();
				m_movedAnchors = null;
			}
			if (m_resizedAnchors != null) {
				m_resizedAnchors.clearHits();
				m_resizedAnchors = null;
			}
			if (m_replicatedAnchors != null) {
				m_replicatedAnchors.clearHits();
				m_replicatedAnchors = null;
			}
			if (m_offsetReplicatedAnchors != null) {
				m_offsetReplicatedAnchors.clearHits();
				m_offsetReplicatedAnchors = null;
			}
			if (m_deletedAnchors != null) {
				m_deletedAnchors.clearHits();
				m_deletedAnchors = null;
			}
			if (m_collapsedAnchors != null) {
				m_collapsedAnchors.clearHits();
				m_collapsedAnchors = null;
			}
			if (m_croppedAnchors != null) {
				m_croppedAnchors.clearHits();
				m_croppedAnchors = null;
			}
			if (m_offsetCroppedAnchors != null) {
				m_offsetCroppedAnchors.clearHits();
				m_offsetCroppedAnchors = null;
			}
			if (m_fixedAnchors != null) {
				m_fixedAnchors.clearHits();
				m_fixedAnchors = null;
			}
		}

		/**
		 * Checks the anchor against the current params and queues it for splitting when it
		 * fragments on a partial change.
		 */
		private void applyShear(CellAnchor anchor) throws CellException {
			anchor.checkShear(m_params);
			if (anchor.fragmentOnPartialChange()) {
				m_fragmenter.track(anchor);
			}
		}

		private void applyPartialChange(CellAnchor anchor) throws CellException {
			anchor.checkPartialChange(m_params);
			if (anchor.fragmentOnPartialChange()) {
				m_fragmenter.track(anchor);
			}
		}

		/**
		 * Returns at once if already done or if the block is empty (start after end on either
		 * axis).
		 */
		void performMove() throws CellException, UtilException {
			if (m_done) {
				return;
			}
			if ((m_startRow > m_endRow) || (m_startCol > m_endCol)) {
				return;
			}
			boolean isYMove = (m_rowDelta != 0);
			boolean isXMove = (m_colDelta != 0);
			// The unclamped bounds are kept here because the recorded change uses them, not the
			// clamped ones.
			int m_startRows = m_startRow;
			int m_endRows = m_endRow;
			int m_startCol2 = m_startCol;
			int m_endCol2 = m_endCol;
			int newRow1 = m_startRow + m_rowDelta;
			int newRow2 = m_endRow + m_rowDelta;
			int newCol1 = m_startCol + m_colDelta;
			int newCol2 = m_endCol + m_colDelta;
			// Clamps the source block to row indexes 0..1048575 and column indexes 0..16383.
			if (m_startRow < 0) {
				m_startRow = 0;
			}
			if (m_endRow > 1048575) {
				m_endRow = 1048575;
			}
			if (m_startCol < 0) {
				m_startCol = 0;
			}
			if (m_endCol > 16383) {
				m_endCol = 16383;
			}
			TArea bounds = new TArea(m_startRow, m_startCol, m_endRow, m_endCol);
			TArea boundsNew = new TArea(newRow1, newCol1, newRow2, newCol2);
			int ml = Sheet.this.getRowCount();
			// A block spanning all rows that shifts by columns moves whole columns, so column
			// styles and column info move too.
			boolean isWholeCols = ((m_startRow == 0) && (m_endRow == 1048575)) && (m_colDelta != 0);
			boolean isWholeRows = ((m_startCol == 0) && (m_endCol == 16383)) && (m_rowDelta != 0);
			try {
				for (CellAnchor it = m_fixedAnchors; it != null; it = it.getNextHit()) {
					// Fixed anchors are prepared against the lower edge of source and target, e.g.
					// start row 5 with delta -2 uses row 3.
					it.prepareForFixup(isYMove, isXMove, ((m_rowDelta >= 0) ? m_startRow : (m_startRow + m_rowDelta)), ((m_colDelta >= 0) ? m_startCol : (m_startCol + m_colDelta)));
				}
				for (CellAnchor it = m_croppedAnchors; it != null; it = it.getNextHit()) {
					if (! it.floatsOverCells()) {
						continue;
					}
					it.prepareForFixup(isYMove, isXMove, (m_startRow + m_rowDelta), (m_startCol + m_colDelta));
				}
				for (CellAnchor it = m_movedAnchors; it != null; it = it.getNextHit()) {
					if (! it.floatsOverCells()) {
						continue;
					}
					if (! ((isYMove && (! it.sizesWithCells(false))) || (isXMove && (! it.sizesWithCells(true))))) {
						continue;
					}
					it.prepareForFixup(isYMove, isXMove, m_startRow, m_startCol);
				}
				// Target areas that the source does not cover go through cutPasteRange before any
				// cell moves, e.g. rows 2..4 moved by +2 give rows 5..6.
				TArea[] fragments = boundsNew.subtract(bounds);
				for (int i = 0; i < fragments.length; ++ i) {
					TArea fragment = fragments[i];
					clearAndFinish(fragment.getRow1(), fragment.getCol1(), fragment.getRow2(), fragment.getCol2(), fragment.isWholeRows(), ((short) (6)), ((short) (7)), false, false, true, false);
				}
				// Rows at or past the row count hold no cells, so the walk stops at the last
				// existing row.
				if (bounds.getRow2() >= ml) {
					bounds.setRow2(ml - 1);
				}
				if (bounds.getRow2() >= bounds.getRow1()) {
					// Makes room for the last target row before cells are placed there.
					Sheet.this.ensureRowCapacity(bounds.getRow2() + m_rowDelta);
					int delta = 1;
					int startRow = 1;
					// walk against the move direction so that no cell is overwritten before it is moved
					if (m_colDelta > 0) {
						bounds.swapCols();
						delta = -1;
					}
					if (m_rowDelta > 0) {
						bounds.swapRows();
						startRow = -1;
					}
					int i = bounds.getRow1();
					while (true) {
						CellArray arSrc = Sheet.this.getRow(i);
						CellArray arDst;
						// For whole rows the row arrays themselves are handed over instead of
						// moving cells one by one.
						if (isWholeRows) {
							Sheet.this.setRow(i, null);
							Sheet.this.setRow(i + m_rowDelta, arSrc);
						} else if (m_rowDelta == 0) {
							if (arSrc != null) {
								arSrc.move(m_startCol, m_startCol + m_colDelta, m_endCol - m_startCol + 1);
								arSrc.shrink();
							}
						} else {
							// cnt is the last source column to move, capped by the row's last
							// cell; -1 when the row is absent, which only clears the target span.
							int cnt = (-1);
							if (arSrc != null) {
								cnt = m_endCol;
								if (cnt > arSrc.getCell2()) {
									cnt = arSrc.getCell2();
								}
							}
							if (cnt >= m_startCol) {
								arDst = Sheet.this.initRow(i + m_rowDelta);
								arDst.growCells(cnt + m_colDelta);
								int col = bounds.getCol1();
								int col2 = bounds.getCol2();
								while (true) {
									SheetCell cl = arSrc.getCell(col);
									if (cl != null) {
										arSrc.setCell(col, null);
										arDst.setCell(col + m_colDelta, cl);
									} else {
										arDst.clear(col + m_colDelta);
									}
									if (col == col2) {
										break;
									}
									col += delta;
								}
							} else {
								arDst = Sheet.this.getRow(i + m_rowDelta);
								if (arDst != null) {
									arDst.clear(m_startCol + m_colDelta, m_endCol - m_startCol + 1);
								}
							}
							Sheet.this.m_rows.shrink(i);
							Sheet.this.m_rows.shrink(i + m_rowDelta);
						}
						if (i == bounds.getRow2()) {
							Sheet.this.shrink();
							break;
						}
						i += startRow;
					}
				}
				if (isWholeRows) {
					Sheet.this.cellNames.move(m_startRow, m_startRow + m_rowDelta, m_endRow - m_startRow + 1);
					Sheet.this.cellNames.shrink();
					// relocate takes the target start first and the source start second, the
					// reverse of move above.
					Sheet.this.m_rowInfo.relocate(m_startRow + m_rowDelta, m_startRow, m_endRow - m_startRow + 1);
				}
				if (isWholeCols) {
					Sheet.this.cellStyles2.move(m_startCol, m_startCol + m_colDelta, m_endCol - m_startCol + 1);
					Sheet.this.cellStyles2.shrink();
					Sheet.this.m_colInfo.relocate(m_startCol + m_colDelta, m_startCol, m_endCol - m_startCol + 1);
				}
				// Restores the clamped bounds, since the walk above may have swapped their ends.
				bounds.set(m_startRow, m_startCol, m_endRow, m_endCol);
				if (m_isInsert) {
					boolean isGap = false;
					TArea boundsNew2 = new TArea(m_startRow, m_startCol, m_endRow, m_endCol);
					TArea boundsOld = new TArea(boundsNew2);
					if (m_rowDelta != 0) {
						// Nothing is filled for an insert at row 0 or column 0, as there is no row
						// or column before it to copy from; e.g. 3 rows inserted at row 5 are
						// filled from row 4 into rows 5..7.
						if (m_startRow != 0) {
							boundsOld.setRows((m_startRow - 1), m_startRow - 1);
							boundsNew2.setRow2((m_startRow + m_rowDelta) - 1);
							isGap = true;
						}
					} else if (m_startCol != 0) {
						boundsOld.setCols((m_startCol - 1), m_startCol - 1);
						boundsNew2.setCol2((m_startCol + m_colDelta) - 1);
						isGap = true;
					}
					if (isGap) {
						// fill the inserted block from the row or column before it
						try {
							copyRange(boundsNew2, Sheet.this, boundsOld, null, ((short) (0)), false, ((short) (4)), false, true);
						} catch (CopyPasteException lg) {
							throw new WrappedException(lg);
						}
						new NeighborBorderFormat(Sheet.this, boundsNew2, (m_rowDelta != 0)).apply(false);
					}
				} else if ((! m_isDelete) && Sheet.this.dirty && m_clearSource) {
					// Source areas the target does not cover are handed to cutPasteRange only when
					// the sheet is dirty and the source is to be cleared.
					fragments = bounds.subtract(boundsNew);
					for (int i = 0; i < fragments.length; ++ i) {
						TArea fragment = fragments[i];
						clearAndFinish(fragment.getRow1(), fragment.getCol1(), fragment.getRow2(), fragment.getCol2(), fragment.isWholeRows(), ((short) (0)), ((short) (7)), true, false, true, false);
					}
				}
				for (CellAnchor it = m_movedAnchors; it != null; it = it.getNextHit()) {
					// Each anchor is taken out of the sheet before its position changes and put
					// back after.
					it.deleteAnchor(Sheet.this, true);
					it.offset(m_rowDelta, m_colDelta);
					if (it.floatsOverCells() && ((isYMove && (! it.sizesWithCells(false))) || (isXMove && (! it.sizesWithCells(true))))) {
						it.fixup(isYMove, isXMove, newRow1, newCol1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_resizedAnchors; it != null; it = it.getNextHit()) {
					if (it.replicatesWithCells(getAxis())) {
						throw new AssertionError();
					}
					it.deleteAnchor(Sheet.this, true);
					// Anchors ending before the shifted edge are cropped to end just before the
					// new start; the rest grow by the delta.
					if ((m_isDelete && isXMove) ? (it.getCol2() < m_startCol) : (it.getRow2() < m_startRow)) {
						if (isXMove) {
							it.cropRight(newCol1 - 1);
						} else {
							it.cropBottom(newRow1 - 1);
						}
					} else {
						it.addSize(m_rowDelta, m_colDelta);
					}
					it.insertAnchor(Sheet.this, true);
				}
				// Replicated anchors occur only on insert and are one row or column thick along
				// the shift axis.
				if ((m_replicatedAnchors != null) && (! m_isInsert)) {
					throw new AssertionError();
				}
				for (CellAnchor it = m_replicatedAnchors; it != null; it = it.getNextHit()) {
					if ((isXMove ? (it.getCol2() != it.getCol1()) : (it.getRow2() != it.getRow1()))) {
						throw new AssertionError();
					}
					// Makes one copy per inserted row or column, at offsets delta down to 1.
					for (int off2 = (isXMove ? m_colDelta : m_rowDelta); off2 > 0; -- off2) {
						CellAnchor it2 = it.replicate(getAxis(), false);
						it2.offset((isXMove ? 0 : off2), (isXMove ? off2 : 0));
						it2.insertAnchor(Sheet.this, false);
					}
				}
				if ((m_offsetReplicatedAnchors != null) && (! m_isInsert)) {
					throw new AssertionError();
				}
				for (CellAnchor it = m_offsetReplicatedAnchors; it != null; it = it.getNextHit()) {
					if ((isXMove ? (it.getCol2() != it.getCol1()) : (it.getRow2() != it.getRow1()))) {
						throw new AssertionError();
					}
					if (it.floatsOverCells()) {
						throw new AssertionError();
					}
					it.offset(m_rowDelta, m_colDelta);
					// After the anchor moves with the block, copies fill the gap behind it at
					// offsets -delta up to -1.
					for (int off1 = (isXMove ? (- m_colDelta) : (- m_rowDelta)); off1 < 0; ++ off1) {
						CellAnchor it2 = it.replicate(getAxis(), true);
						it2.offset((isXMove ? 0 : off1), (isXMove ? off1 : 0));
						it2.insertAnchor(Sheet.this, false);
					}
				}
				for (CellAnchor it = m_collapsedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					if (isXMove) {
						// Cropping left to newCol1 and right to newCol1 - 1 leaves the anchor with
						// no width at the new edge.
						it.cropLeft(newCol1);
						it.cropRight(newCol1 - 1);
					} else {
						it.cropTop(newRow1);
						it.cropBottom(newRow1 - 1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_croppedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					if (isXMove) {
						it.cropLeft(newCol1);
					} else {
						it.cropTop(newRow1);
					}
					if (it.floatsOverCells()) {
						it.fixup(isYMove, isXMove, newRow1, newCol1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_offsetCroppedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					it.offset(m_rowDelta, m_colDelta);
					if (isXMove) {
						it.cropLeft(newCol1);
					} else {
						it.cropTop(newRow1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_fixedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					it.fixup(isYMove, isXMove, newRow1, newCol1);
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_deletedAnchors; it != null; it = it.getNextHit()) {
					// Deleted anchors are dropped last, after every other list has been
					// reinserted.
					it.deleteAnchor(Sheet.this, false);
				}
				if (m_recordChange && ((m_rowDelta | m_colDelta) != 0)) {
					// Flag 128 marks an insert and flag 1 a delete, added to the caller's change
					// flags.
					fixupCalcEngine(Sheet.this.m_book, Sheet.this.sheetIndex, m_startRows, m_startCol2, Sheet.this.sheetIndex, m_endRows, m_endCol2, Sheet.this.m_book, Sheet.this.sheetIndex, m_startRows + m_rowDelta, m_startCol2 + m_colDelta, Sheet.this.sheetIndex, m_endRows + m_rowDelta, m_endCol2 + m_colDelta, ((m_isInsert ? 128 : 0) | (m_isDelete ? (1) : 0)) | m_changeFlags, true);
				}
			} finally {
				// Runs even if the move fails, so queued fragments are flushed and no anchor keeps
				// its hit chain.
				m_fragmenter.finishFragments();
				releaseAnchors();
				Sheet.this.m_book.compactAndShrink();
			}

			if (isWholeRows | isWholeCols) {
				Sheet.this.invalidateAll(false, true);
			} else {
				// repaint the rows of the source block and of the target block
				Sheet.this.updateRows(bounds.getRow1(), bounds.getRow2(), false, true);
				// The block is shifted by the delta and constrained to sheet limits so the target
				// rows repaint as well.
				bounds.add(m_rowDelta, m_colDelta);
				bounds.constrain();
				Sheet.this.updateRows(bounds.getRow1(), bounds.getRow2(), false, true);
			}
			Sheet.this.refreshLayout();
			Sheet.this.m_book.m_relatedBooks.clearedCells();
			Sheet.this.m_book.scheduleGarbageCollection();
		}

		/**
		 * Unlike clearAllHits, this leaves the list heads set and only drops the params.
		 */
		void releaseAnchors() {
			AnchorUtil.clearAnchorHits(m_movedAnchors);
			AnchorUtil.clearAnchorHits(m_resizedAnchors);
			AnchorUtil.clearAnchorHits(m_replicatedAnchors);
			AnchorUtil.clearAnchorHits(m_offsetReplicatedAnchors);
			AnchorUtil.clearAnchorHits(m_deletedAnchors);
			AnchorUtil.clearAnchorHits(m_collapsedAnchors);
			AnchorUtil.clearAnchorHits(m_croppedAnchors);
			AnchorUtil.clearAnchorHits(m_offsetCroppedAnchors);
			AnchorUtil.clearAnchorHits(m_fixedAnchors);
			m_params = null;
		}
      private int startCol;

      private int endRow;

      private int endCol;

      private int rowShift;

      private int colShift;

      private boolean insert;

      private boolean delete;

      private int flags;

      private boolean noOp;

      private CellAnchor appendReplicateHits = null;

      private CellAnchor dieHits = null;

      private CellAnchor prependReplicateHits = null;

      private CellAnchor sizeHits = null;

      private CellAnchor moveHits = null;

      private CellAnchor moveSizeHits = null;

      private CellAnchor sizeMoveHits = null;

      private CellAnchor floatMoveHits = null;

      private CellAnchor floatHits = null;

      private CellAnchor.Params params;

      private final CellAnchor.Fragmenter fragmenter = Sheet.this.new Fragmenter();

      /**
       * An anchor wholly beyond the insert edge moves with the shift when it moves with cells,
       * and otherwise floats.
       */
      private void shiftAnchor(CellAnchor anchor) throws EditException {
         if (anchor.movesWithCells()) {
            anchor.checkMove(this.params);
            anchor.setNextHit(this.moveHits);
            this.moveHits = anchor;
         } else if (anchor.floatsOverCells()) {
            anchor.setNextHit(this.floatHits);
            this.floatHits = anchor;
         }
      }

      private void checkAnchorPartialChange(CellAnchor anchor) throws EditException {
         anchor.checkPartialChange(this.params);
      }


      /**
       * Classifies the anchors (prepare), then hands the block, the shift and the anchors that
       * move, size, replicate or die with it to the fields that performMove reads.
       */
      _Move(int startRow, int startCol, int endRow, int endCol, int rowShift, int colShift, boolean insert, boolean delete, boolean checkMove, boolean checkPartialChange, int flags) throws EditException {
         prepare(startRow, startCol, endRow, endCol, rowShift, colShift, insert, delete, checkMove, checkPartialChange, flags);
         m_done = this.noOp;
         m_startRow = startRow;
         m_startCol = startCol;
         m_endRow = endRow;
         m_endCol = endCol;
         m_rowDelta = rowShift;
         m_colDelta = colShift;
         m_isInsert = insert;
         m_isDelete = delete;
         m_recordChange = checkMove;
         m_clearSource = checkPartialChange;
         m_changeFlags = flags;
         m_params = this.params;
         m_movedAnchors = this.moveHits;
         m_resizedAnchors = this.sizeHits;
         m_replicatedAnchors = this.appendReplicateHits;
         m_offsetReplicatedAnchors = this.prependReplicateHits;
         m_deletedAnchors = this.dieHits;
         m_collapsedAnchors = this.moveSizeHits;
         m_croppedAnchors = this.floatMoveHits;
         m_offsetCroppedAnchors = this.sizeMoveHits;
         m_fixedAnchors = this.floatHits;
      }

      private void prepare(int startRow, int startCol, int endRow, int endCol, int rowShift, int colShift, boolean insert, boolean delete, boolean checkMove, boolean checkPartialChange, int flags) throws EditException {
         // Zero shift in both directions makes the whole constructor a no-op, including
         // default-format setup.
         this.noOp = rowShift == 0 && colShift == 0;
         if (!this.noOp) {
            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.rowShift = rowShift;
            this.colShift = colShift;
            this.insert = insert;
            this.delete = delete;
            this.checkMove = checkMove;
            this.checkPartialChange = checkPartialChange;
            this.flags = flags;
            boolean didPrepCells = false;
            // 0x10 forces anchors starting at the edge to grow, 0x20 forces anchors ending before it to grow
            boolean replicate9 = (flags & 0x10) != 0;
            boolean replicate10 = (flags & 32) != 0;
            // Column shift wins when deciding direction, so every edge test below compares columns
            // whenever colShift is non-zero.
            boolean columnOperation = colShift != 0;
            // The clamped range covers rows 0..1048575 and columns 0..16383. The scan uses these
            // clamped locals, not the fields.
            if (startRow < 0) {
               startRow = 0;
            }

            if (endRow > 1048575) {
               endRow = 1048575;
            }

            if (startCol < 0) {
               startCol = 0;
            }

            if (endCol > 16383) {
               endCol = 16383;
            }

            // An empty range after clamping skips the scan and only ensures default formats. The
            // return after the scan keeps that step from running when anchors were prepared.
            if (startRow <= endRow && startCol <= endCol) {
               int startRowNew = startRow + rowShift;
               int endRowNew = endRow + rowShift;
               int startColNew = startCol + colShift;
               int endColNew = endCol + colShift;
               TArea area = new TArea(startRow, startCol, endRow, endCol);
               TArea areaNew = new TArea(startRowNew, startColNew, endRowNew, endColNew);
               this.params = CellAnchor.Params.getMoveParams(Sheet.this, startRow, startCol, endRow, endCol, Sheet.this, startRowNew, startColNew, insert, delete);
               // Each pass calls prepareAnchors and rescans from empty hit lists. The loop repeats
               // while the fragmenter reports that it split anchors, because split pieces must be
               // classified again.
               do {
                  for (CellAnchor hits : new CellAnchor[] {this.appendReplicateHits, this.dieHits, this.prependReplicateHits, this.sizeHits, this.moveHits, this.moveSizeHits, this.sizeMoveHits, this.floatMoveHits, this.floatHits}) {
                     if (hits != null) {
                        hits.clearHits();
                     }
                  }
                  this.appendReplicateHits = this.dieHits = this.prependReplicateHits = this.sizeHits = this.moveHits = this.moveSizeHits = this.sizeMoveHits = this.floatMoveHits = this.floatHits = null;
                  Sheet.this.prepareAnchors();
                  didPrepCells = true;

                  RegionIndex.Iterator _it = Sheet.this.m_anchors.getIterator(null, area, areaNew);

                  while(_it.next()) {
                     CellAnchor anchor = (CellAnchor)_it.get();
                     boolean containedOld = anchor.isContainedBy(startRow, startCol, endRow, endCol);
                     boolean containedNew = anchor.isContainedBy(startRowNew, startColNew, endRowNew, endColNew);
                     if (insert) {
                        if (!containedOld && !containedNew) {
                           // Anchors in neither area that start at or after the insert edge are
                           // shifted whole. Anchors that start before the edge but lie inside the
                           // band across it straddle the insertion point and may size, fragment or
                           // float.
                           if (columnOperation ? anchor.getCol1() >= startCol : anchor.getRow1() >= startRow) {
                              shiftAnchor(anchor);
                           } else if (columnOperation ? anchor.getCol1() < startCol && anchor.getRow1() >= startRow && anchor.getRow2() <= endRow : anchor.getRow1() < startRow && anchor.getCol1() >= startCol && anchor.getCol2() <= endCol) {
                              if (!anchor.sizesWithCells(columnOperation)) {
                                 checkAnchorPartialChange(anchor);
                                 if (anchor.floatsOverCells()) {
                                    // Hit lists are singly linked through setNextHit, newest
                                    // first. An anchor is pushed onto at most one list per pass.
                                    anchor.setNextHit(this.floatHits);
                                    this.floatHits = anchor;
                                 }
                              } else if (anchor.fragmentOnPartialChange()) {
                                 this.fragmenter.track(anchor);
                              } else {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              }
                           } else {
                              checkAnchorPartialChange(anchor);
                           }
                        } else if (!anchor.isContainedBy(startRow, startCol, columnOperation ? endRowNew : 1048575, columnOperation ? 16383 : endColNew)) {
                        } else {
                           boolean prependsByDefault = !replicate10 && anchor.prependsByDefault(columnOperation);
                           boolean prependCells = replicate9 || prependsByDefault;
                           boolean col1Equal = columnOperation ? anchor.getCol1() == startCol : anchor.getRow1() == startRow;
                           // An anchor at the edge replicates only when prepending is in force and
                           // it replicates with cells. Otherwise it grows if it sizes with a
                           // prepend, then moves, then floats, in that order of preference.
                           if (!col1Equal || !prependCells || !anchor.replicatesWithCells((columnOperation ? Axis.COLUMNS : Axis.ROWS))) {
                              if (col1Equal && prependCells && anchor.sizesWithPrepend(columnOperation)) {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              } else if (anchor.movesWithCells()) {
                                 anchor.checkMove(this.params);
                                 anchor.setNextHit(this.moveHits);
                                 this.moveHits = anchor;
                              } else if (anchor.floatsOverCells()) {
                                 anchor.setNextHit(this.floatHits);
                                 this.floatHits = anchor;
                              }
                           } else {
                              anchor.checkReplicate(this.params);
                              anchor.setNextHit(this.prependReplicateHits);
                              this.prependReplicateHits = anchor;
                           }
                        }

                        // An anchor that was just moved or sized sits at the head of its hit list.
                        // If the shift would push its far edge past the last row (1048575) or
                        // column (16383), the insert is refused. For example, inserting 10 rows
                        // fails for an anchor whose row2 is above 1048565.
                        if (this.moveHits == anchor || this.sizeHits == anchor) {
                           if (columnOperation ? 16383 - colShift < anchor.getCol2() : 1048575 - rowShift < anchor.getRow2()) {
                              throw new EditException(EditException.eInsertShiftOffWorkbook);
                           }
                        }
                     } else if (!this.delete) {
                        if (containedOld) {
                           if (!anchor.isProtected() && anchor.movesWithCells()) {
                              anchor.checkMove(this.params);
                              anchor.setNextHit(this.moveHits);
                              this.moveHits = anchor;
                           }
                        } else if (containedNew) {
                           // Mask 7 is the same value as 1 | 2 | 4 used in the delete branch.
                           if (!anchor.isProtected() && anchor.diesWithCells((short)7)) {
                              anchor.checkDie(this.params);
                              anchor.setNextHit(this.dieHits);
                              this.dieHits = anchor;
                           }
                        } else {
                           checkAnchorPartialChange(anchor);
                        }
                     } else if (!containedOld && !containedNew) {
                        // shifted whole only when it lies across the band that moves, as a merge
                        // reaching past the moved columns must not move
                        if (columnOperation ? anchor.getCol1() >= startColNew && anchor.getRow1() >= startRowNew && anchor.getRow2() <= endRowNew : anchor.getRow1() >= startRowNew && anchor.getCol1() >= startColNew && anchor.getCol2() <= endColNew) {
                           shiftAnchor(anchor);
                        } else if (columnOperation ? anchor.getCol1() < startColNew && anchor.getRow1() >= startRowNew && anchor.getRow2() <= endRowNew : anchor.getRow1() < startRowNew && anchor.getCol1() >= startColNew && anchor.getCol2() <= endColNew) {
                           if (anchor.sizesWithCells(columnOperation)) {
                              anchor.checkSize(this.params);
                              anchor.setNextHit(this.sizeHits);
                              this.sizeHits = anchor;
                           } else {
                              checkAnchorPartialChange(anchor);
                              if (anchor.floatsOverCells()) {
                                 anchor.setNextHit(this.floatHits);
                                 this.floatHits = anchor;
                              }
                           }
                        } else {
                           checkAnchorPartialChange(anchor);
                        }
                     } else if (containedOld) {
                        if (anchor.movesWithCells()) {
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.moveHits);
                           this.moveHits = anchor;
                        } else if (anchor.floatsOverCells()) {
                           anchor.setNextHit(this.floatHits);
                           this.floatHits = anchor;
                        }
                     } else if (columnOperation ? anchor.getCol2() >= startCol : anchor.getRow2() >= startRow) {
                        if (anchor.sizesWithCells(columnOperation)) {
                           anchor.checkSize(this.params);
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.sizeMoveHits);
                           this.sizeMoveHits = anchor;
                        } else if (!anchor.floatsOverCells()) {
                           checkAnchorPartialChange(anchor);
                        } else {
                           if (anchor.movesWithCells()) {
                              anchor.checkMove(this.params);
                              anchor.setNextHit(this.floatMoveHits);
                              this.floatMoveHits = anchor;
                           } else {
                              anchor.setNextHit(this.floatHits);
                              this.floatHits = anchor;
                           }
                        }
                     } else if (anchor.replicatesWithCells((columnOperation ? Axis.COLUMNS : Axis.ROWS))) {
                        anchor.checkDie(this.params);
                        anchor.setNextHit(this.dieHits);
                        this.dieHits = anchor;
                     } else {
                        if (anchor.diesWithCells((short)(1 | 2 | 4))) {
                           anchor.checkDie(this.params);
                           anchor.setNextHit(this.dieHits);
                           this.dieHits = anchor;
                        } else if (anchor.sizesWithCells(columnOperation)) {
                           anchor.checkMove(this.params);
                           anchor.checkSize(this.params);
                           anchor.setNextHit(this.moveSizeHits);
                           this.moveSizeHits = anchor;
                        } else if (anchor.movesWithCells()) {
                           anchor.checkMove(this.params);
                           anchor.setNextHit(this.floatMoveHits);
                           this.floatMoveHits = anchor;
                        } else if (anchor.floatsOverCells()) {
                           anchor.setNextHit(this.floatHits);
                           this.floatHits = anchor;
                        }
                     }
                  }

                  _it.release();
                  // Insert also looks at the single row or column just before the edge. Anchors
                  // ending there may append: they grow or replicate into the new cells. Flag 0x20
                  // forces this, and flag 0x10 turns off the default append.
                  if (insert) {
                     RegionIndex.Iterator it = columnOperation ? Sheet.this.m_anchors.getIterator(null, startRow, startCol - 1, endRow, startCol - 1) : Sheet.this.m_anchors.getIterator(null, startRow - 1, startCol, startRow - 1, endCol);

                     while(it.next()) {
                        CellAnchor anchor = (CellAnchor)it.get();
                        if (columnOperation ? anchor.isContainedBy(startRow, 0, endRow, startCol - 1) : anchor.isContainedBy(0, startCol, startRow - 1, endCol)) {
                           boolean appends = !replicate9 && anchor.appendsByDefault(columnOperation);
                           if (replicate10 || appends) {
                              if (anchor.replicatesWithCells((columnOperation ? Axis.COLUMNS : Axis.ROWS))) {
                                 anchor.checkReplicate(this.params);
                                 anchor.setNextHit(this.appendReplicateHits);
                                 this.appendReplicateHits = anchor;
                              } else if (anchor.sizesWithAppend(columnOperation)) {
                                 anchor.checkSize(this.params);
                                 anchor.setNextHit(this.sizeHits);
                                 this.sizeHits = anchor;
                              }
                           }
                        }
                     }

                     it.release();
                  }
               } while(this.fragmenter.fragmentAreas(area, areaNew));

               return;
            }

            if (!didPrepCells) {
               Sheet.this.ensureDefaultFormats();
            }
         }

      }


    }

    private _Clear m_clear;



    TArea m_range;

    boolean m_modified;

    int[] m_values;

    short[] m_indices;

    int m_flags;

    int m_top;

    int m_left;

    int m_bottom;

    int m_right;

    private ArrayList m_changes;

   /** The drawing holder under the name that the drawing client reads it by. */
   private ObjectRef drawingRef = (ObjectRef) drawingHolder;

   private _Clear clearOp;

   private ArrayList partialChangeChecks;

   short[] sizeFlags;

   int cellCount;


   public class CalcDataExtensionFixup {
   }


   private class DrawingClientImpl extends ArrayUtil implements DrawingClient {
      Sheet getSheet2() {
         return Sheet.this;
      }

      public boolean hasDstCopy(ComputeContext context) {
         return context.hasDstCopy(Sheet.this);
      }

      public CopyTarget getDstCopy(ComputeContext context) {
         // If the sheet already has a copy in this context, that copy's client is reused.
         // Otherwise this client is cloned.
         return context.hasDstCopy(Sheet.this) ? ((Sheet)Sheet.this.getDstCopy(context)).getDrawingClient() : (DrawingClientImpl)this.clone(context);
      }

      public void setDstCopy(CopyTarget copy, ComputeContext context) {
         Sheet.this.setDstCopy(((DrawingClientImpl)copy).getSheet2(), context);
      }

      @Override
      public Copyable newInstance(ComputeContext context) {
         return ((Sheet)Sheet.this.newInstance(CopyInfo.getCopyInfo(context, (FormControlDrawing)Sheet.this.drawingRef.getObjectIfThere()))).getDrawingClient();
      }

      @Override
      public void copy(CopySource obj, ComputeContext context) {
         // rowSpan is copied along with anchors and shapes, so new IDs in the copy continue above
         // the copied ones.
         super.copy(obj, context);
         Sheet other = ((DrawingClientImpl)obj).getSheet2();
         Sheet.this.m_anchors.directCopy(other.m_anchors, context);
         Sheet.this.m_anchorsEx.directCopy(other.m_anchorsEx, context);
         Sheet.this.m_shapes.shallowCopy(other.m_shapes, context);
         Sheet.this.rowSpan = other.rowSpan;
      }

      public void checkAllowNewShapes() throws ShapeException {
         if (!Sheet.this.isAllowed(1)) {
            throw new ShapeException(ShapeException.eSheetIsProtected);
         }
      }

      public void checkAllowSelection(ShapeImpl shape, short thisPass) throws ShapeException {
         boolean allow = false;
         // Pass 0 checks the shape's own wrapper: a locked shape is never selectable. Pass 5 needs
         // a client textbox. Any other pass is always refused.
         switch(thisPass) {
         case 0:
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (!shapeWrapper.alwaysLocked) {
               allow = Sheet.this.isAllowed(1) || shapeWrapper.enabled;
            }
            break;
         case 5:
            if (shape.hasClientTextbox()) {
               ClientTextbox ct = shape.m_ct;
               allow = Sheet.this.isAllowed(1) || !ct.disabled;
            }
         }

         if (!allow) {
            throw new ShapeException(ShapeException.eSheetIsProtected);
         }
      }

      public void checkAllowChanges(ShapeImpl shape) throws ShapeException {
      }

      public ShapeDrawing createDrawing(DrawingGroup dg) {
         return new FormControlDrawing(this, dg);
      }

      public ShapeDrawing createDrawing(DrawingGroup dg, int type, ShapeData shape) {
         return new FormControlDrawing(this, dg, type, shape);
      }

      public ShapeRegion getClientAnchor(long x1, long y1, long x2, long y2) {
         ClientAnchorImpl clientAnchor = new ClientAnchorImpl();
         Sheet.this.emusToRange(clientAnchor, x1, y1, x2, y2);
         return clientAnchor;
      }

      public ShapeRegion getClientAnchor(ShapeRegion dst, ShapeAnchor anchor) {
         // A given dst is filled in place, and a new anchor is made only when dst is null.
         if (dst == null) {
            dst = new ClientAnchorImpl((ShapeAnchorImpl)anchor, Sheet.this);
         } else {
            ((ClientAnchorImpl)dst).copy((ShapeAnchorImpl)anchor, Sheet.this);
         }

         return dst;
      }

      public ShapeAnchor getShapeAnchor(ShapeRegion region) {
         return new ShapeAnchorImpl((ClientAnchorImpl)region, Sheet.this);
      }

      public void getRectPixels(ShapeRegion region, LongRect out) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         out.top = Sheet.this.m_rowInfo.getLPosPixels(clientAnchorImpl.getRow1(), clientAnchorImpl.m_nR1);
         out.bottom = Sheet.this.m_rowInfo.getLPosPixels(clientAnchorImpl.getRow2(), clientAnchorImpl.m_nR2);
         out.left = Sheet.this.m_colInfo.getLPosPixels(clientAnchorImpl.getCol1(), clientAnchorImpl.m_nC1);
         out.right = Sheet.this.m_colInfo.getLPosPixels(clientAnchorImpl.getCol2(), clientAnchorImpl.m_nC2);
      }

      public void getRectEMUs(ShapeRegion region, LongRect out) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         // 635 EMUs make one twip: 914400 EMUs per inch divided by 1440 twips. So 1440 twips give
         // 914400 EMUs.
         out.top = Sheet.this.m_rowInfo.getLPosTwips(clientAnchorImpl.getRow1(), clientAnchorImpl.m_nR1) * 635L;
         out.bottom = Sheet.this.m_rowInfo.getLPosTwips(clientAnchorImpl.getRow2(), clientAnchorImpl.m_nR2) * 635L;
         out.left = Sheet.this.m_colInfo.getLPosTwips(clientAnchorImpl.getCol1(), clientAnchorImpl.m_nC1) * 635L;
         out.right = Sheet.this.m_colInfo.getLPosTwips(clientAnchorImpl.getCol2(), clientAnchorImpl.m_nC2) * 635L;
      }

      public void getSizePixels(ShapeRegion region, LongSize out) {
         // This overwrites the sheet's shared m_tmpLRect.
         this.getRectPixels(region, Sheet.this.m_tmpLRect);
         out.cx = Sheet.this.m_tmpLRect.getWidth();
         out.cy = Sheet.this.m_tmpLRect.getHeight();
      }

      public void getSizeEMUs(ShapeRegion region, LongSize out) {
         this.getRectEMUs(region, Sheet.this.m_tmpLRect);
         out.cx = Sheet.this.m_tmpLRect.getWidth();
         out.cy = Sheet.this.m_tmpLRect.getHeight();
      }

      public void setRectPixels(ShapeRegion region, LongRect rect) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         Sheet.this.pixelsToRange(clientAnchorImpl, rect.left, rect.top, rect.right, rect.bottom);
      }

      public void setRectEMUs(ShapeRegion region, LongRect rect) {
         ClientAnchorImpl clientAnchorImpl = (ClientAnchorImpl)region;
         Sheet.this.emusToRange(clientAnchorImpl, rect.left, rect.top, rect.right, rect.bottom);
      }

      /**
       * Left and top are kept, and only right and bottom follow the new size.
       */
      public void setSizePixels(ShapeRegion region, long cx, long cy) {
         this.getRectPixels(region, Sheet.this.m_tmpLRect);
         Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
         Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
         this.setRectPixels(region, Sheet.this.m_tmpLRect);
      }

      public void setSizeEMUs(ShapeRegion region, long cx, long cy) {
         this.getRectEMUs(region, Sheet.this.m_tmpLRect);
         Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
         Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
         this.setRectEMUs(region, Sheet.this.m_tmpLRect);
      }

      public void initNewShape(ShapeImpl shape) {
         Object object = shape.m_cd;
         if (object == null) {
            object = new ShapeWrapper(shape);
            shape.m_cd = (ShapeWrapper)object;
         }

         ((ShapeWrapper)object).m_nID = ++Sheet.this.rowSpan;
      }

      public void onAddShape(ShapeImpl shape) {
         // Only shapes of this sheet's own drawing are tracked. Only top-level shapes are put in
         // m_anchors.
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // Growing to ID + 1 makes index ID valid. rowSpan is raised so later IDs from
            // initNewShape stay above any ID added from outside.
            Sheet.this.m_shapes.growSize(shapeWrapper.m_nID + 1);
            Sheet.this.m_shapes.setObject(shapeWrapper.m_nID, shape);
            if (shapeWrapper.m_nID > Sheet.this.rowSpan) {
               Sheet.this.rowSpan = shapeWrapper.m_nID;
            }

            if (shape.isTopLevel()) {
               Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
            }
         }

      }

      public void onDeleteShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // The slot is cleared but rowSpan is not lowered, so a deleted ID is not handed out
            // again by initNewShape.
            Sheet.this.m_shapes.setObject(shapeWrapper.m_nID, null);
            if (shape.isTopLevel()) {
               Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
            }
         }

      }

      public void onGroupShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            // A grouped shape is no longer top-level, so its anchor leaves m_anchors.
            // onUngroupShape puts it back.
            Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
         }

      }

      /**
       * This pairs with onPlacedShape. The anchor is taken out of m_anchors before placement and
       * reinserted afterwards, so the index holds the placed position.
       */
      public void onPlacingShape(ShapeImpl shape) {
         if (shape.isTopLevel() && shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (shapeWrapper != null) {
               Sheet.this.m_anchors.delete(shapeWrapper.getAnchor());
            }
         }

      }

      public void onPlacedShape(ShapeImpl shape) {
         if (shape.isTopLevel() && shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            if (shapeWrapper != null) {
               Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
            }
         }

      }

      public void onUngroupShape(ShapeImpl shape) {
         if (shape.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
            ShapeWrapper shapeWrapper = shape.m_cd;
            Sheet.this.m_anchors.insert(shapeWrapper.getAnchor());
         }

      }

      public void setModified() {
         Sheet.this.setModified();
      }

      public ClientTextbox createClientTextbox() {
         ClientTextbox ct = new ClientTextbox();
         ct.setBook(Sheet.this.m_book);
         return ct;
      }

      public ShapeFormat createShapeFormat(DrawingGroup dg) {
         return new com.mirafen.spreadsheet.ShapeFormatImpl(Sheet.this, dg);
      }
   }


	public class CacheSheet extends SharedFormatBase {

		public final Sheet getSheet(){
			return Sheet.this;
		}

		@Override
		public Copyable sharedNewInstance(ComputeContext context) {
			return ((Sheet) getSheet().newInstance(context)).new CacheSheet(this, context);
		}

		@Override
		public void sharedCopy(CopySource copySource, ComputeContext context) {
			CopyInfo copyInfo = (CopyInfo)context;
			CacheSheet sharedCopy = (CacheSheet) copySource;
			// Each shared copy gets its own sheet-to-sheet CopyInfo, carrying over the whole-book
			// flag.
			CopyInfo copyInfo2 = new CopyInfo(getSheet(), sharedCopy.getSheet());
			if(copyInfo.isCopyEntireBook()){
				copyInfo2.setCopyEntireBook();
			}
			getSheet().copy(((CacheSheet)copySource).getSheet(), copyInfo2);
		}

		@Override
		public int compare(CopySource copySource) {
			// Only the same object counts as equal, so every other source is treated as different.
			return copySource == this ? 0 : 1;
		}

		CacheSheet(){}

		protected CacheSheet(CacheSheet copySource, ComputeContext context) {
			super(copySource, context);
		}
	}


	public static class Array extends com.mirafen.util.Array{
		private Sheet[] sheets;

		public Array() {
			super(Sheet.class, new CustomStrategy());
		}
		
		public static class CustomStrategy extends ArraySupport.ArrayStrategy{

			@Override
			public void deepNewInstance(Object[] src, Object[] dst, int a, ArrayFormat arrayFormat, int newArrayFormat, ComputeContext newContext) {
				Sheet[] srcSheets = (Sheet[])src;
				Sheet[] dstSheets = (Sheet[])dst;
				// Undo builds a fresh instance for every slot instead of reusing destination
				// sheets.
				if(newContext != null && newContext.isUndo()) {
					for(int i = 0; i < a; i++) {
						dst[i] = CopyUtil.newInstance(srcSheets[i], newContext);
					}
				} else {
					for(int i = 0; i < a; i++) {
						Sheet srcSheet = srcSheets[i];
						if(srcSheet == null) {
							dst[i] = null;
						}
						else {
							Sheet clone = dstSheets[i];
							// Skips slots already holding this context's copy of the source sheet.
							if (clone != srcSheet.getDstCopy(newContext)){
								// A destination sheet of the same class is updated in place;
								// otherwise it is replaced with a new instance.
								if(clone != null && clone.getClass() == srcSheet.getClass()) {
									srcSheet.copyDstReferences(clone, newContext, false);
									clone.copy((CopySource)srcSheet, newContext);
								}
								else {
									dstSheets[i] = clone = (Sheet)srcSheet.newInstance(newContext);
								}
								// Keeps each sheet's index in step with its slot.
								clone.sheetIndex = i;
							}
						}
					}
				}
			}
		}

		/**
		 * Moves each sheet to the slot named by the low 31 bits of its entry; slots no entry names
		 * end up null.
		 */
		void remapIndices(int[] rearrangedIndices) {
			Sheet[] arrayForResize = new Sheet[sheets.length];
			for (int i = 0; i < rearrangedIndices.length; i++) {
				// the low 31 bits give the new position
				arrayForResize[rearrangedIndices[i] & 0x7FFFFFFF] = sheets[i];
			}
			// Copies back into the same array the base class holds, so both views of the storage
			// see the new order.
			System.arraycopy(arrayForResize, 0, sheets, 0, sheets.length);
		}

		@Override
		protected void setObjects(Object[] a) {
			super.setObjects(a);
			sheets = (Sheet[]) a;
		}

		public Sheet get(int index) {
			return sheets[index];
		}

		@Override
		public Copyable newInstance(ComputeContext context) {
			return new Array();
		}
	}


	private final class SheetViewInfoCollection extends ArrayUtil {

		private final com.mirafen.util.Array infos;

		private Sheet getOwnerSheet(){
			return Sheet.this;
		}

		@Override
		public Copyable newInstance(ComputeContext context) {
			// Built on the destination copy of the owner sheet so its outer sheet is the copy.
			final SheetViewInfoCollection copy = ((Sheet)Sheet.this.getDstCopy(context)).new SheetViewInfoCollection();
			return copy;
		}

		@Override
		public void copy(CopySource copySource, ComputeContext context) {
			SheetViewInfoCollection source = (SheetViewInfoCollection) copySource;
			if (context.isUndo()) {
				infos.copy(source.infos, context);
			}
			else {
				// Slot 0 holds the default view and is always copied.
				getViewInfo2(0).copy(source.getViewInfo2(0), context);
				// Other slots are indexed by book view id, so they are cloned only within the same
				// book.
				if (source.getOwnerSheet().m_book == Sheet.this.m_book) {
					for (int i = 1; i < source.getViewInfoCount(); i++) {
						SheetViewInfo srcViewInfo = source.getViewInfo2(i);
						SheetViewInfo dstViewInfo = srcViewInfo != null ?  srcViewInfo.clone(context): null;
						infos.growAndSetObject(i, dstViewInfo);
					}
					// Clears slots past the source's count so no stale views remain.
					for (int i = source.getViewInfoCount(); i < getViewInfoCount(); i++) {
						infos.setObject(i, null);
					}
				} else {
					// For another book, views are rebuilt from the destination book's own view
					// infos.
					for (int i = 1; i < Sheet.this.m_book.getBookViewInfoCount(); i++) {
						BookViewInfo bookViewInfo = Sheet.this.m_book.getBookViewInfo(i);
						if(bookViewInfo == null) {
							infos.growAndSetObject(i, null);
						} else {
							Sheet.this.createSheetViewInfo(bookViewInfo);
						}
					}
				}
			}
		}

		SheetViewInfo addViewInfo(SheetViewInfo sheetViewInfo) {
			// Slots are indexed by the book view id; the array grows as needed.
			infos.growAndSetObject(sheetViewInfo.getBookViewInfo().getId(), sheetViewInfo);
			return sheetViewInfo;
		}

		void removeViewInfo(SheetViewInfo sheetViewInfo) {
			infos.setObject(sheetViewInfo.getBookViewInfo().getId(), null);
		}

		SheetViewInfo getViewInfo2(int id) {
			return (SheetViewInfo) infos.getObject(id);
		}

		SheetViewInfo getDefaultViewInfo() {
			return getViewInfo2(0);
		}

		int getViewInfoCount() {
			return infos.getSize();
		}

		SheetViewInfoCollection() {
			infos = new com.mirafen.util.Array(SheetViewInfo.class);
			addViewInfo(new SheetViewInfo(Sheet.this, Sheet.this.m_book.headlessViewInfo));
		}
	}


}
