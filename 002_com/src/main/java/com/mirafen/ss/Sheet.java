package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.paint.LRect;
import com.mirafen.paint.LPoint;
import com.mirafen.util.SheetBase;
import com.mirafen.util.ShapeException;
import com.mirafen.util.ObjectHolder;

import java.util.ArrayList;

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
   public  TArea m_tmpArea;
   public com.mirafen.util.FormatOutput m_tmpBuffer;
   public com.mirafen.util.StringParser m_tmpStringParser;
   public  LRect m_tmpLRect;
   public  LPoint m_tmpLPoint;
   CellFormat2[] cellStyles;
   CellFormat2[] pasteBlocks;
   CellFormat2[] cutPasteBlocks;
   TArea dirtyArea;
   boolean dirtyFlag;
   int[] rowIndexes;
   int[] pictureIndices;
   int absolute;
   private SheetCell lastCell;
   short[] addFlags;
   private TArea copySrcArea;
   private TArea copyDstArea;
   private _Move moveOperation;
   Sheet refSheet;
   int refRow;
   int refCol;
   private int appendIndex;
   int activeRow;
   int colCount;
   public final Book m_book;
   int bookIndex;
   int dirtyRowEnd;
   CellEntry cellEntry;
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
   CellTextArray cellNames;
   CellTextArray cellStyles2;
   String sheetName;
   String codeName;
   public RowColInfo2 m_rowInfo;
   public RowColInfo2 m_colInfo;
   public CellArray.Array m_rows;
   private final SheetCell.Factory cellFactory;
   int rowSpan;
   public final ConditionalFormatInfo.Array m_conditionalFormatInfos;
   private ObjectHolder drawingHolder;
   private ObjectHolder hfDrawingHolder;
   private com.mirafen.util.Array pendingList;
   private com.mirafen.util.Array workList;
   private com.mirafen.util.Array anchorList;
   PrintInfo printInfo;
   private ObjectHolder auxHolder;
   private boolean copyFlag;
   private final SheetViewInfoCollection viewInfos;
   CellFormat2 baseFormat;
   CellFormat2 spareFormat;
   CellFormat2 tempFormat;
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
   private RowColSet rowColSet;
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
    public final DrawingClient getDrawingClient()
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
            case 20:
               shape = getDrawingImpl().addFormControl((short) 20, co);
               break;

            default:
               throw new com.mirafen.util.UnsupportedTypeException();

            }

		// The returned object is the GRObject bound to the new shape's client data. It is not a
		// new wrapper created here.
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
     * Applies AutoFilling to the sheet.
     *
     * @param rowFrom the starting source row
     * @param colFrom the starting source column
     * @param rowTo the ending source row
     * @param colTo the ending source column
     * @param rowFill the starting fill (destination) row
     * @param colFill the starting fill (destination) column
     * @param flags the initial auto filler flags
     * @exception CellException
     */
    public void autoFill(int rowFrom, int colFrom, int rowTo, int colTo, int rowFill, int colFill, int flags)
            throws CellException
    {
        m_book.getAutoFiller().fill(this, rowFrom, colFrom, rowTo, colTo, rowFill, colFill, flags);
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
            ConditionalFormatInfo format = getConditionalFormatInfo(formatIndex);
            return format.getFormats(getBook().getNullCopyInfo());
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
            ConditionalFormatInfo format = getConditionalFormatInfo(i);
            if (format.intersectsBounds(row1, col1, row2, col2)) {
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
        applyConditionalFormats(formats, ranges);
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
    public void removeConditionalFormat(ConditionalFormatInfo format)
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
            ConditionalFormatInfo conditionalFormatInfo = getConditionalFormatInfo(i);
            if (conditionalFormatInfo.intersectsBounds(r1, c1, r2, c2)) {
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
    public void addConditionalFormats(ConditionalFormatInfo.Array array, com.mirafen.util.ComputeContext id)
    {
        // The context must be a CopyInfo, or the cast throws ClassCastException.
        CopyInfo info = (CopyInfo) id;

        for (java.util.Iterator iter = array.iterator(); iter.hasNext(); )
        {
            ConditionalFormatInfo conditionalFormat = (ConditionalFormatInfo) iter.next();

            // Each info is applied through setConditionalFormats, so it replaces whatever formats
            // its areas already had on this sheet.
            setConditionalFormats(
                    conditionalFormat.getFormats(info),
                    conditionalFormat.getAreas());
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

	public final FormControlDrawing getDrawingImpl()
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

    public final void deleteDrawing()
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
        // resolveReference fills refSheet, refRow and refCol. They are read before
        // releaseReference, and only between those two calls.
        resolveReference(hyperlink);
        String entry = refSheet.getEntry(refRow, refCol);
		releaseReference();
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
		computeDataRange(m_tmpArea, true);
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
		computeDataRange(m_tmpArea, true);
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
            String name = R.Strings.formatString(temp, Integer.toString(i));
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
		// The level change is bracketed by begin and end outline updates for the same column, and
		// the whole sheet is invalidated in between.
		beginOutlineUpdate(false, true, 0, col1);
		m_colInfo.setOutlineLevel(col1, col2, nOutlineLevel, bCollapse);
		invalidateAll(false, true);
		endOutlineUpdate(false, true, 0, col1);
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

}
