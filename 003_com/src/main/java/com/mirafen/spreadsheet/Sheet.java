package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.Drawing;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LongPoint;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;
import java.util.HashMap;

public class Sheet extends CopyableObject implements RangeSource
{
	// Scratch area reused by the query methods of this sheet.
	public TArea m_tmpArea = new TArea();

	// Scratch buffer that receives cell text.
	public NumberFormatBuffer m_tmpBuffer = new NumberFormatBuffer();

	public com.mirafen.util.StringParser m_tmpStringParser;

	public com.mirafen.paint.LongRect m_tmpLRect = new com.mirafen.paint.LongRect();

	public LongPoint m_tmpLPoint = new LongPoint();

	public static final short eLeft = 0;

	public static final short eRight = 1;

	public static final short eUp = 2;

	public static final short eDown = 3;

	private int nestingCount;

	private _Clear clearAction;

	private _CopyRange copyRangeAction;

	private _Move moveAction;

	CellHandle[] handles;

	CellHandle[] rowHandles;

	CellHandle[] spareHandles;

	// Row of the cell reference used by getEntry(String).
	int refRow;

	// Column of the cell reference used by getEntry(String).
	int refCol;

	// Sheet of the cell reference used by getEntry(String).
	Sheet refSheet;

	int anchorUpdateCount;

	int changeCount;

	public final Book m_book;

	int activeAnchorRow;

	int activeAnchorCol;

	TArea workArea;

	SheetOptions options;

	int defaultFlags = 7;

	boolean stateFlag;

	int[] rowDirtyFlags;

	int[] colDirtyFlags;

	int dirtyFlagCount;

	short[] shortOut = new short[1];

	private TArea srcArea = new TArea();

	private TArea destArea = new TArea();

	int defaultDpi = 96;

	int defaultDpiY = 96;

	private final DrawingClientImpl drawingClient = new DrawingClientImpl();

	int sheetIndex;

	public boolean m_bLotusEvaluation;

	boolean autoFilterDirty;

	int protectionFlags;

	boolean optionFlag;

	short protectionPassword;

	private int baseRowHeight = 255;

	short defaultFlags2;

	private HashMap lookupMap;

	public short m_eSheetType;

	String topLeftText;

	TextList auxListA = new TextList();

	TextList auxListB = new TextList();

	String sheetName;

	String codeName;

	public RowColInfoList m_rowInfo;

	public RowColInfoList m_colInfo;

	public Row.Array m_rows = new Row.Array();

	private final Cell.Factory cellFactory = new Cell.Factory();

	int stateCounter;

	private com.mirafen.util.Array pendingList;

	public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();

	private com.mirafen.util.Array spareList;

	private com.mirafen.util.Array extraList;

	PrintInfo printInfo;

	private com.mirafen.util.ObjectHolder auxHolder;

	private boolean markFlag;

	private final SheetViewInfoCollection viewInfos;

	CellHandle workHandle;

	CellHandle lookupHandle;

	CellHandle tempHandle;

	CellFormat scratchFormat;

	public final com.mirafen.util.Array m_shapes;

	public final AnchorList m_anchors;

	public final AnchorList m_anchorsEx;

	boolean extraFlag;

	static Class cachedClass;

	public final DVRecord.Array m_datavValidations = new DVRecord.Array();

	private byte[] rawData;

	private int auxValue;

	private String auxText;

	private SheetCache sheetCache;

	public static Sheet fromAPI(Sheet sheetAPI)
	{
		return sheetAPI != null ? sheetAPI : null;
	}

	// get the public API object for this class.
	public Sheet getSheetAPI()
	{
		return this;
	}

	public final DrawingClient getDrawingClient()
	{
		return drawingClient;
	}

	public static Sheet fromDrawingClient(DrawingClient w_)
	{
		// The client must be this sheet's DrawingClientImpl, otherwise the cast fails. isSheet
		// tells the two cases apart.
		return ((DrawingClientImpl) w_).getSheet3();
	}

	public static boolean isSheet(DrawingClient w_)
	{
		return w_ instanceof DrawingClientImpl;
	}

	public static byte getFilterColor()
	{
		return 64;
	}

	/**
	 * Adds a page break to the list of column page breaks (vertical page
	 * breaks).
	 * 
	 * @param col
	 *            The column to add the page break for.
	 * 
	 */
	public void addColPageBreak(int col)
	{
		printInfo.getColBreaks().add(col);
	}

	/**
	 * Create a new Graphic Object in the worksheet.
	 * 
	 * @exception CellException
	 *                Thrown if the GRObject type passed is invalid.
	 * 
	 * @param objectType
	 *            The type of Graphic Object to create.
	 * 
	 * @return The new Graphic Object created.
	 * 
	 * @see Sheet#getNextGRObject(int)
	 * @see Sheet#getFirstGRObject()
	 * @see Sheet#getDrawing()
	 * 
	 */
	public GRObject addGRObject(short objectType, double fTop, double fLeft, double fHeight, double fWidth) throws CellException
	{
		// Types are validated before any anchor or shape is built, so an invalid type leaves the
		// drawing untouched and throws error 37. A type that passes this check but has no case
		// below raises UnexpectedCaseException instead.
		if (!GRObject.isValidObjectType(objectType))
			throw new CellException((short) 37);

		ClientAnchorImpl anchor = new ClientAnchorImpl();
		anchor.setBounds(fTop, fLeft, fHeight, fWidth);

		ShapeImpl shapeImpl;

		// Each GRObject type maps onto an auto shape, a form control or a picture, and is placed
		// at the anchor bounds given by the caller.
		switch (objectType)
		{
		case 0:
			shapeImpl = getDrawingImpl().addAutoShape((short) 2, anchor);
			break;
		case 1:
			shapeImpl = getDrawingImpl().addAutoShape((short) 0, anchor);
			break;
		case 2:
			shapeImpl = getDrawingImpl().addAutoShape((short) 1, anchor);
			break;
		case 4:
			shapeImpl = getDrawingImpl().addFormControl((short) 5, anchor);
			break;
		case 5:
			shapeImpl = getDrawingImpl().addAutoShape((short) 3, anchor);
			break;
		case 6:
			shapeImpl = getDrawingImpl().addFormControl((short) 6, anchor);
			break;
		case 7:
			shapeImpl = getDrawingImpl().addOldPicture(anchor);
			break;
		case 10:
			shapeImpl = getDrawingImpl().addFormControl((short) 10, anchor);
			break;
		case 20:
			shapeImpl = getDrawingImpl().addFormControl((short) 20, anchor);
			break;
		default:
			throw new com.mirafen.util.UnexpectedCaseException();
		}

		return shapeImpl.m_cd.getGRObject();
	}

	/**
	 * Adds a page break to the list of row page breaks (horizontal page
	 * breaks).
	 * 
	 * @param row
	 *            The row to add the page break for.
	 * 
	 */
	public void addRowPageBreak(int row)
	{
		printInfo.getRowBreaks().add(row);
	}

	private Cell cachedCell;

	public void autoFill(int srcRow1, int srcCol1, int srcRow2, int srcCol2, int destRow2, int destCol2, int fillType) throws CellException
	{
		m_book.getAutoFiller().fill(this, srcRow1, srcCol1, srcRow2, srcCol2, destRow2, destCol2, fillType);
	}

	/**
	 * Clear a range.
	 * 
	 * @param row1
	 *            The first row of the range to modify.
	 * 
	 * @param col1
	 *            The first column of the range to modify.
	 * 
	 * @param row2
	 *            The last row of the range to modify.
	 * 
	 * @param col2
	 *            The last column of the range to modify.
	 * 
	 * @param range
	 *            What to clear.
	 */
	public void clearRange(int row1, int col1, int row2, int col2, short range) throws CellException
	{
		clear(row1, col1, row2, col2, false, (short) 0, range, true);
	}

	/**
	 * Copy array data into a region of cells as numbers.
	 * 
	 * @param row1
	 *            The first row of the range to modify.
	 * 
	 * @param col1
	 *            The first column of the range to modify.
	 * 
	 * @param row2
	 *            The last row of the range to modify.
	 * 
	 * @param col2
	 *            The last column of the range to modify.
	 * 
	 * @param data
	 *            The data array to copy.
	 * 
	 */
	public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data) throws CellException
	{
		// Rows are grown once for the whole range, and each row is grown to col2 before its cells
		// are set. data is indexed relative to the range, so it needs at least (row2-row1+1) rows
		// of (col2-col1+1) values. Example: rows 5..7 read data[0..2].
		growRows(row2);

		// ROW ITERATION
		for (int row = row1; row <= row2; row++)
		{
			Row m = initRow(row);
			m.growCells(col2);

			// COLUMN ITERATION
			for (int col = col1; col <= col2; col++)
			{
				setNumber(row, col, data[row - row1][col - col1]);
			}
		}
	}

	public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data) throws CellException
	{
		// ROW ITERATION
		for (int row = row1; row <= row2; row++)
		{
			// COLUMN ITERATION
			for (int col = col1; col <= col2; col++)
			{
				// data must already be allocated with at least the range's row and column counts.
				// Cell (row1, col1) lands in data[0][0].
				data[row - row1][col - col1] = getNumber(row, col, true);
			}
		}
	}

	/**
	 * Copy a range from this sheet to another sheet.
	 * 
	 * @param srcTop
	 *            first row of source range to copy.
	 * 
	 * @param srcLeft
	 *            first column of source range to copy.
	 * 
	 * @param srcBottom
	 *            last row of source range to copy.
	 * 
	 * @param srcRight
	 *            last column of source range to copy.
	 * 
	 * @param sheetDest
	 *            the sheet to copy to.
	 * 
	 * @param destTop
	 *            first row of destination range to copy to.
	 * 
	 * @param destLeft
	 *            first column of destination range to copy to.
	 * 
	 * @param destBottom
	 *            last row of destination range to copy to.
	 * 
	 * @param destRight
	 *            last column of destination range to copy to.
	 * 
	 */
	public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight, Sheet sheetDest, int destTop, int destLeft, int destBottom, int destRight,
			short copyOp) throws CellException
	{
		// Any RuntimeException raised while copying reaches the caller as a CellException.
		try
		{
			// srcArea and destArea are fields shared by every copy call, so they are overwritten
			// on each call.
			destArea.set(destTop, destLeft, destBottom, destRight);
			srcArea.set(srcTop, srcLeft, srcBottom, srcRight);
			copyRange(srcArea, sheetDest, destArea, null, (short) 0, false, copyOp, false);

		}
		catch (RuntimeException e)
		{
			throw new CellException(e);
		}
	}

	/**
	 * Copy a range from this sheet to another sheet.
	 */
	public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight, Sheet sheetDest, int destTop, int destLeft, int destBottom, int destRight,
			boolean transpose, short copyOp, boolean copyFormat, boolean copyFormulas) throws CellException
	{
		destArea.set(destTop, destLeft, destBottom, destRight);
		srcArea.set(srcTop, srcLeft, srcBottom, srcRight);
		copyRange(srcArea, sheetDest, destArea, null, (short) 7, transpose, copyOp, copyFormat, false,
				copyFormulas);
	}

	/**
	 * Return a range object representing the active range of the sheet.
	 * 
	 * @return The active range.
	 * 
	 */
	public RangeRef getActiveRange()
	{
		getActiveRange(m_tmpArea);
		return new RangeRef(m_tmpArea, this);
	}

	/**
	 * Return a range containing the cells included in an array formula
	 * 
	 * @return A range containing the cells included in an array formula
	 */
	public RangeRef getArrayFormulaRange(int row, int col)
	{
		// Stays null unless the cell exists and holds an array formula.
		RangeRef ret = null;
		Cell cell = getCell(row, col);
		if (cell != null)
		{
			CompiledFormula formula = cell.getFormula();
			if (formula != null)
			{
				if (formula.isArrayFormula())
				{
					ret = new RangeRef(formula.getArrayRow1(), formula.getArrayCol1(), formula.getArrayRow2(), formula.getArrayCol2(), this);
				}
			}
		}
		return ret;
	}

	/**
	 * Get the book object of this sheet.
	 *
	 * @see Book
	 */
	public Book getBook()
	{
		return m_book;
	}

	/**
	 * Get the column outline group level of a column.
	 * 
	 */
	public int getColOutlineLevel(int col)
	{
		return m_colInfo.getOutlineLevel(col);
	}

	public short getColOutlineType(int col)
	{
		return m_colInfo.getOutlineType(col);
	}

	/**
	 * Get the associated text for a column.
	 * 
	 */
	public String getColText(int col)
	{
		return auxListB.getText(col);
	}

	public int getColWidth(int col)
	{
		return m_colInfo.getSize(col);
	}

	/**
	 * Get conditionalFormats for a cell.
	 * 
	 * @param row
	 *            The row of the cell.
	 * 
	 * @param col
	 *            The column of the cell.
	 * 
	 * @see #getConditionalFormat(int,int,int,int)
	 */
	public ConditionalFormat[] getConditionalFormats(int row, int col)
	{
		return getConditionalFormats(new TArea[] { new TArea(row, col) });
	}

	public ConditionalFormat[] getConditionalFormats(TAreaConst[] area)
	{
		int index = -1;
		for (int i = 0; i < area.length; i++)
		{
			TAreaConst ar = area[i];
			int ff = getConditionalFormat(ar.getRow1(), ar.getCol1(), ar.getRow2(), ar.getCol2());
			// An area that straddles regions (-2), or two areas that resolve to different regions,
			// makes the combined result -2 and ends the scan. Otherwise the index of the last area
			// checked is kept.
			if (ff == -2 || (ff != -1 && index != -1 && ff != index))
			{
				index = -2;
				break;
			}
			index = ff;
		}
		// The result has three shapes. A single region gives clones of its formats, no region
		// gives an empty array, and a mixed range gives one placeholder format with type 0 and
		// operator 0.
		if (index >= 0)
		{
			return getConditionalFormatInfo(index).cloneFormats(getBook().getNullCopyInfo());
		}
		if (index == -1)
		{
			return new ConditionalFormat[0];
		}
		ConditionalFormat b = new ConditionalFormat(this);
		b.setType((short) 0);
		b.setOperator((short) 0);
		return new ConditionalFormat[] { b };
	}

	/**
	 * Get the index of the conditional format region that covers a range.
	 * 
	 * @param row1
	 *            The first row of the range.
	 * 
	 * @param col1
	 *            The first column of the range.
	 * 
	 * @param row2
	 *            The last row of the range.
	 * 
	 * @param col2
	 *            The last column of the range.
	 * 
	 * @return The region index, -1 if none applies, or -2 if the range is not
	 *         covered by exactly one region.
	 */
	public int getConditionalFormat(int row1, int col1, int row2, int col2)
	{
		int ff = -1;
		// Regions are scanned from the last index down. The inner break stops at the first area of
		// a region that intersects the query, so later areas of that same region are not tested.
		for (int i = getConditionalFormatInfoCount(); --i >= 0;)
		{
			ConditionalFormatRegion nb = getConditionalFormatInfo(i);
			if (!nb.intersects(row1, col1, row2, col2))
			{
				continue;
			}
			for (int count = nb.getAreaCount(); --count >= 0;)
			{
				TArea area = nb.getArea(count);
				if (area.intersects(row1, col1, row2, col2))
				{
					// Returns -2 as soon as a second intersecting area turns up, or when the
					// intersecting area does not hold both corners of the query. Example: a region
					// covering rows 0-9 of column 0 gives its index for (2,0,3,0), but -2 for
					// (8,0,12,0), because (12,0) lies outside it.
					if (ff != -1 || !area.contains(row1, col1) || !area.contains(row2, col2))
					{
						return -2;
					}
					ff = i;
					break;
				}
			}
		}
		return ff;
	}

	/**
	 * Set conditionalFormats for a region, replacing the existing ones.
	 * 
	 * @param formats
	 *            The formats to set on the region.
	 * 
	 * @param area
	 *            The targeted region.
	 * 
	 */
	public void setConditionalFormats(ConditionalFormat[] formats, TAreaConst[] area)
	{
		// Removal must come first. The reverse order would strip the formats that were just
		// inserted for the same areas.
		removeConditionalFormats(area);
		insertConditionalFormats(formats, area);
	}

	/**
	 * Set conditionalFormats for a cell, replacing the existing ones.
	 * 
	 * @param formats
	 *            The formats to set on the cell.
	 * 
	 * @param row
	 *            The row of the cell.
	 * 
	 * @param col
	 *            The column of the cell.
	 * 
	 */
	public void setConditionalFormats(ConditionalFormat[] formats, int row, int col)
	{
		setConditionalFormats(formats, new TArea[] { new TArea(row, col) });
	}

	public void removeConditionalFormat(ConditionalFormatRegion regionInfo)
	{
		m_conditionalFormatInfos.remove(regionInfo);
	}

	/**
	 * Remove conditionalFormats for a set of ranges.
	 * 
	 * @param ranges
	 *            The ranges to clear.
	 */
	public void removeConditionalFormats(TAreaConst[] ranges)
	{
		for (int i = 0; i < ranges.length; i++)
		{
			removeConditionalFormats(ranges[i]);
		}
	}

	public void removeConditionalFormats(TAreaConst range)
	{
		removeConditionalFormats(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	}

	/**
	 * Remove conditionalFormats for a range.
	 * 
	 * @param row1
	 *            The first row of the range to modify.
	 * 
	 * @param col1
	 *            The first column of the range to modify.
	 * 
	 * @param row2
	 *            The last row of the range to modify.
	 * 
	 * @param col2
	 *            The last column of the range to modify.
	 */
	public void removeConditionalFormats(int row1, int col1, int row2, int col2)
	{
		// Rows are updated before the regions are trimmed. Regions are then visited from last to
		// first, and only those that intersect the range are trimmed.
		updateRows(row1, row2, false, true);

		for (int count = getConditionalFormatInfoCount(); --count >= 0;)
		{
			ConditionalFormatRegion regionInfo = getConditionalFormatInfo(count);

			if (regionInfo.intersects(row1, col1, row2, col2))
			{
				regionInfo.remove(row1, col1, row2, col2);
			}
		}
	}

	// Copies each region's formats with the given copy context and sets them
	// on the region's areas.
	public void addConditionalFormats(ConditionalFormatRegion.Array infos, UndoContext context)
	{
		// context must be a CopyContext. Each region's formats are cloned with it before being set
		// on that region's areas, replacing whatever those areas held.
		CopyContext copyContext = (CopyContext) context;
		for (java.util.Iterator iter = infos.iterator(); iter.hasNext();)
		{
			ConditionalFormatRegion region = (ConditionalFormatRegion) iter.next();
			setConditionalFormats(region.cloneFormats(copyContext), region.getAreaConsts());
		}
	}

	// Lets the book listeners auto-size the columns; stops at the first one
	// that handles it.
	public void setColWidthAuto(int startRow, int startCol, int endRow, int endCol, boolean allEntries) throws CellException
	{
		int size = m_book.getBookListenerCount();
		for (int i = 0; i < size; i++)
		{
			// The first listener that returns true ends the loop, so later listeners never see the
			// request.
			if (m_book.getBookListener(i).setColumnWidthAuto(this, startRow, startCol, endRow, endCol, allEntries))
			{
				break;
			}
		}
	}

	public void setRowHeightAuto(int startRow, int startCol, int endRow, int endCol, boolean allEntries) throws CellException
	{
		int size = m_book.getBookListenerCount();
		for (int i = 0; i < size; i++)
		{
			if (m_book.getBookListener(i).setRowHeightAuto(this, startRow, startCol, endRow, endCol, allEntries))
			{
				break;
			}
		}
	}

	public void setColWidthAuto(RangeSelection se) throws CellException
	{
		// Unlike the row/column overload, every listener is called here, even after one has
		// handled the request.
		int size = m_book.getBookListenerCount();
		for (int i = 0; i < size; i++)
		{
			m_book.getBookListener(i).setColumnWidthAuto(this, se);
		}
	}

	public int getDefaultColWidth()
	{
		return m_colInfo.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return m_rowInfo.getDefaultSize();
	}

	/**
	 * Get the Drawing object which contains the Graphic Objects in the
	 * worksheet.
	 * 
	 * @see Sheet#getNextGRObject(int)
	 * @see Sheet#getFirstGRObject()
	 * @return The Drawing object containing the Graphic Objects in the
	 *         worksheet.
	 * @see GRObject
	 * 
	 */
	public Drawing getDrawing()
	{
		return getDrawingImpl().getAPI();
	}

	private com.mirafen.util.ObjectHolder drawingHolder;

	/**
	 * Access the DrawingImpl object.
	 */
	public final ControlContext getDrawingImpl()
	{
		return (ControlContext) drawingHolder.getObject();
	}

	public boolean hasDrawing()
	{
		return drawingHolder.hasObject();
	}

	/**
	 * Set the DrawingImpl object.
	 */
	public void setDrawing(ControlContext drawingImpl, SheetLoader.Source source)
	{
		drawingHolder.setObject(drawingImpl);
	}

	/**
	 * Delete the drawing information
	 */
	public final void deleteDrawing()
	{
		drawingHolder.deepClear();
	}

	/**
	 * Get the contents of a single cell as a string.
	 * 
	 * @param row
	 *            The row to obtain the cell entry from.
	 * 
	 * @param col
	 *            The column to obtain the cell entry from.
	 * 
	 * @return The cell contents.
	 * 
	 */
	public String getEntry(int row, int col)
	{
		// m_tmpBuffer is shared by the text getters, so the text is taken out before another call
		// refills it.
		getCellText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	/**
	 * Get the contents of a single cell as a string.
	 * 
	 * @param cellRef
	 *            The cell reference to obtain the cell entry from.
	 * 
	 * @return The cell contents.
	 *       
	 */
	public String getEntry(String cellRef) throws CellException
	{
		// resolveCellRef fills refRow, refCol and refSheet. The entry is read from the resolved
		// sheet, and only then are the reference fields cleared.
		resolveCellRef(cellRef);
		String entry = refSheet.getEntry(refRow, refCol);
		clearCellRef();
		return entry;
	}

	/**
	 * Get the first graphic object in the worksheet that is not deleted.
	 * 
	 * @return The first Graphic Object in the worksheet, or null if none exist.
	 * 
	 */
	public GRObject getFirstGRObject()
	{
		// Empty slots and deleted shapes are skipped. The result is null when no live object
		// exists.
		for (int i = 0; i < m_shapes.getSize(); i++)
		{
			ShapeImpl shape = getShape(i);
			if (shape == null)
				continue;
			if (shape.isDeleted())
				continue;

			return shape.m_cd.getGRObject();
		}
		return null;
	}

	public GRObject getNextGRObject(int seg)
	{
		// The search starts after seg and skips empty slots and deleted shapes. Passing the index
		// of the previous result walks the live objects in order.
		for (int i = seg + 1; i < m_shapes.getSize(); i++)
		{
			ShapeImpl shape = getShape(i);
			if (shape == null)
				continue;
			if (shape.isDeleted())
				continue;

			return shape.m_cd.getGRObject();
		}
		return null;
	}

	/**
	 * Get the formatted text that is displayed by the cell.
	 * 
	 * @param row
	 *            The row to obtain the cell entry from.
	 * 
	 * @param col
	 *            The column to obtain the cell entry from.
	 * 
	 * @return The cell contents, formatted.
	 * 
	 */
	public String getFormattedText(int row, int col) throws CellException
	{
		getFormattedText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	/**
	 * Get the formula in cell row, col.
	 * 
	 * @param row
	 *            The row to get the formula from.
	 * 
	 * @param col
	 *            The column to get the formula from.
	 * 
	 * @return The formula in cell row, col.
	 * 
	 */
	public String getFormula(int row, int col) throws CellException
	{
		return getFormula(row, col, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	/**
	 * Get the GRObject at the specified index.
	 * 
	 * @param index
	 *            The index value.
	 * 
	 * @return The object located at index. If none exists at the specified
	 *         index, null is returned.
	 * @see GRObject
	 * 
	 */
	public GRObject getGRObject(int index)
	{
		// Unlike the first/next walk, this lookup returns deleted shapes too. Only an index past
		// the end or an empty slot gives null.
		if (index < m_shapes.getSize())
		{
			ShapeImpl shape = getShape(index);
			if (shape != null)
				return shape.m_cd.getGRObject();
		}
		return null;
	}

	/**
	 * Get the GRObject with the specified name.
	 * 
	 * @param name
	 *            The name of the object.
	 * @return The object with that name, or null if none is found.
	 * 
	 */
	public GRObject getGRObject(String name)
	{
		for (int i = 0; i < m_shapes.getSize(); i++)
		{
			ShapeImpl shape = getShape(i);
			if (shape == null)
				continue;
			// Compares against every non-empty slot, deleted shapes included, and returns the
			// first match.
			if (name.equals(shape.getName(null).toString()))
				return shape.m_cd.getGRObject();
		}
		return null;
	}

	public short getHiddenState()
	{
		return defaultFlags2;
	}

	/**
	 * Get the last column of the active range.
	 * 
	 */
	public int getLastCol()
	{
		// Reads the active range, not the data range, through the shared m_tmpArea.
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	public int getLastColForRow(int row)
	{
		Row m = getRow(row);
		// -1 when the row has no Row object.
		return m != null ? m.getCell2() : -1;
	}

	/**
	 * Get the last row of the active range.
	 * 
	 */
	public int getLastRow()
	{
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	/**
	 * Get the last column with data in the worksheet.
	 * 
	 */
	public int getLastDataCol()
	{
		// Reads the data range, through the shared m_tmpArea.
		computeDataRange(m_tmpArea, true);
		return m_tmpArea.getCol2();
	}

	public int getLastDataColForRow(int row)
	{
		Row m = getRow(row);
		return m != null ? m.getLastDataCell() : -1;
	}

	/**
	 * Get the last row with data in the worksheet.
	 * 
	 */
	public int getLastDataRow()
	{
		computeDataRange(m_tmpArea, true);
		return m_tmpArea.getRow2();
	}

	/**
	 * Get the boolean value represented in the specified cell.
	 * 
	 * @param row
	 *            The row to get the boolean value from.
	 * 
	 * @param col
	 *            The column to get the boolean value from.
	 * 
	 * @return The boolean value.
	 * 
	 */
	public boolean getLogical(int row, int col) throws CellException
	{
		return getLogical(row, col, true);
	}

	/**
	 * Get the name of the worksheet.
	 * 
	 */
	public String getName()
	{
		return sheetName;
	}

	public String getCodeName()
	{
		return codeName;
	}

	/**
	 * Return a sheet name that is not used yet in the book.
	 * 
	 * @param checkAllBooks
	 *            True to start numbering at 1, false to start after this
	 *            sheet's number.
	 * 
	 * @param ignoreHiddenSheets
	 *            True to check against code names, false to check against
	 *            sheet names.
	 * 
	 */
	public String getNextAvailableSheetName(boolean checkAllBooks, boolean ignoreHiddenSheets)
	{
		String sheetName;
		// With sheetIndex 2 and checkAllBooks false, the first candidate is formatted with suffix
		// 3. Each name already in use moves the suffix up by one, and it wraps back to 1 after
		// 32768.
		int suffix = checkAllBooks ? 1 : sheetIndex + 1;

		String defaultName = "Sheet%1";

		for (;;)
		{
			sheetName = Resources.Strings.formatString(defaultName, Integer.toString(suffix));

			// ignoreHiddenSheets picks which lookup decides whether a name is taken: code names or
			// sheet names.
			if (ignoreHiddenSheets ? m_book.findSheetByCodeName(sheetName) != null : m_book.findSheet(sheetName) != null)
			{

				if (++suffix > 32768)
				{
					suffix = 1;
				}
			}
			else
			{
				break;
			}
		}
		return sheetName;
	}

	/**
	 * Get the floating point number represented in the specified cell.
	 * 
	 * @param row
	 *            The row to get the number from.
	 * 
	 * @param col
	 *            The column to get the number from.
	 * 
	 * @return The floating point number represented in the specified cell.
	 * 
	 */
	public double getNumber(int row, int col)
	{
		return getNumber(row, col, true);
	}

	public int getProtectionFlags()
	{
		return protectionFlags;
	}

	/**
	 * Get the height of a row.
	 * 
	 * @param row
	 *            The row to get the height of.
	 * 
	 */
	public int getRowHeight(int row)
	{
		return m_rowInfo.getSize(row);
	}

	/**
	 * Get the row outline group level of a row.
	 * 
	 */
	public int getRowOutlineLevel(int row)
	{
		return m_rowInfo.getOutlineLevel(row);
	}

	public short getRowOutlineType(int row)
	{
		return m_rowInfo.getOutlineType(row);
	}

	/**
	 * Associated text for row.
	 * 
	 */
	public String getRowText(int row)
	{
		return auxListA.getText(row);
	}

	public int getSheetNumber()
	{
		return sheetIndex;
	}

	public short getSheetType()
	{
		return m_eSheetType;
	}

	public boolean isCacheSheet()
	{
		return getSheetType() == 3;
	}

	public void setHiddenState(short hiddentState) throws CellException
	{
		if (m_book.isProtected())
		{
			throw new LockedCellException(LockedCellException.eBookIsProtected);
		}

		if (defaultFlags2 != hiddentState)
		{
			// 0 is the visible state, and only 1 and 2 are accepted as hidden states. Any other
			// value throws error 2 before the other sheets are inspected.
			if (hiddentState != 0)
			{
				if (!(hiddentState == 1 || hiddentState == 2))
				{
					throw new CellException((short) 2);
				}

				// At least one other sheet must stay visible.
				for (int i = m_book.getSheetCount();;)
				{
					if (i-- == 0)
					{
						throw new CellException((short) 56);
					}
					Sheet otherSheet = m_book.getSheetImpl(i);
					if (otherSheet != this)
					{
						if (otherSheet.getHiddenState() == 0)
						{
							break;
						}
					}
				}
			}
			// The new state is stored first, so the book's change handler and the repaint both see
			// it. A value equal to the current one returns without notifying anyone.
			defaultFlags2 = hiddentState;
			m_book.onSheetStateChanged();
			invalidateAll(false, false);
		}
	}

	/**
	 * Get the text of the cell.
	 * 
	 * @param row
	 *            The row to obtain the cell entry from.
	 * 
	 * @param col
	 *            The column to obtain the cell entry from.
	 * 
	 * @return A copy of the cell's text.
	 * 
	 */
	public String getText(int row, int col)
	{
		getText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	/**
	 * Get the text labeled at the top left corner of the sheet.
	 * 
	 * @return The top-left label text.
	 * 
	 */
	public String getTopLeftText()
	{
		return topLeftText;
	}

	/**
	 * Get the type of cell located at a specified row col.
	 * 
	 * @param row
	 *            The row to obtain the cell type from.
	 * 
	 * @param col
	 *            The column to obtain the cell type from.
	 * 
	 * @return The cell type, negated for extended cells.
	 * 
	 */
	public short getType(int row, int col)
	{
		Cell cell = getCell(row, col);
		short type = 0;

		if (cell != null)
		{
			if (cell.isFormula())
			{
				// The book is checked for recalculation before a formula cell's type is read, so
				// the type follows its current result.
				m_book.checkRecalc(true);
			}
			// Types: 1 number, 2 text, 3 logical, 4 error. A missing or unclassified cell gives 0.
			// Extended cells return the negated value, so an extended text cell gives -2 and an
			// extended empty one still gives 0.
			if (cell.isNumber())
				type = 1;
			else if (cell.isText())
				type = 2;
			else if (cell.isLogical())
				type = 3;
			else if (cell.isError())
				type = 4;

			if (cell.isExtendedCell())
				type = (short) -type;
		}
		return type;
	}

	/**
	 * Returns a copy of the view information for this sheet.
	 * 
	 * @see com.mirafen.spreadsheet.SheetViewInfo
	 */
	public SheetViewInfo getViewInfo()
	{
		SheetViewInfo viewInfo = new SheetViewInfo(this, m_book.viewContext);
		viewInfo.copy(getHeadlessSheetViewInfo());
		return viewInfo;
	}

	public boolean isAllowed(int flags)
	{
		int allowMask = flags;
		if (autoFilterDirty)
		{
			// When autoFilterDirty is set, a requested bit survives only if the protection flags
			// allow it or it is one of the three bits listed here. The call is true only if every
			// requested bit survives. With autoFilterDirty clear, every request is allowed.
			// Example: flags 0x4000000 is always allowed.
			allowMask &= (getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000);
		}
		return allowMask == flags;
	}

	public boolean isArrayFormula(int row, int col)
	{
		Cell cell = getCell(row, col);
		return cell == null ? false : cell.isArrayFormula();
	}

	private boolean isArrayFormulaInRange(int row1, int col1, int row2, int col2)
	{
		boolean contains = false;
		for (int row = row1; row <= row2; row++)
		{
			for (int col = col1; col <= col2; col++)
			{
				Cell cell = getCell(row, col);
				if (cell != null && cell.isArrayFormula())
				{
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Returns if this sheet is a chart sheet type or not.
	 */
	public boolean isChartSheet()
	{
		return m_eSheetType == 1;
	}

	public boolean isEnableProtection()
	{
		return isProtected();
	}

	public boolean isProtected()
	{
		return autoFilterDirty;
	}

	public boolean isPasswordProtected()
	{
		return autoFilterDirty && protectionPassword != 0;
	}

	public boolean isLotusEvaluation()
	{
		return m_bLotusEvaluation;
	}

	/**
	 * Remove a graphic object from the worksheet.
	 * 
	 * @exception CellException
	 *                Throws an exception if the GRObject is a Chart located on
	 *                a Chart Sheet.
	 * 
	 * @param object
	 *            The Graphic Object to delete.
	 * 
	 */
	public void removeGRObject(GRObject object) throws CellException
	{
		// On a chart sheet, an object of type 4 cannot be deleted. Every other object, and any
		// object on another kind of sheet, is passed to the drawing for removal.
		if (isChartSheet())
		{
			if (object.getType() == 4)
			{
				throwGeneral();
			}
		}
		ShapeImpl shape = object.getShapeImpl();
		getDrawingImpl().deleteShape(shape);
	}

}
