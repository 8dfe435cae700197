/*
 * Holds one worksheet: cells in m_rows (a CellArray per row, null for rows with no cells), row and
 * column info chains, the anchor index m_anchors (merged cells, shapes, pivot ranges, filters),
 * edit listeners in m_anchorsEx, conditional formats, validations and hyperlinks, with the public
 * cell API on top. Single-cell setters run checkLocked, may hand the value to entry handlers, and
 * otherwise store it through newCell, which creates or reuses the cell and notifies the book.
 * Clear, copy and move are split in two. A prepare step builds a _Clear, _CopyRange or _Move that
 * checks locks and sorts the affected anchors into hit lists. A finish step applies the change and
 * releases those lists, so every prepare must be followed by finish or cleanup. Scratch fields
 * such as m_tmpArea, m_tmpBuffer, m_tmpStringParser and the sort fields are shared across calls on
 * the same sheet.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LongPoint;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.UndoContext;
import java.util.HashMap;
import com.mirafen.paint.AreaIndex;
import com.mirafen.util.BaseException;
import com.mirafen.util.CopyableNode;
import java.lang.reflect.UndeclaredThrowableException;
import com.mirafen.paint.RichCharBuffer;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DateTimeUtil;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ValueFormat;
import com.mirafen.mvc.ClipboardData;
import com.mirafen.util.CellValue;
import com.mirafen.util.FormulaOptions;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ObjectHolder;
import com.mirafen.util.StringParser;
import com.mirafen.util.PooledObject;
import app.filter.SheetAutoFilter;
import sheet.hyperlink.Hyperlink;
import sheet.hyperlink.SingleCellLinks;
import io.ByteSink;
import com.mirafen.util.LocaleUtil;
import support.CharReader;
import support.Iterators;
import com.mirafen.paint.Font;
import com.mirafen.paint.IndexedColor;
import com.mirafen.paint.Palette;
import com.mirafen.paint.SpatialIndex;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.RegionIndex;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeFormatBase;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.LongSize;
import com.mirafen.util.ArraySupport;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.Persistable;
import com.mirafen.util.SharedObject;
import com.mirafen.util.ShapeData;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.Region;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.RowColInfo;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.PrintInfo;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.ss.HitTestableShape;
import com.mirafen.ss.ValidationRule;
import com.mirafen.util.ValidationException;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.NB;
import com.mirafen.ss.FormControlDrawing;
import com.mirafen.ss.Records;
import com.mirafen.ss.RowColInfoChain;
import com.mirafen.ss.CellTextArray;
import com.mirafen.ss.CellRangeIterator;
import com.mirafen.ss.PasswordCrypto;
import com.mirafen.ss.MergedCellShape;
import com.mirafen.ss.FormulaContext;
import com.mirafen.ss.SelectionRange;
import com.mirafen.ss.ValueFormatApplier;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.NeighborBorderFormat;
import com.mirafen.ss.EntryInfo;
import com.mirafen.ss.NameTable;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.EntryParseException;
import app.filter.DataFilter;
import app.filter.FilterApi;
import pivot.PivotRangeSource;
import pivot.PivotResources;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.Formula;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.AreaSet;
import com.mirafen.ss.SheetViewInfo;
import com.mirafen.ss.ConditionalFormat;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.Book;
import com.mirafen.ss.RelatedBooks;
import com.mirafen.ss.Axis;
import com.mirafen.ss.NameException;
import com.mirafen.ss.HeaderFooterShapes;
import com.mirafen.ss.DVRecord;
import com.mirafen.ss.ShapeAnchorImpl;
import com.mirafen.ss.BookManager;
import com.mirafen.util.EditException;
import com.mirafen.ss.AnchorCollection;
import com.mirafen.ss.AnchorUtil;
import com.mirafen.util.ShapeException;
import com.mirafen.drawing.ShapeApi;
public class Sheet extends com.mirafen.ss.Sheet implements RangeSource
{
	// Scratch area reused by the query methods of this sheet.
	public TArea m_tmpArea = new TArea();

	// Scratch buffer that receives cell text.
	public FormatOutput m_tmpBuffer = new FormatOutput();

	/**
	 * Parser reused by setFormula(int,int,String) and setArrayFormula(...,String); initFormats
	 * creates it, so it exists once either constructor has run.
	 */
	public com.mirafen.util.StringParser m_tmpStringParser;

	/**
	 * Scratch rectangle used by the drawing client's size getters and setters; each call
	 * overwrites it before reading it back.
	 */
	public com.mirafen.paint.LongRect m_tmpLRect = new com.mirafen.paint.LongRect();

	public LongPoint m_tmpLPoint = new LongPoint();

	/**
	 * Direction codes read by getNextEdge: eLeft and eRight step the column by -1 and +1, eUp and
	 * eDown step the row by -1 and +1.
	 */
	public static final short eLeft = 0;

	public static final short eRight = 1;

	public static final short eUp = 2;

	public static final short eDown = 3;

	private int nestingCount;

	private _Clear clearAction;

	private _CopyRange copyRangeAction;

	private _Move moveAction;

	SharedCellFormat[] handles;

	SharedCellFormat[] rowHandles;

	SharedCellFormat[] spareHandles;

	// Row of the cell reference used by getEntry(String).
	int refRow;

	// Column of the cell reference used by getEntry(String).
	int refCol;

	// Sheet of the cell reference used by getEntry(String).
	com.mirafen.ss.Sheet refSheet;

	int anchorUpdateCount;

	int changeCount;

	/**
	 * Owning book, final. The first constructor takes the book it is given; the copying
	 * constructor takes the destination copy of the source sheet's book from the context.
	 */
	public final Book m_book;

	int activeAnchorRow;

	int activeAnchorCol;

	TArea workArea;

	EntryInfo options;

	int defaultFlags = 7;

	boolean stateFlag;

	int[] rowDirtyFlags;

	int[] colDirtyFlags;

	int dirtyFlagCount;

	short[] shortOut = new short[1];

	/**
	 * Scratch areas filled by the int-argument copyRange overloads just before they delegate; a
	 * second call on the same sheet overwrites them.
	 */
	private TArea srcArea = new TArea();

	private TArea destArea = new TArea();

	// The source and destination of the last copy, after a single-cell destination is expanded.
	private TArea copySourceArea = new TArea();

	private TArea copyDestArea = new TArea();

	int defaultDpi = 96;

	int defaultDpiY = 96;

	/**
	 * Adapter through which the drawing layer reaches this sheet; fromDrawingClient and isSheet
	 * recognize a sheet by this class.
	 */
	private final DrawingClientImpl drawingClient = new DrawingClientImpl();

	/**
	 * Position of the sheet in its book. createSheetCache passes -1. updateRows, notifyChanged and
	 * setSheetName send no book notification while the value is negative. Array.CustomStrategy
	 * renumbers it to the slot when sheets are copied.
	 */
	int sheetIndex;

	public boolean m_bLotusEvaluation;

	boolean autoFilterDirty;

	/**
	 * Bit set of actions allowed while protection is on. RWSheetImpl maps each bit to a lock
	 * switch, and a set bit means the action is allowed. isAllowed masks requests with it only
	 * when protectionEnabled is true.
	 */
	int protectionFlags;

	boolean optionFlag;

	/**
	 * 16-bit key made by PasswordCrypto.encryptPassword; zero means no password, which
	 * isPasswordProtected and setEnableProtection(boolean) rely on.
	 */
	short protectionPassword;

	private int baseRowHeight = 255;

	/**
	 * Hidden state returned by getHiddenState: 0 is visible, and setHiddenState accepts only 1 or
	 * 2 as hidden values.
	 */
	short defaultFlags2;

	private HashMap lookupMap;

	/**
	 * Sheet kind: isChartSheet tests for 1 and isCacheSheet for 3; initChartSheet sets 1 and
	 * createSheetCache sets 3.
	 */
	public short m_eSheetType;

	String topLeftText;

	/**
	 * Per-row text (getRowText, setRowText); auxListB holds the per-column text. Both are copied
	 * by whole-row or whole-column copies and shifted by full-width or full-height moves.
	 */
	CellTextArray auxListA = new CellTextArray();

	CellTextArray auxListB = new CellTextArray();

	String sheetName;

	String codeName;

	/**
	 * Row sizes, hidden and outline state and row formats, kept as runs of RowColInfo entries.
	 * getLastRC gives the end of a run, which lets checkLocked and _Clear skip whole runs at once.
	 * m_colInfo is the same for columns.
	 */
	public RowColInfoChain m_rowInfo;

	public RowColInfoChain m_colInfo;

	/**
	 * Cell storage indexed by row. Each entry is a CellArray or null. getRow2 is the size minus
	 * one, so the sheet's stored rows end at the highest row ever grown, even if it is now empty.
	 */
	public CellArray.Array m_rows = new CellArray.Array();

	private final SheetCell.Factory cellFactory = new SheetCell.Factory();

	int stateCounter;

	private com.mirafen.util.Array pendingList;

	/**
	 * Conditional format regions, each with one list of formats and the areas it covers. Indexes
	 * from getConditionalFormat and getConditionalFormatInfo(int) refer to positions in this
	 * array.
	 */
	public final NB.Array m_conditionalFormatInfos = new NB.Array();

	private com.mirafen.util.Array spareList;

	private com.mirafen.util.Array extraList;

	PrintInfo printInfo;

	private com.mirafen.util.ObjectHolder auxHolder;

	private boolean markFlag;

	/**
	 * View infos of the sheet, indexed by book view id, with slot 0 the headless view. The
	 * constructors store this same object in viewInfoCollection, sheetViewInfos, sheetViews and
	 * checkLocked.
	 */
	private final SheetViewInfoCollection viewInfos;

	SharedCellFormat workHandle;

	SharedCellFormat lookupHandle;

	SharedCellFormat tempHandle;

	CellFormat scratchFormat;

	/**
	 * Shapes indexed by their ShapeWrapper m_nID. onDeleteShape nulls the slot, so every scan of
	 * this array skips null entries.
	 */
	public final com.mirafen.util.Array m_shapes;

	/**
	 * Spatial index of CellAnchor objects (merged cells, shape anchors, pivot ranges, auto filters
	 * and others) queried by area. m_anchorsEx holds the CellEditListener objects asked on entry,
	 * paste and lock checks.
	 */
	public final AnchorCollection m_anchors;

	public final AnchorCollection m_anchorsEx;

	boolean extraFlag;

	static Class cachedClass;

	/**
	 * Data validation records, each covering a set of areas; removeEmptyValidations drops records
	 * left with no area or no type.
	 */
	public final DVRecord.Array m_datavValidations = new DVRecord.Array();

	private byte[] rawData;

	private int auxValue;

	private String auxText;

	private NameTable sheetCache;

	/**
	 * Returns its argument unchanged; as getSheetAPI shows, the API object and the implementation
	 * are one instance.
	 */
	public static Sheet fromAPI(Sheet sheetAPI)
	{
		return sheetAPI != null ? sheetAPI : null;
	}

	// get the public API object for this class.
	public Sheet getSheetAPI()
	{
		return this;
	}

	public final DrawingClientImpl getDrawingClient()
	{
		return drawingClient;
	}

	/**
	 * Casts to DrawingClientImpl, so a client that does not belong to a sheet throws
	 * ClassCastException; isSheet tests this first.
	 */
	public static Sheet fromDrawingClient(DrawingClient w_)
	{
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
		// The type is checked before any anchor is built, so an invalid type throws CellException
		// 37 with nothing changed. A type accepted by the check but missing from the switch
		// reaches the default and throws UnexpectedCaseException instead.
		if (!GRObject.isValidObjectType(objectType))
			throw new CellException((short) 37);

		// One anchor carries the requested position and size and is handed to whichever creator
		// the switch picks.
		ClientAnchorImpl anchor = new ClientAnchorImpl();
		anchor.setBounds(fTop, fLeft, fHeight, fWidth);

		ShapeImpl shapeImpl;

		// Maps GRObject codes to drawing calls. Codes 0, 1, 2 and 5 become auto shapes of kind 2,
		// 0, 1 and 3. Codes 4, 6, 10 and 20 become form controls with the same code, and 7 an
		// old-style picture. For example type 1 calls addAutoShape((short) 0, anchor).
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

		// The result is the GRObject held by the new shape's m_cd wrapper, the same object later
		// lookups such as getGRObject return for that shape.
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

	private SheetCell cachedCell;

	/**
	 * Delegates to the book's auto filler with this sheet; the fill is described by the source
	 * block and the destination's far corner only.
	 */
	public void autoFill(int srcRow1, int srcCol1, int srcRow2, int srcCol2, int destRow2, int destCol2, int fillType) throws CellException
	{
		m_book.getAutoFiller().fillSeries(this, srcRow1, srcCol1, srcRow2, srcCol2, destRow2, destCol2, fillType);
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
		// Through clear and clearAndFinish this builds a _Clear with clearRows false, lockFlags 0,
		// clearFlags equal to range, keepRowColFormats true and anchor handling on, then applies
		// it at once. With lockFlags 0, checkLocked runs none of its checks. A range of 1 adds
		// only 0x4000, which still triggers none.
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
		// m_rows is grown once to row2. Each row then gets its CellArray and column slots up to
		// col2. data is read from index zero as data[row - row1][col - col1]. setNumber runs its
		// lock check per cell, so a failure stops the copy with earlier cells already written.
		growRows(row2);

		// ROW ITERATION
		for (int row = row1; row <= row2; row++)
		{
			CellArray m = initRow(row);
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
				// getNumber with recalcFirst true recalculates the book before reading a formula
				// cell; a missing cell yields 0.0. data must be at least (row2 - row1 + 1) by
				// (col2 - col1 + 1).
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
		try
		{
			destArea.set(destTop, destLeft, destBottom, destRight);
			srcArea.set(srcTop, srcLeft, srcBottom, srcRight);
			// Arguments follow _CopyRange's constructor order. srcArea becomes the destination on
			// this sheet, sheetDest the source sheet and destArea the source area, which is how
			// editPaste uses these overloads. Lock flags are 0 and a one-cell destination is not
			// expanded. RuntimeExceptions are wrapped in CellException.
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
		// Maps onto _CopyRange fields: lock flags 7, transpose to beginIteration (which expands a
		// one-cell destination to the source size), copyOp to checkCopy, copyFormat to checkDie,
		// false to checkLocked and copyFormulas to checkMove. As above, the first area is the
		// destination on this sheet.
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
		// When nothing is in use, calcActiveRange sets all four bounds to -1 and the RangeRef is
		// built from those values.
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
		// Null for a missing cell, a non-formula cell or a plain formula. For an array formula
		// cell the result is the formula's whole array area rather than the single cell.
		RangeRef ret = null;
		SheetCell cell = getCell(row, col);
		if (cell != null)
		{
			Formula formula = cell.getFormula();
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
		// A one-cell area lets the single-cell form share the resolution rules of the multi-area
		// form.
		return getConditionalFormats(new TArea[] { new TArea(row, col) });
	}

	public ConditionalFormat[] getConditionalFormats(TAreaConst[] area)
	{
		// index tracks the region shared by the areas: -1 none, -2 conflict. An area spanning
		// regions, or hitting a different region than the running index, stops with -2. An area
		// with no region sets index back to -1. Example: areas in region 3 then in none give -1;
		// in none then in region 3 give 3.
		int index = -1;
		for (int i = 0; i < area.length; i++)
		{
			TAreaConst ar = area[i];
			int ff = getConditionalFormat(ar.getRow1(), ar.getCol1(), ar.getRow2(), ar.getCol2());
			if (ff == -2 || (ff != -1 && index != -1 && ff != index))
			{
				index = -2;
				break;
			}
			index = ff;
		}
		// A single shared region yields its formats through cloneFormats with the book's null copy
		// info.
		if (index >= 0)
		{
			return getConditionalFormatInfo(index).cloneFormats(getBook().getNullCopyInfo());
		}
		if (index == -1)
		{
			return new ConditionalFormat[0];
		}
		// Mixed coverage yields one placeholder format of type 0 and operator 0, while no coverage
		// yields an empty array, so callers can tell the two cases apart.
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
		// Scans regions from last to first, skipping those whose bounds miss the range. In a hit
		// region the first area meeting the range must contain both corners, and a second hit
		// region also gives -2. Example: range (1,1)-(2,2) against an area (0,0)-(4,3) gives that
		// region's index; against an area (0,0)-(1,1) it gives -2.
		int ff = -1;
		for (int i = getConditionalFormatInfoCount(); --i >= 0;)
		{
			NB nb = getConditionalFormatInfo(i);
			if (!nb.intersects(row1, col1, row2, col2))
			{
				continue;
			}
			for (int count = nb.getAreaCount(); --count >= 0;)
			{
				TArea area = nb.getArea(count);
				if (area.intersects(row1, col1, row2, col2))
				{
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
		// Removal comes first, so the target areas are cut out of whatever regions covered them
		// before the new formats are attached. addConditionalFormats then reuses an existing
		// region whose format list equals the new one.
		removeConditionalFormats(area);
		addConditionalFormats(formats, area);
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

	public void removeConditionalFormat(NB regionInfo)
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
		// Rows in the range are marked dirty and the book notified before the regions change; each
		// intersecting region then removes the range from its own areas.
		updateRows(row1, row2, false, true);

		for (int count = getConditionalFormatInfoCount(); --count >= 0;)
		{
			NB regionInfo = getConditionalFormatInfo(count);

			if (regionInfo.intersects(row1, col1, row2, col2))
			{
				regionInfo.remove(row1, col1, row2, col2);
			}
		}
	}

	// Copies each region's formats with the given copy context and sets them
	// on the region's areas.
	public void addConditionalFormats(NB.Array infos, UndoContext context)
	{
		// The cast requires a CopyContext. Each region's formats are cloned with it and set on the
		// region's areas through setConditionalFormats, which first removes whatever covered those
		// areas.
		CopyContext copyContext = (CopyContext) context;
		for (java.util.Iterator iter = infos.iterator(); iter.hasNext();)
		{
			NB region = (NB) iter.next();
			setConditionalFormats(region.cloneFormats(copyContext), region.getAreaConsts());
		}
	}

	// Lets the book listeners auto-size the columns; stops at the first one
	// that handles it.
	public void setColWidthAuto(int startRow, int startCol, int endRow, int endCol, boolean allEntries) throws CellException
	{
		// Book listeners are asked in order, and the first returning true has done the sizing, so
		// the rest are skipped. With no listeners nothing changes.
		int size = m_book.getBookListenerCount();
		for (int i = 0; i < size; i++)
		{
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

	public void setColWidthAuto(LockResult se) throws CellException
	{
		// Unlike the range overloads, every listener is called and the results are not checked.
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
	 * Get the ShapeDrawing object which contains the Graphic Objects in the
	 * worksheet.
	 * 
	 * @see Sheet#getNextGRObject(int)
	 * @see Sheet#getFirstGRObject()
	 * @return The ShapeDrawing object containing the Graphic Objects in the
	 *         worksheet.
	 * @see GRObject
	 * 
	 */
	public ShapeApi getDrawing()
	{
		return getDrawingImpl().getAPI();
	}

	/**
	 * Both constructors set this to drawingPool. Its createObject builds a FormControlDrawing for
	 * the drawing client, marks it transient on a chart sheet and registers it with the book's
	 * drawing group.
	 */
	private com.mirafen.util.ObjectHolder drawingHolder;

	// The drawing, if it has been made, as the drawing client's checks read it.
	private final com.mirafen.util.ObjectRef drawingRef = new com.mirafen.util.ObjectRef() {
		public Object getObject() {
			return drawingHolder.getObject();
		}

		public boolean hasObject() {
			return drawingHolder.hasObject();
		}
	};

	/**
	 * Access the DrawingImpl object.
	 */
	public final FormControlDrawing getDrawingImpl()
	{
		// Reads through the holder's getObject. Code that only needs to know whether a drawing
		// exists, such as getPrintRegion and recalcRange, calls hasDrawing first.
		return (FormControlDrawing) drawingHolder.getObject();
	}

	public boolean hasDrawing()
	{
		return drawingHolder.hasObject();
	}

	/**
	 * Set the DrawingImpl object.
	 */
	public void setDrawing(FormControlDrawing drawingImpl, Records.DrawingOptions source)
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
		// Fills the shared m_tmpBuffer and copies it into a new String, so the result survives
		// later calls that reuse the buffer. wantBraces true wraps array formulas in braces.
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
		// setRefCell fills refRow, refCol and refSheet. The entry is read from the resolved
		// sheet, and only then are the reference fields cleared.
		setRefCell(cellRef);
		String entry = refSheet.getEntry(refRow, refCol);
		clearRefCell();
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
		// Scans m_shapes from slot 0, skipping empty slots and shapes flagged deleted.
		// getNextGRObject continues from the slot after the index it is given.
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
		// The group's basic locale info is fetched with the same argument that
		// setFormula(int,int,String) and setArrayFormula(...,String) use.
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
		// Slots past the end or emptied by a deletion give null. Unlike getFirstGRObject, a shape
		// flagged deleted is still returned.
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
		// Names are compared exactly with String.equals, and the first match in slot order wins,
		// with no test for deleted shapes. A null name argument throws NullPointerException.
		for (int i = 0; i < m_shapes.getSize(); i++)
		{
			ShapeImpl shape = getShape(i);
			if (shape == null)
				continue;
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
		// Based on the active range: cell-occupying anchors plus every stored cell, including
		// cells with no value. An empty sheet gives -1.
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	public int getLastColForRow(int row)
	{
		// getCell2 counts any stored cell; getLastDataColForRow uses lastValueIndex, which counts
		// cells with values. A missing row gives -1.
		CellArray m = getRow(row);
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
		computeUsedArea(m_tmpArea, true);
		return m_tmpArea.getCol2();
	}

	public int getLastDataColForRow(int row)
	{
		CellArray m = getRow(row);
		return m != null ? m.lastValueIndex() : -1;
	}

	/**
	 * Get the last row with data in the worksheet.
	 * 
	 */
	public int getLastDataRow()
	{
		computeUsedArea(m_tmpArea, true);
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
		// Each candidate fills the %1 placeholder with the number, which rises until a name is
		// free. Example: sheetIndex 2 with checkAllBooks false tries Sheet3 first, then Sheet4 if
		// that is taken. The number wraps from 32768 back to 1.
		String sheetName;
		int suffix = checkAllBooks ? 1 : sheetIndex + 1;

		String defaultName = "Sheet%1";

		for (;;)
		{
			sheetName = com.mirafen.util.TextFormatter.formatString(defaultName, Integer.toString(suffix));

			// ignoreHiddenSheets picks the lookup: code names through findSheetByCodeName,
			// otherwise sheet names through findSheet.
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
		// Book protection is checked before the comparison, so even setting the current value
		// again throws.
		if (m_book.isProtected())
		{
			throw new ShapeException(LockedCellException.eBookIsProtected);
		}

		if (defaultFlags2 != hiddentState)
		{
			if (hiddentState != 0)
			{
				// Only 1 and 2 are accepted as hidden states; anything else throws CellException
				// 2. Unhiding (0) skips all checks.
				if (!(hiddentState == 1 || hiddentState == 2))
				{
					throw new CellException((short) 2);
				}

				// At least one other sheet must stay visible.
				for (int i = m_book.getSheetCount();;)
				{
					// The loop exits by break at the first visible sheet other than this one.
					// Reaching index 0 without one throws CellException 56. Example: two sheets,
					// this one at 0 and the other hidden: i goes 2 to 1 (hidden), 1 to 0 (this
					// sheet), then 0 throws.
					if (i-- == 0)
					{
						throw new CellException((short) 56);
					}
					com.mirafen.ss.Sheet otherSheet = m_book.getSheetImpl(i);
					if (otherSheet != this)
					{
						if (otherSheet.getHiddenState() == 0)
						{
							break;
						}
					}
				}
			}
			// Once the state is stored, the book refreshes its view infos and the whole sheet is
			// invalidated without marking formula cells.
			defaultFlags2 = hiddentState;
			m_book.updateViewInfos();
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
		// Codes: 0 no cell or empty, 1 number, 2 text, 3 logical, 4 error. Extended cells negate
		// the code, so an extended number cell reports -1. A formula cell first triggers
		// checkRecalc so the code reflects its current result.
		SheetCell cell = getCell(row, col);
		short type = 0;

		if (cell != null)
		{
			if (cell.isFormula())
			{
				m_book.checkRecalc(true);
			}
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
		// Returns a new SheetViewInfo filled by copying the headless view;
		// setHeadlessSheetViewInfo copies changes back into the sheet.
		SheetViewInfo viewInfo = new SheetViewInfo(this, m_book.headlessViewInfo);
		viewInfo.copy(getHeadlessSheetViewInfo());
		return viewInfo;
	}

	public boolean isAllowed(int flags)
	{
		int allowMask = flags;
		if (protectionEnabled)
		{
			// When protection is enabled, a requested bit survives only if the protection flags
			// allow it or it is one of the three bits listed here. The call is true only if every
			// requested bit survives. With protection off, every request is allowed.
			// Example: flags 0x4000000 is always allowed.
			allowMask &= (getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000);
		}
		return allowMask == flags;
	}

	public boolean isArrayFormula(int row, int col)
	{
		SheetCell cell = getCell(row, col);
		return cell == null ? false : cell.isArrayFormula();
	}

	/**
	 * True when any cell in the range belongs to an array formula.
	 */
	private boolean isArrayFormulaInRange(int row1, int col1, int row2, int col2)
	{
		boolean contains = false;
		for (int row = row1; row <= row2; row++)
		{
			for (int col = col1; col <= col2; col++)
			{
				SheetCell cell = getCell(row, col);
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
		return protectionEnabled;
	}

	public boolean isPasswordProtected()
	{
		return protectionEnabled && protectionPassword != 0;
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
		// On a chart sheet an object of type 4 cannot be removed and throwGeneral raises. Any
		// other object goes to the drawing's deleteShape.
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
    /**
     * A stored cell carries its own format. For an empty position the format is derived from the
     * row and column formats, with nDefaultAlign used as the getTmpFormat cache slot.
     */
    public SharedCellFormat getTmpFormat (SheetCell pCell, int nRow, int nCol, int nDefaultAlign)
    {
        if (pCell == null)
        {
            return getTmpFormat(nRow,nCol,nDefaultAlign);
        } else
        {
            return pCell.m_format;
        }
    }


    private com.mirafen.util.DataTable dataTable;


    private com.mirafen.util.Array auxArray;


    public void setArrayFormula (int row1, int col1, int row2, int col2, String a1FormulaStr)
                                        throws com.mirafen.CellException
    {
        try
        {
            // Uses the sheet's shared parser, the same one setFormula(int,int,String) uses.
            // RuntimeExceptions are wrapped in CellException.
            m_tmpStringParser.init(a1FormulaStr);
            setArrayFormula(row1,col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
        } catch( RuntimeException e )
        {
            throw new com.mirafen.CellException(e);
        }
    }


    /**
     * Three cache slots for getTmpFormat(int,int,int). rowFormats[slot] holds the merged format,
     * and cacheCols[slot] and cachedFormatSources[slot] the column and row formats it was built
     * from. initFormats allocates them.
     */
    SharedCellFormat rowFormats[];

    SharedCellFormat cachedFormatSources[];

    SharedCellFormat cacheCols[];

    /**
     * Sort range read by compare; sort sets it and clears it in its finally block.
     */
    TArea formulaArea;

    /**
     * Copy of sortAbs for compare. When true, rows are ordered by column keys; when false, columns
     * by row keys.
     */
    boolean transposed;

    /**
     * One-based key offsets into the sort range, negative for descending order; sortKeyCount says
     * how many are used.
     */
    int sortKeys[];

    int sortKeyCount;


    private TArea oldPictureArea = new TArea();


    public void setColSummaryBeforeDetail (boolean v)
    {
        m_colInfo.setSummaryBeforeDetail(v);

        invalidateAll(false,true);
    }


    public void setColOutlineLevel (int startCol, int endCol, int level, boolean updateDefaults)
                            throws com.mirafen.CellException
    {
        // beginFixup and endFixup bracket the change. Anchors that float over cells and do not
        // size with columns are prepared before it and fixed up after it. Nested brackets act only
        // at the outermost level.
        beginFixup(false,true,0,startCol);

        m_colInfo.setOutlineLevel(startCol,endCol,level,updateDefaults);

        invalidateAll(false,true);

        endFixup(false,true,0,startCol);
    }


    public void setColOutlineCollapsed (int col, boolean closed)
                            throws com.mirafen.CellException
    {
        if( getColInfo(col).isCollapsed()!=closed )
            m_colInfo.setCollapsed(col,closed);
    }


    public void setColText (int nCol, String szText) throws com.mirafen.CellException
    {
        // A null text removes the entry and shrinks the list. The whole sheet is then invalidated,
        // unlike setRowText, which refreshes one row.
        auxListB.setText(nCol, szText);
        if( szText==null )
        {
            auxListB.shrink();
        }

        invalidateAll(false,false);
    }


    public void setEnableProtection (boolean nvProtect)
    {
        // A password-protected sheet cannot be toggled here. Because the method declares no
        // checked exceptions, the ShapeException is wrapped in UndeclaredThrowableException.
        // Turning protection on resets the flags to 17408 (0x4400, the two selection bits of
        // RWSheetImpl) and sets fullFlagK; either way the password is cleared.
        if( protectionEnabled && protectionPassword!=0 )
        {
            throw new UndeclaredThrowableException( new ShapeException(BaseException.eInvalidPassword) );
        }

        protectionEnabled = nvProtect;

        if ( protectionEnabled )
        {
            // set default protection
            protectionFlags = 17408;

            fullFlagK = true;
        }

        protectionPassword = 0;
        m_book.modified(true);
        m_book.invalidate(131072);
    }


    public void setEnableProtection (boolean nvProtect, String szPassword) throws com.mirafen.CellException
    {
        try
        {
            // Uses 17408 as the flags, the same default as setEnableProtection(boolean);
            // RuntimeExceptions become CellException.
            setProtection(nvProtect, szPassword, 17408);
        } catch( RuntimeException ex )
        {
            throw new com.mirafen.CellException(ex);
        }
    }


    public void setProtection (boolean nvProtect, String szPassword, int flags)
                                        throws ShapeException, FormulaParseException
    {
        // The password is converted from Unicode with the group's text converter and hashed to a
        // 16-bit key. A null or empty password gives key 0. If the sheet is protected with a
        // nonzero key, the new key must match it, for turning protection off as well.
        short usPwKey = 0;

        if(szPassword!=null && szPassword.length()>0)
        {
            com.mirafen.util.TextConverter converter = com.mirafen.util.LocaleUtil.getTextConverter( m_book.getGroup());

            com.mirafen.util.CharBuffer pwBuf = new com.mirafen.util.CharBuffer(szPassword);

            byte[] pBytes = new byte[szPassword.length()*2];

            int outLen = converter.fromUnicode(pBytes, pwBuf, 0, pwBuf.m_nLength);

            usPwKey = PasswordCrypto.encryptPassword(pBytes, outLen, false);
        }

        if ( protectionEnabled && protectionPassword!=0 && protectionPassword!=usPwKey )
        {
            throw new ShapeException(BaseException.eInvalidPassword);
        }

        protectionEnabled = nvProtect;

        if ( protectionEnabled )
        {
            // Bits 15 and up are rejected, and so is allowing selection of locked cells (0x400)
            // without allowing selection of unlocked ones (0x4000). Example: flags 0x400 throws,
            // while 0x4400 passes.
            if((flags & ~0x7fff)!=0 || (flags & 0x4400)==0x400)
                throw new FormulaParseException(FormulaParseException.eGeneric);

            protectionFlags = flags;

            fullFlagK = true;
        }

        // Turning protection off always stores key 0.
        protectionPassword = protectionEnabled?usPwKey:0;
        m_book.modified(true);
        m_book.invalidate(131072);
    }


    // Returns the password key in the low 16 bits and the enabled state in the sign bit
    public int suspendProtection ()
    {
        int ret = protectionPassword&0xffff;

        if( protectionEnabled )
            ret |= 0x80000000;

        // Protection stays off until resumeProtection receives the returned value. Example:
        // enabled with key 0x1234 returns 0x80001234, and resuming with it restores both.
        protectionEnabled = false;
        protectionPassword = 0;

        return ret;
    }


    public void resumeProtection (long v)
    {
        // Inverse of suspendProtection: the low 16 bits give the key and bit 31 the enabled state.
        // The long parameter receives a negative int sign-extended, and the mask still reads bit
        // 31.
        protectionPassword = (short)(v&0xffff);
        protectionEnabled = ( (v&0x80000000) != 0 );
    }


    public void setEntry (int row, int col, String szText) throws com.mirafen.CellException
    {
        // Goes through enter, so lock flags 8, edit listeners and validation rules apply;
        // m_tmpBuffer is reused as the input buffer.
        enter(null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_tmpBuffer.init(szText) );
    }


    public void setEntry (String szCellAddress, String szText) throws com.mirafen.CellException
    {
        // setRefCell resolves the address, possibly to another sheet, into refSheet, refRow and
        // refCol. The text is stored on that sheet before refSheet is cleared.
        setRefCell(szCellAddress);
        refSheet.setEntry(refRow,refCol,szText);
        clearRefCell();
    }


    public void setFormula (int row, int col, String a1formulaStr) throws com.mirafen.CellException
    {
        // Parsed as a non-array formula with no parse id kept, using the group's basic locale
        // info.
        m_tmpStringParser.init(a1formulaStr);
        setFormula(row,col,false,m_tmpStringParser,false,m_book.getGroup().getBasicLocaleInfo(536870912));
    }


    public void setLogical (int row, int col, boolean v) throws com.mirafen.CellException
    {
        // Lock flags 8 run only the change check of edit listeners covering the cell. Locked cells
        // themselves are not tested here.
        checkLocked(row,col,row,col,(short)8);

        if ( prepareAnchors() )
        {
            // initEntry clears and returns the sheet's single shared m_entry holder.
            FormatHolder pBirthday=initEntry();
            pBirthday.m_value.setValue(v);

            // When the target is in the array area and handleAnchorEntry accepts the value, no cell is
            // created. Otherwise the value is stored as an ordinary cell.
            if ( handleAnchorEntry(row,col,pBirthday,true) )
                return ;
        }

        // newCell with bReplaceSpecial false, bBorrowFormat true and bUpdateRows true. A new cell
        // takes the merged row and column format, and its rows are marked dirty.
        SheetCell pCell = newCell(row,col,false, true, true);

        pCell.setValue(v);
    }


    public void setLotusEvaluation (boolean v)
    {
        // The sheet is marked modified and resetCalculation() is called only when the setting actually
        // changes.
        if( m_bLotusEvaluation!=v )
        {
            m_bLotusEvaluation = v;
            m_book.modified(true);
            resetCalculation();
        }
    }


    /**
     * No lock check or entry handler runs here. With precision-as-displayed on in the book, the
     * stored number is then adjusted through the cell's value format.
     */
    public void setNumberDirect (int row, int col, double dValue)
    {
        SheetCell pBirthday = newCell(row,col,false, true, true);

        pBirthday.setValue(dValue);

        if ( m_book.isPrecisionAsDisplayed() )
        {
            pBirthday.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), pBirthday);
        }
    }


    public void setNumber (int row, int col, double dValue)
                throws BaseException, EditException, com.mirafen.CellException
    {
        // Same flow as setLogical, but the unhandled path goes through setNumberDirect, so
        // precision-as-displayed applies.
        checkLocked(row,col,row,col,(short)8);

        if ( prepareAnchors() )
        {
            FormatHolder pBirthday=initEntry();

            pBirthday.m_value.setValue(dValue);

            if ( handleAnchorEntry(row,col,pBirthday,true) )
                return ;
        }

        setNumberDirect(row,col,dValue);
    }


    public void setRowSummaryBeforeDetail (boolean v)
    {
        m_rowInfo.setSummaryBeforeDetail(v);
        invalidateAll(false,true);
    }


    public void setRowOutlineLevel (int row1, int row2, int nLevel, boolean updateDefaults)
                throws com.mirafen.CellException
    {
            // The book lock is held around the fixup bracket and released in finally;
            // setColOutlineLevel does the same work without taking the lock.
            m_book.getLock();
            try {
            beginFixup(true,false,row1,0);

            m_rowInfo.setOutlineLevel(row1,row2,nLevel,updateDefaults);

            invalidateAll(false,true);

            endFixup(true,false,row1,0);
            } finally {
            m_book.releaseLock();
            }
    }


    public void setRowOutlineCollapsed (int ndx, boolean val) throws com.mirafen.CellException
    {
        if( getRowInfo(ndx).isCollapsed()!=val )
            m_rowInfo.setCollapsed(ndx,val);
    }


    public void setRowText (int nRow, String szText) throws com.mirafen.CellException
    {
        auxListA.setText(nRow, szText);
        if( szText==null )
        {
            auxListA.shrink();
        }

        // Only this row is marked dirty, unlike setColText, which invalidates the whole sheet.
        updateRow(nRow,true,false);
    }


    static public void checkInvalidSheetName (String szNewSheetName)
        throws NameException
    {
        // A null name passes. Otherwise the name must be 1 to 31 characters long, contain none of
        // : \ / ? * [ ], and neither start nor end with an apostrophe. Example: "Q1/Q2" throws,
        // "Q1 Q2" passes.
        if( szNewSheetName!=null )
            if ( szNewSheetName.length()<1 || szNewSheetName.length()>31 ||
                    szNewSheetName.indexOf(':')>=0 ||
                    szNewSheetName.indexOf('\\')>=0 ||
                    szNewSheetName.indexOf('/')>=0 ||
                    szNewSheetName.indexOf('?')>=0 ||
                    szNewSheetName.indexOf('*')>=0 ||
                    szNewSheetName.indexOf('[')>=0 ||
                    szNewSheetName.indexOf(']')>=0 ||
                    szNewSheetName.startsWith("'") ||
                    szNewSheetName.endsWith("'") )
            {
                throw new NameException(NameException.eInvalidSheetName);
            }
    }


    private void checkUniqueSheetName(String szNewSheetName)
        throws CellExceptionTypes
    {
        // Each other sheet with a name is compared through isName. This sheet is skipped, so
        // renaming a sheet to its current name passes.
        for(int i=m_book.getSheetCount(); --i>=0;)
        {
            com.mirafen.ss.Sheet pSheet = m_book.getSheetImpl(i);

            if( pSheet!=this )
            {
                if( pSheet.getName()!=null )
                {
                    if( pSheet.isName(szNewSheetName) )
                        throw new CellExceptionTypes(CellExceptionTypes.eDuplicateSheetName);
                }
            }
        }
    }


    private void validateSheetName(String szNewSheetName)
        throws NameException,CellExceptionTypes
    {
        checkInvalidSheetName(szNewSheetName);

        checkUniqueSheetName(szNewSheetName);
    }


    public void setName (String szNewSheetName)
        throws com.mirafen.CellException
    {
        // Validation runs first, so an invalid or duplicate name leaves the sheet unchanged.
        // setSheetName then marks the book modified, notifies it and runs handleRename for named
        // formulas.
        validateSheetName(szNewSheetName);

        setSheetName(szNewSheetName,true,true);
    }


    public void setCodeName (String codeName) throws com.mirafen.CellException
    {
        // The book checks the code name against this sheet before it is stored; setCodeNameDirect
        // stores without the check.
        m_book.checkCodeName(codeName,this);
        this.codeName = codeName;
    }


    public void setCodeNameDirect(String codeName) throws com.mirafen.CellException
    {
        this.codeName = codeName;
    }

    public void setSheetType (short s) { m_eSheetType = s; }


    public void setText (int row, int col, String szText) throws BaseException, EditException, com.mirafen.CellException
    {
        // Lock flags 8 run only the listener change check. Text over 32767 characters throws
        // CellException 25 before anything changes; a null text passes the length test.
        checkLocked(row,col,row,col,(short)8);

        if( szText!=null )
            if (szText.length()>32767)
            {
                throw new com.mirafen.CellException( (short)25 );
            }

        if ( prepareAnchors() )
        {
            FormatHolder pBirthday=initEntry();

            pBirthday.m_value.setText(szText);

            if ( handleAnchorEntry(row,col,pBirthday,true) )
                return ;
        }

        SheetCell pCell = newCell(row,col,false, true, true);
        pCell.setText(szText);
    }


    public void setTopLeftText (String value)
    {
        topLeftText = value;
        invalidateAll(false,false);
    }


    public void setHeadlessSheetViewInfo (SheetViewInfo pView)
    {
        // Copies into the existing headless view instead of replacing it, so existing references
        // to that view keep seeing the new settings.
        SheetViewInfo pMyView = getHeadlessSheetViewInfo();

        pMyView.copy(pView);

        m_book.modified(false);
    }


    public boolean isCellLocked (int nRow, int nCol)
    {
        // Lookup order: a stored cell's own format; otherwise the row format when it has
        // isUseLockedAndHidden set, else the column format. checkLocked applies the same order.
        SheetCell pCell = getCell(nRow,nCol);

        SharedCellFormat pFormat;

        if( pCell==null )
        {
            // check row properties
            pFormat = getRowInfo(nRow).getFormat();

            if( !pFormat.isUseLockedAndHidden() )
            {
                // check col properties
                pFormat = getColInfo(nCol).getFormat();
            }
        } else
        {
            pFormat = pCell.getFormat();
        }

        return pFormat.isLocked();
    }


    // flags: 0x01 locked cells, 0x02 partial array formulas, 0x04 anchors,
    //        0x08/0x10/0x20 edit listener checks, 0x4000 deletion
    public void checkLocked (int row1, int col1, int row2, int col2, short flags)
            throws ShapeException, EditException
    {
        // Locked cells are checked only with flag 1 and when permission 268435456 is not allowed.
        // Array checks need flag 2 and a book that allows recalc. If locked cells are checked and
        // permission 536870912 is not allowed, the call fails at once without looking at any cell.
        boolean bCheckLockedCells = ( (flags & 1)!=0 ) && !isAllowed(268435456);

        boolean bCheckArray = ( (flags & 2)!=0 ) && m_book.isRecalcAllowed();

        boolean bDeletions = ((flags & 0x4000)!=0 );

        if (bCheckLockedCells | bCheckArray)
        {
            if(bCheckLockedCells && !isAllowed(536870912))
                throw new ShapeException( LockedCellException.eLockedCells );

            // Column formats are the same for every row, so each column needs its column-layer
            // check once. After a row checks columns from cell to residualEndCol, residualEndCol
            // drops to cell - 1, and later rows check only columns not yet covered.
            int residualEndCol = col2;

            int r = row1;
            int lastRow = row2;

            // Rows past the last stored row have no cells; the loop after this one handles them.
            if( lastRow>getRow2() ) lastRow = getRow2();

            for( ; r <= lastRow; ++r)
            {
                int cell = col1;
                int endCol = col2;

                CellArray rec = m_rows.get(r);

                if( rec!=null )
                {
                    // Only stored columns are scanned cell by cell; columns past the row's last
                    // cell are checked below through row or column formats.
                    if( endCol>rec.getCell2() ) endCol = rec.getCell2();

                    for(; cell<=endCol; ++cell)
                    {
                        SheetCell pCell = rec.m_cells[cell];

                        if(bCheckLockedCells)
                        {
                            SharedCellFormat pFormat;

                            if( pCell==null )
                            {
                                // check row properties
                                pFormat = getRowInfo(r).getFormat();
                                if( !pFormat.isUseLockedAndHidden() )
                                    // check col properties
                                    pFormat = getColInfo(cell).getFormat();
                            } else
                                pFormat = pCell.getFormat();

                            if( pFormat.isLocked() )
                                throw new ShapeException(LockedCellException.eLockedCells);
                        }

                        if(pCell!=null)
                        {
                            if(bCheckArray && pCell.isArrayFormula())
                            {
                                Formula pFormula = pCell.getFormula();

                                // An array formula reaching outside the range would be changed
                                // only in part, so it is rejected.
                                if(pFormula.getArrayRow1() < row1
                                || pFormula.getArrayRow2() > row2
                                || pFormula.getArrayCol1() < col1
                                || pFormula.getArrayCol2() > col2 )

                                    throw new EditException(EditException.ePartialArrayFormula);
                            }
                        }
                    }
                }

                // cell is now the first column past the row's stored cells. A row format with its
                // own locked setting decides alone for those columns; otherwise the column layer
                // is checked.
                if(bCheckLockedCells && cell<=col2 )
                {
                    SharedCellFormat pRowFormat = getRowInfo(r).getFormat();

                    if( pRowFormat.isUseLockedAndHidden() )
                    {   // row layer wins over col layer

                        if( pRowFormat.isLocked() )
                            throw new ShapeException(LockedCellException.eLockedCells);
                    } else if( cell<=residualEndCol )
                    {   // check col layer

                        int nLockedColEndOfBlock = residualEndCol;

                        residualEndCol = cell-1;

                        do
                        {
                            RowColInfo pInfo = getColInfo(cell);

                            if( pInfo.getFormat().isLocked() )
                            {
                                throw new ShapeException(LockedCellException.eLockedCells);
                            }

                            // Jumps past the end of the column-info run, since every column in a
                            // run shares one format.
                            cell = pInfo.getLastRC()+1;
                        } while( cell<=nLockedColEndOfBlock );
                    }
                }
            }

            if(bCheckLockedCells)
            {
                // rows past the last populated row
                RowColInfo pInfo;

                // Rows r to row2 have no stored row and are checked run by run through row infos.
                // A row format with its own locked setting decides; otherwise the pending columns
                // are checked through column infos.
                for(;r<=row2; r=pInfo.getLastRC()+1)
                {
                    pInfo = getRowInfo(r);

                    if( pInfo.getFormat().isUseLockedAndHidden() )
                    { // row layer wins over col layer

                        if( pInfo.getFormat().isLocked() )
                            throw new ShapeException(LockedCellException.eLockedCells);
                    } else if( col1<=residualEndCol )
                    { // check col layer

                        RowColInfo pInfoEx;

                        for(int c=col1; c<=residualEndCol; c=pInfoEx.getLastRC()+1)
                        {
                            pInfoEx = getColInfo(c);

                            if( pInfoEx.getFormat().isLocked() )
                                throw new ShapeException(LockedCellException.eLockedCells);
                        }

                        residualEndCol = col1;
                    }
                }
            }
        }

        // Flag 4: anchors in the range that reach outside it get checkPartialChange, which may
        // throw EditException. Anchors fully inside pass.
        if((flags&4)!=0)
        {
            CellAnchor.Params p = CellAnchor.Params.getCheckLockedParams(this,row1,col1,row2,col2);

            AreaIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);

            while( it.next() )
            {
                CellAnchor pAnchor = (CellAnchor)it.get();

                if( !pAnchor.isContainedBy(row1, col1, row2, col2) )
                    pAnchor.checkPartialChange(p);
            }

            it.release();
        }

        // Flags 8, 0x10 and 0x20 ask the edit listeners covering the range. bDeletions (flag
        // 0x4000) reaches only the change check.
        if( (flags & 0x38)!=0 )
        {
            boolean bCheckChange = ( (flags & 8)!=0 );
            boolean bCheckNewFormula = ( (flags & 0x10)!=0 );
            boolean bAmalgam = ( (flags & 0x20)!=0 );

            AreaIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);

            while( it.next() )
            {
                CellEditListener pListener = (CellEditListener)it.get();

                if(bCheckChange)
                    pListener.checkLocked(row1, col1, row2, col2,bDeletions);

                if(bCheckNewFormula)
                    pListener.checkNewArrayFormula(row1, col1, row2, col2);

                if(bAmalgam)
                    pListener.checkMultiSheetCellEdit(row1, col1, row2, col2);
            }

            it.release();
        }
    }


    public void checkAllowed (int permission) throws ShapeException
    {
        if ( !isAllowed(permission) )
            throw new ShapeException(LockedCellException.eSheetIsProtected);
    }


    private _Clear clearOp;


    public void prepareForClear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags)
                 throws ShapeException, EditException
    {
        // Builds the _Clear, which scans anchors and checks locks, without applying it.
        // finishClear or cleanupClear must follow, since clearOp keeps the anchor hit marks until
        // release2 runs.
        initClear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags, true, false, false);
    }


    private void initClear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags, boolean activeSheetUpdate,
                           boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
        throws ShapeException, EditException
    {
        // Parameters map to _Clear in order: bStyleDark to clearRows, nFlags to lockFlags,
        // clearFlag to clearFlags, clearFlags to keepRowColFormats, activeSheetUpdate to
        // handleAnchors, bPermitUndoDeletionsOutsideArray to keepAutoFilter and bTranslateFormulas
        // to moveAnchors.
        clearOp = new _Clear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,activeSheetUpdate,
                             bPermitUndoDeletionsOutsideArray,bTranslateFormulas);
    }


    public void cleanupClear()
    {
        if (clearOp!=null)
        {
            clearOp.release2();

            clearOp = null;
        }
    }


    public void clearAndFinish(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags, boolean activeSheetUpdate,
                           boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
        throws ShapeException, EditException
    {
        initClear(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,activeSheetUpdate,
                   bPermitUndoDeletionsOutsideArray,bTranslateFormulas);

        finishClear();
    }


    public void finishClear()
    {
        // Needs clearOp from a prior initClear or prepareForClear. clearCells applies the change,
        // then cleanupClear clears the hit marks and drops clearOp.
        clearOp.clearCells();

        cleanupClear();
    }


    public void clear(int row1, int col1, int row2, int col2, boolean bStyleDark,
                           short nFlags, short clearFlag, boolean clearFlags)
                 throws ShapeException, EditException, com.mirafen.CellException
    {
        clearAndFinish(row1,col1,row2,col2,bStyleDark,nFlags,clearFlag,clearFlags,true,false,false);
    }


    public boolean hasIntersectingMergedCells(int nStartRow, int nStartCol, int nEndRow, int nEndCol)
    {
        // Walks merged-cell anchors hitting the range. One that meets the range without lying
        // fully inside it straddles the border and gives true; fully contained merges do not
        // count.
        CellAnchor anchors = m_anchors.getAnchorsLinkedList(CellAnchor.eMergedCell,nStartRow,nStartCol,nEndRow,nEndCol);

        for( ; anchors!=null; anchors = anchors.getNextHit() )
        {
            if( !anchors.isContainedBy(nStartRow, nStartCol, nEndRow, nEndCol) )
            {
                if( anchors.intersects(nStartRow, nStartCol, nEndRow, nEndCol) )
                {
                    return true;
                }
            }
        }

        return false;
    }


    private _CopyRange copyOp;


    public void cleanupCopyRange()
    {
        if( copyOp!=null )
        {
            copyOp.releaseHits();
            copyOp = null;
        }
    }


    /**
     * The first area and sheet become _CopyRange's destination and source sheet, and the second
     * area its source area. finishCopyRange or cleanupCopyRange must follow to release the hit
     * lists.
     */
    public void prepareForCopyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn, short crCopyFlag,
                      boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
    throws ShapeException,EditException,SheetErrorTypes
    {
        copyOp = new _CopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,bQuickColumn,
                                 crCopyFlag, bSrcArray, bPermitUndoDeletionsOutsideArray,
                                 bTranslateFormulas);
    }


    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                                short crCopyFlag, boolean bSrcArray)

                 throws com.mirafen.CellException
    {
      // bPermitUndoDeletionsOutsideArray false leaves _CopyRange's checkLocked false, so the
      // anchors of both areas are collected and processed.
      copyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                 bQuickColumn,crCopyFlag,bSrcArray,false);
    }


    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                      short crCopyFlag, boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray)
                 throws ShapeException,EditException,com.mirafen.CellException, SheetErrorTypes
    {
        prepareForCopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                            bQuickColumn,crCopyFlag,bSrcArray, bPermitUndoDeletionsOutsideArray, false);

        finishCopyRange();
    }


    public void copyRange(TAreaConst srcArea,Sheet srcSheet,
                      TAreaConst dstArea,Sheet dstSheet,
                      short dstPasteAttributes, boolean bQuickColumn,
                      short crCopyFlag, boolean bSrcArray, boolean bPermitUndoDeletionsOutsideArray, boolean bTranslateFormulas)
                 throws com.mirafen.CellException
    {
        prepareForCopyRange(srcArea,srcSheet,dstArea,dstSheet,dstPasteAttributes,
                            bQuickColumn,crCopyFlag,bSrcArray, bPermitUndoDeletionsOutsideArray, bTranslateFormulas);

        finishCopyRange();
    }


    public void finishCopyRange()
                 throws ShapeException,EditException,com.mirafen.CellException, SheetErrorTypes
    {
        // Requires copyOp from prepareForCopyRange. If the copy throws, copyOp stays set until
        // cleanupCopyRange runs.
        copyOp.copyRange();

        cleanupCopyRange();
    }


    public RowColInfo getColInfo (int nCol)
    {
        return m_colInfo.getInfo(nCol);
    }


    public RowColInfo getRowInfo (int nRow)
    {
        return m_rowInfo.getInfo(nRow);
    }


    int activeRow;


    int activeCol;


    Sheet entrySheet;


    /**
     * Clears through the base class only; with bInitAll false, row and column info, names, texts
     * and print settings stay.
     */
    public void clear ()
    {
        clearSheet(false);
    }


    protected CopyableNode newInstanceEx (UndoContext xb)
    {
        return new Sheet(this,xb);
    }


    // Compares two rows (or columns when not transposed) by the sort keys;
    // a negative key sorts descending, empty cells sort last.
    public int compare (int index1, int index2)
    {
        int result = 0;

        // With several keys, three passes run, each comparing all keys with multiPassCompare for
        // that pass; a single key uses one plain compare. A tie after all passes falls back to
        // index order, which keeps mergeSort stable.
        int passCount = sortKeyCount<=1 ? 1 : 3;

        for(int pass=0; pass<passCount; ++pass)
        {
            for(int k=0; k<sortKeyCount; ++k)
            {
                int key = sortKeys[k];

                if( key<0 )
                    key = -key;

                SheetCell pCell1;
                SheetCell pCell2;

                if( transposed )
                {
                    int col = formulaArea.getCol1()+key-1;

                    pCell1 = getCell(index1,col);
                    pCell2 = getCell(index2,col);
                } else
                {
                    int row = formulaArea.getRow1()+key-1;

                    pCell1 = getCell(row,index1);
                    pCell2 = getCell(row,index2);
                }

                // A non-empty cell sorts before an empty one whatever the key direction, because
                // these returns skip the sign flip below. Example: key -1, cell 1 holding 5 and
                // cell 2 empty gives -1.
                if( pCell1!=null && !pCell1.isEmpty() )
                {
                    if( pCell2==null || pCell2.isEmpty() )
                        return -1;

                    result = passCount<=1 ? pCell1.compare(m_book.getGroup(), pCell2, true, true)
                                          : pCell1.multiPassCompare(pass, m_book.getGroup(), pCell2, true, true);
                } else
                {
                    if( pCell2!=null && !pCell2.isEmpty() )
                        return 1;

                    result = 0;
                }

                if( result!=0 )
                {
                    // A negative key reverses the result. Example: key -2 with values 3 and 7
                    // gives a positive result, so the position holding 7 comes first.
                    if( sortKeys[k]<0 )
                        result = -result;

                    return result;
                }
            }
        }

        return index1-index2;
    }


    public void propagateViewInfo (SheetViewInfo info)
    {
        propagateViewInfo(info, new CopyInfo());
    }


    void propagateViewInfo (SheetViewInfo info, CopyInfo context)
    {
        // When the view comes from another sheet, the context records both sheets. Each other view
        // of this sheet is then copied inside its own context iteration; the source view itself is
        // skipped.
        com.mirafen.ss.Sheet sourceSheet = info.getSheet();

        if( sourceSheet!=this )
            context.setSheets(this, sourceSheet);

        // copy the settings into every other view of this sheet
        for(int i=viewInfoCollection.getInfoCount(); --i>=0;)
        {
            SheetViewInfo view = viewInfoCollection.getInfo(i);

            if( view==info )
                continue;

            context.beginIteration();
            view.copy(info, context);
            context.endIteration();
        }
    }


    /**
     * Whether sheet protection is on; isAllowed filters requests through protectionFlags only
     * while this is set.
     */
    boolean protectionEnabled;

    /**
     * Set to true whenever setEnableProtection or setProtection turns protection on.
     */
    boolean fullFlagK;


    private boolean sheetFlag;


    private final SheetViewInfoCollection viewInfoCollection;

	// Convenient methods

	/**
	 * Enters the given text into a cell and checks it against the cell's
	 * validation rule.
	 * 
	 * @return the change flags
	 */
	public int enter(FormulaContext grid, LocaleInfo tools, int row, int col,
			CharBuffer value) throws CellException {

		// Returns change flags. 0x40 marks a stored entry (addAutoShape starts from 64, the value
		// path ORs 0x40 in), 0x20 a format change and 0x10 an applied hyperlink format, plus what
		// set123Prefix returns. A result of 0 means an edit listener took the entry.
		final boolean protect = true;
		final boolean protectFill = true;
		checkLocked(row, col, row, col, (short) 8);

		int flagsEx = 0;
		final Book book = m_book;
		// A cell with value format type 8 is parsed with 0x10000000, which parseEntry reads as
		// fForceText.
		boolean dateTel = getValueFormatType(row, col) == 8;
		// With these flags parseEntry parses text starting with '=' as a formula and anything else
		// as a value. When dateTel adds 0x10000000, fForceText is set and filter mode is off, so
		// even text starting with '=' is stored as text. The holder is reused through
		// borrowedFinal.
		FormatHolder ph = parseEntry(value, row, col, 0xC0003000
				| (dateTel ? 0x10000000 : 0), borrowedFinal, tools);
		borrowedFinal = ph;

		// abs asks the edit listeners covering the cell. One that handles the entry ends the call
		// with 0, and nothing is stored here.
		if (abs(row, col, ph, false))
			return 0;

		if (flagsEx == 0) {
			// The validation rule comes from the cell's own format, or for an empty position from
			// the merged row and column format in cache slot 0.
			ValidationRule format = getTmpFormat(getCell(row, col), row, col, 0).getValidationRule();

			if (ph.isFormula()) {
				// A formula cannot go into a cell whose rule has a validation formula. The rule's
				// error message decides which ValidationException is thrown.
				if (format.m_formula != null) {

					if (format.errorMessage != null
							&& format.errorMessage.length() != 0)
						throw new ValidationException(
								ValidationException.eBadValidationRule);
					throw new ValidationException(
							ValidationException.eNoFormulaWithRule);
				}
				// addAutoShape stores the formula and returns its flags; the stored cell's text
				// runs are then cleared.
				flagsEx |= addAutoShape(row, col, ph.getFormula(), ph
						.getValueFormatIndex());
				m_rows.get(row).m_cells[col]
						.setTextRuns(null);
			} else {
				boolean valid_b = true;
				SheetCell xz;
				// Each pass stores the parsed value in a cell and evaluates the validation
				// formula. On failure the old cell is put back and the book's callback picks the
				// outcome. 0 and 1 throw ValidationException (1 first shows the message on an
				// SSView). 2 stores once more without validating, 3 stores and validates again,
				// and other values end the loop.
				retry: for (;;) {
					int flags = flagsEx | 0x40;
					xz = newCell(row, col, protect, protectFill, protect);
					// newCell sets m_replacedCell only when bReplaceSpecial pushed out a cell with
					// a validation formula; it is taken here so a failed validation can restore
					// it.
					SheetCell xzOld = m_replacedCell;
					m_replacedCell = null;

					ValueFormat pFormatOld = xz.m_format.m_valueFormat;
					ph.moveValue(xz);
					// Text containing a line feed gets a clone of the format with wrapping on,
					// registered through book.newFormat. Otherwise a value format found by the
					// parser replaces the cell's one only when the types differ and the old type
					// is not 1.
					if (ph.isWordWrap()) {
						SharedCellFormat wj = (SharedCellFormat) xz.m_format
								.clone(m_book.getNullCopyInfo());
						wj.m_bWrap = true;
						xz.m_format = book.newFormat(wj);
						flags |= 0x20;
					} else {
						short formatIndex = ph.getValueFormatIndex();
						if (formatIndex >= 0) {
							ValueFormat fmt = book
									.getValueFormat(formatIndex);
							if (fmt != pFormatOld) {
								if (fmt.getType() != pFormatOld.getType()
										&& pFormatOld.getType() != 1) {
									setValFormat(
											new TArea(row, col, row, col),
											fmt);
									flags |= 0x20;
								}
							}
						}
					}

					flagsEx = flags | xz.set123Prefix(ph.is123Prefix());

					// Without a validation formula, or after outcome 2 turned validation off, the
					// stored value is kept.
					if (!valid_b || format.m_formula == null)
						break;

					// get optional error string
					CharBuffer errorStr = new CharBuffer(
							format.errorMessage);

					// get value
					RangeValue v = book.getCalcEngine().evaluate(
							format.m_formula, this, row, col, true);
					// A text result is taken as the error message and leaves cond false, so it
					// counts as a failure; other results pass when true.
					boolean cond = false;
					if (v.isText())
						v.getText(errorStr);
					else
						cond = v.isTrue();

					// check for failed condition
					if (!cond) {
						// restore the previous cell
						CellArray rowPtr = getRow(row);
						rowPtr.clear(col);
						rowPtr.setCell(col, xzOld);

						RichCharBuffer newValue = new RichCharBuffer(
								value, RichCharBuffer.getTextRuns(value));

						// eventually call back client
						short info = book.notifyValidationFailed(this, row,
								col, (short) 1, value, errorStr);
						// If the callback changed the entry buffer so it no longer equals the copy
						// taken before the call, the copy is parsed again. The new flags,
						// 0x80000000 plus 0x10000000 for dateTel, never enable filter mode or
						// formula bits, so the retry is parsed as a value.
						if (!newValue.equals(value)) {
							value = newValue;
							// we need to reparse
							ph = parseEntry(
									newValue,
									row,
									col,
									0x80000000
											| (dateTel ? 0x10000000 : 0),
									borrowedFinal, tools);
							borrowedFinal = ph;
						}

						switch (info) {
						case 0:
							break;
						case 1:
							// Without a custom message, a resource string built from the rule's
							// formula text is used.
							if (errorStr.getLength() == 0) {
								errorStr.init(com.mirafen.util.Messages
										.getResources(getBook()
												.getGroup())
										.formatString(
												1073741857,
												format.getFormulaText(
														book,
														row,
														col,
														book
																.getGroup()
																.getBasicLocaleInfo())));
							}

							if (grid instanceof com.mirafen.ss.SSView) {
								((com.mirafen.ss.SSView) grid).showError(errorStr
										.toString());
							}
							break;
						case 2:
							valid_b = false;
							continue;
						case 3:
							continue;
						default:
							break retry;
						}
						if (format.errorMessage != null
								&& format.errorMessage.length() != 0)
							throw new ValidationException(
									ValidationException.eBadValidationRule);
						throw new ValidationException();
					}
					break;
				}

				if (book.isPrecisionAsDisplayed()) {
					xz.m_format.m_valueFormat.setPrecisionAsDisplayed(
							book.group, xz);
					flagsEx |= 0x20;
				}
			}
		}

		return flagsEx;
	}


	/**
	 * Enters an array formula.
	 * 
	 * @param row1
	 *            first row.
	 * @param col1
	 *            first column.
	 * @param row2
	 *            last row.
	 * @param col2
	 *            last column.
	 * @param value
	 *            the formula text, starting with '='
	 */
	public void enterArrayFormula(FormulaContext Aux, int row1, int col1, int row2,
			int col2, CharBuffer value) throws CellException {
		// Only text starting with '=' is set, with the '=' removed; other text changes nothing.
		com.mirafen.util.StringParser p = getGroup().getStringParser(value);

		if (p.clipChar((short) '=')) {

			setArrayFormula(row1, col1, row2, col2, p, m_book.getGroup()
					.getBasicLocaleInfo());

		}
		getGroup().release(p);
	}


	/**
	 * Finds a bounding area around all non-empty cells.
	 * 
	 * @param a
	 *            receives the area of the non empty cells
	 */
	public void getActiveRange(TArea a) {
		calcActiveRange(a, false);
	}


	/**
	 * Finds a bounding area around the cell occupying anchors and the used
	 * cells. With extended set, the rows' extended cell bounds are used.
	 */
	private void calcActiveRange(TArea a, boolean extended) {
		// Starts from an inverted area (first bounds above any valid index, last bounds -1), so
		// the first anchor or cell sets both ends. If nothing is found, col1 stays above col2 and
		// the result becomes -1 on all sides.
		a.set(1073741824, 32768, -1, -1);

		// scan anchors
		com.mirafen.paint.AreaIndex.Iterator it = m_anchors.getIterator();
		while (it.next()) {
			CellAnchor bc = (CellAnchor) it.get();
			// Only anchors whose type reports isCellOccupant widen the range.
			if (bc.getType().isCellOccupant()) {
				a.union(bc.getRow1(), bc.getCol1(), bc.getRow2(),
						bc.getCol2());
			}
		}

		it.release();

		// scan all cells
		{
			int row2 = getRow2();

			if (row2 >= 0) {

				for (int row = getRow1(); row <= row2; ++row) {
					CellArray rowP = m_rows.get(row);

					if (rowP != null) {
						int col2;
						int col;
						// extended false bounds each row by any stored cell (getCell1 to
						// getCell2); extended true uses only cells with values (firstValueIndex to
						// lastValueIndex).
						if (!extended) {
							col2 = rowP.getCell2();
							if (col2 == -1)
								continue; // empty row

							col = rowP.getCell1();
						} else {
							col2 = rowP.lastValueIndex();
							if (col2 == -1)
								continue; // empty row

							col = rowP.firstValueIndex();
						}
						if (col < a.getCol1())
							a.setCol1(col);
						if (col2 > a.getCol2())
							a.setCol2(col2);
						if (row < a.getRow1())
							a.setRow1(row);
						if (row > a.getRow2())
							a.setRow2(row);
					}
				}
			}
		}
		if (a.getCol1() > a.getCol2())
			a.set(-1, -1, -1, -1);
	}


	/**
	 * Finds the cell
	 * 
	 * @param row
	 *            the coordinate.
	 * @param col
	 *            the coordinate.
	 * @return cell the corresponding cell
	 */
	public SheetCell getCell(int row, int col) {
		// Reads only; positions beyond the stored rows or columns give null without growing
		// storage. Use initRow or newCell to create cells.
		if (row < m_rows.getSize()) {
			CellArray rowP = m_rows.get(row);
			if (rowP != null && col < rowP.getSize())
				return rowP.m_cells[col];
		}
		return null;
	}


	/**
	 * Sets the formatting attributes of a cell.
	 * 
	 * @param row
	 *            the row reference.
	 * @param col
	 *            the column reference.
	 * @param format
	 *            the cell's format.
	 * @throws CellException
	 */
	public void setFormat(int row, int col, SharedCellFormat format)
			throws CellException {

		// An empty position gets a new value-less cell carrying the format. An existing cell's
		// format is replaced directly, with no dirty marking or notification.
		SheetCell cell = getCell(row, col);
		if (cell == null) {
			CellArray row_ptr = initRow(row);
			row_ptr.ensureSize(col);
			row_ptr.setCell(col, new SheetCell(this, format));
		} else {
			cell.m_format = format;
		}
	}


	/**
	 * Returns the text inside the cell with the given row and column coordinate
	 * 
	 * @param row
	 *            the row coordinate.
	 * @param col
	 *            the column coordinate.
	 * @param v
	 *            receives the text representation of the cell's content.
	 */
	public void getCellText(int row, int col, boolean wantBraces,
			CharBuffer v) {
		// m_bLotusEvaluation is switched off while the text is built and put back at the end.
		boolean fModify = m_bLotusEvaluation;
		m_bLotusEvaluation = false;

		SheetCell cell = getCell(row, col);
		v.clear(); // default

		if (cell != null) {
			SharedCellFormat format = cell.m_format;
			// Cells with a hidden format show nothing while the sheet is protected.
			if (!format.m_bHidden || !isProtected()) {
				if (cell.isFormula()) {
					v.append('=');
					v.append(unparse(cell, row, col, m_book.getGroup()
							.getBasicLocaleInfo()));
					if (wantBraces && cell.isArrayFormula()) {
						v.insert('{', 0);
						v.append('}');
					}
				} else if (cell.isText()) {
					// A text cell whose format has isKeepFlag set gets a leading apostrophe before
					// its text.
					if (format.isKeepFlag())
						v.append('\'');
					v.append(cell.m_text);
				} else {
					if (cell.isNumber()) {
						ValueFormat pFormat = format.m_valueFormat;
						// Dates and times are rewritten with the book's value format 14 and
						// four-digit years, followed by the preferred time format when the value
						// has a time part or the format is a time format. Percentages (type 5)
						// become the number times 100 with a percent sign. Example: 0.25 gives
						// 25%.
						if (pFormat.isDateOrTime()) {
							// convert to default format
							FormatOutput nz = new FormatOutput();

							nz.setAllYearsYYYY();

							// date
							if (DateTimeUtil.hasDisplayableDateComponent(cell.m_nNumber)) {

								m_book.getValueFormat(14).format(
										getGroup(), cell, nz);
								v.append(nz);
							}
							// pure time or valid time component
							if (pFormat.isTime()
									|| DateTimeUtil.hasValidTimeComponent(cell.m_nNumber)) {
								m_book
										.getValueFormat(
												m_book
														.getGroup()
														.getExtendedLocaleInfo()
														.getPreferredTimeFormatIndex(
																true)).format(
												getGroup(), cell, nz);
								if (v.getLength() != 0)
									v.append(' ');
								v.append(nz);

							}
						} else if (pFormat.getType() == 5) {
							getGroup().append(cell.m_nNumber * 100.,
									v, getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
							v.append('%');
						}
					}
					// Anything not handled above, such as plain numbers, logicals, errors or a
					// date with no displayable part, falls back to the cell's own text.
					if (v.getLength() == 0) {
						cell.getText(v, getGroup());
					}

				}
			}
		}
		m_bLotusEvaluation = fModify;
	}


	private _CopyRange COPY_SUBSET;


	TArea ROWS;


	boolean abs;


	int addAutoShape;


	private SheetCell addFormControl;


	int assign;


	private int borrowed;


	FormatHolder borrowedFinal;


	private int calcRCFromLPosTwips = 0xFF;


	String cancel;


	int fullCountR;


	private com.mirafen.util.ObjectCollection checkAnchors;


	private com.mirafen.util.Array checkCodeName;


	private com.mirafen.util.Array checkEditCopy;


	private com.mirafen.util.Array checkEditCut;


	private com.mirafen.util.ObjectCollection checkForInterrupt;


	private boolean checkInvalidSheetName;


	private final SheetViewInfoCollection checkLocked;


	SharedCellFormat blankFormat;


	SharedCellFormat blankRowFormat;


	SharedCellFormat blankColFormat;


	CellFormat checkMultiSheetCellEdit;


	/**
	 * Copies all sheet properties.
	 */
	protected void copyEx(
			com.mirafen.util.Copyable value,
			com.mirafen.util.CopyRequest undoInfo, com.mirafen.util.CopyOperation xis) {
		// Copies sheet state from value under strategy xis. copyAll (no subset) copies everything.
		// moveQuick additionally covers the anchors and shapes when the subset is
		// DrawingGroup.COPY_SUBSET. fullB and listModifiedB come from the CopyInfo and limit which
		// rows and info chains are copied.
		Sheet from_p = (Sheet) value;
		// A plain CopyRequest is wrapped in a CopyInfo so setSheets can record the sheet pair.
		CopyInfo tmp = undoInfo instanceof CopyInfo ? (CopyInfo) undoInfo : new CopyInfo(undoInfo);
		tmp.setSheets(this, from_p);

		final boolean fullB = !tmp.isUndoNonCell();
		final boolean listModifiedB = tmp.isUndoRegion();
		// A null subset means a full copy. Anchors and shapes are also copied when the subset is
		// DrawingGroup.COPY_SUBSET.
		boolean copyAll = undoInfo.getSubset() == null ? true : false;
		boolean moveQuick = copyAll
				|| undoInfo.getSubset() == DrawingGroup.COPY_SUBSET;

		com.mirafen.util.CopyStrategy.CopyMethod copyVal = xis.borrowedFinal();
		if (copyAll) {
			copyVal.copy(from_p.m_book, this.m_book, undoInfo);
		}

		com.mirafen.util.CopyStrategy.CopyMethod copyRef = xis.peculiar();
		if (copyAll) {
			activeAnchorRow = copyRef.assign(from_p.activeAnchorRow,
					activeAnchorRow, undoInfo);
			activeAnchorCol = copyRef.assign(from_p.activeAnchorCol,
					activeAnchorCol, undoInfo);
			borrowedFinal = (FormatHolder) copyRef.clone(
					from_p.borrowedFinal, borrowedFinal, undoInfo);
		}

		// sheetIndex is assigned through the identity method for every kind of copy, including
		// subset copies.
		sheetIndex = xis.identity(undoInfo).assign(from_p.sheetIndex,
				sheetIndex, undoInfo);

		com.mirafen.util.CopyStrategy.CopyMethod copyFull = xis.full();
		if (copyAll) {
			m_bLotusEvaluation = copyFull.assign(
					from_p.m_bLotusEvaluation, m_bLotusEvaluation, undoInfo);
			protectionEnabled = copyFull.assign(from_p.protectionEnabled,
					protectionEnabled, undoInfo);
			protectionFlags = copyFull.assign(from_p.protectionFlags,
					protectionFlags, undoInfo);
			fullFlagK = copyFull
					.assign(from_p.fullFlagK, fullFlagK, undoInfo);
			protectionPassword = copyFull.assign(from_p.protectionPassword,
					protectionPassword, undoInfo);
			calcRCFromLPosTwips = copyFull.assign(
					from_p.calcRCFromLPosTwips, calcRCFromLPosTwips,
					undoInfo);
			defaultFlags2 = copyFull.assign(from_p.defaultFlags2,
					defaultFlags2, undoInfo);
			m_eSheetType = copyFull.assign(from_p.m_eSheetType, m_eSheetType,
					undoInfo);
			cancel = (String) copyFull.assign(from_p.cancel, cancel, undoInfo);
			auxListA = (CellTextArray) copyFull.clone(from_p.auxListA,
					auxListA, undoInfo);
			auxListB = (CellTextArray) copyFull.clone(from_p.auxListB,
					auxListB, undoInfo);
			sheetName = (String) copyFull.assign(from_p.sheetName, sheetName,
					undoInfo);
			codeName = (String) copyFull.assign(from_p.codeName, codeName,
					undoInfo);
			if (fullB) {
				m_rowInfo = (RowColInfoChain) copyFull.clone(
						from_p.m_rowInfo, m_rowInfo, undoInfo);
				m_colInfo = (RowColInfoChain) copyFull.clone(
						from_p.m_colInfo, m_colInfo, undoInfo);
			}

			// With an undo region on a copy, only rows inside its areas are copied, and rows at or
			// past the source's row count are skipped. On rollback each such row is taken from the
			// source, and rows missing there are cleared. Otherwise only rows this sheet lacks are
			// filled in.
			if (listModifiedB && xis.isCopy()) {
				int toRows = from_p.getRowCount();
				m_rows.setSize(toRows, true);
				CellArray.Array fromList = from_p.m_rows;
				CellArray.Array toList = this.m_rows;

				if (tmp.isUndoRollback()) {
					AreaSet areas = tmp.getUndoRegion();
					for (int i = 0; i < areas.getAreaCount(); i++) {
						TAreaConst area = areas.getAreaConst(i);
						for (int j = area.getRow1(); j <= area.getRow2()
								&& j < toRows; j++) {
							CellArray from = fromList.get(j);
							if (from != null)
								initRow(j).copy(from, undoInfo);
							else
								toList.setObject(j, null);
						}
					}
				} else {
					AreaSet areas = tmp.getUndoRegion();
					for (int i = 0; i < areas.getAreaCount(); i++) {
						TAreaConst area = areas.getAreaConst(i);
						for (int j = area.getRow1(); j <= area.getRow2()
								&& j < toRows; j++) {
							CellArray from = fromList.get(j);
							if (from != null) {
								if (toList.get(j) == null)
									initRow(j).copy(from, undoInfo);
							}
						}
					}
				}
			} else if (fullB) {
				copyFull.copy(from_p.m_rows, this.m_rows, undoInfo);
			}

			fullCountR = copyFull.assign(from_p.fullCountR, fullCountR,
					undoInfo);
		}

		copyFull.copy(from_p.m_conditionalFormatInfos,
				m_conditionalFormatInfos, undoInfo);
		copyFull.copy(from_p.m_datavValidations, m_datavValidations,
				undoInfo);

		if (moveQuick)
			copyFull.copy(from_p.checkAnchors, checkAnchors, undoInfo);

		if (copyAll) {
			copyFull.copy(from_p.checkEditCopy, checkEditCopy, undoInfo);
			copyFull.copy(from_p.checkEditCut, checkEditCut, undoInfo);

			printInfo = (PrintInfo) copyFull.clone(from_p.printInfo,
					printInfo, undoInfo);

			copyFull.copy(from_p.checkForInterrupt, checkForInterrupt,
					undoInfo);

			checkInvalidSheetName = copyFull.assign(
					from_p.checkInvalidSheetName, checkInvalidSheetName,
					undoInfo);
		}

		copyFull.copy(from_p.checkCodeName, checkCodeName, undoInfo);
		copyFull.copy(from_p.checkLocked, checkLocked, undoInfo);

		// The base class copies its part between the sheet-specific lists and the header formats
		// and anchors that follow.
		super.copyEx(value, undoInfo, xis);

		com.mirafen.util.CopyStrategy.CopyMethod copyBorrowed = xis.borrowed();
		if (copyAll) {
			blankFormat = (SharedCellFormat) copyBorrowed.clone(
					from_p.blankFormat, blankFormat, undoInfo);
			blankRowFormat = (SharedCellFormat) copyBorrowed.clone(
					from_p.blankRowFormat, blankRowFormat, undoInfo);
			blankColFormat = (SharedCellFormat) copyBorrowed.clone(
					from_p.blankColFormat, blankColFormat, undoInfo);
			checkMultiSheetCellEdit = (CellFormat) copyBorrowed.clone(
					from_p.checkMultiSheetCellEdit,
					checkMultiSheetCellEdit, undoInfo);

		}

		if (moveQuick) {
			copyBorrowed.copy(from_p.m_shapes, m_shapes, undoInfo);
			copyBorrowed.copy(from_p.m_anchors, m_anchors, undoInfo);
			copyBorrowed.copy(from_p.m_anchorsEx, m_anchorsEx, undoInfo);
		}
	}


	public void copyToArray(int row1, int col1, int row2, int col2,
			com.mirafen.util.ValueMatrix t) {
		// The matrix is sized to the range first. Missing rows and cells become empty values, and
		// each v[n] is used as an existing CellValue.
		int rowCount = (row2 - row1) + 1;
		int colCount = (col2 - col1) + 1;

		t.setSize(rowCount, colCount);

		for (int i = 0; i < rowCount; i++) {
			CellArray rowP = getRow(row1 + i);

			com.mirafen.util.CellValue[] v = t.getRow(i);

			for (int n = 0; n < colCount; n++) {
				SheetCell cell = rowP == null ? null : rowP
						.getCell(col1 + n);
				if (cell != null) {
					com.mirafen.util.CellValue value = v[n];
					value.copy(cell);
				} else {
					v[n].setEmpty();
				}
			}
		}
	}


	/**
	 * Parses the string to an entry for storing in a cell
	 * 
	 * @param r
	 *            the string to parse
	 * @param row
	 *            the row of the cell
	 * @param col
	 *            the column of the cell
	 */
	public FormatHolder parseEntry(String r, int row, int col,
			int flags, FormatHolder ph, LocaleInfo tools)
			throws CellException {
		CharBuffer value = new CharBuffer(r);
		return parseEntry_Exception(value, row, col, flags, ph, tools);
	}


	public FormatHolder parseEntry_Exception(CharBuffer value, int row,
			int col, int flags, FormatHolder ph, LocaleInfo tools)
			throws CellException {
		try {
			return parseEntry(value, row, col, flags, ph, tools);
		} catch (RuntimeException e) {
			throw new CellException(e);
		}
	}


	/**
	 * Parses the string to an entry for storing in a cell
	 * 
	 * @param value
	 *            the string to parse
	 * @param row
	 *            the row of the cell
	 * @param col
	 *            the column of the cell
	 */
	public FormatHolder parseEntry(CharBuffer value, int row, int col,
			int flags, FormatHolder ph, LocaleInfo i)
			throws EntryParseException {
		// Flag bits, by the variables below: any of 0x1F parses formulas, 8 relaxes formula
		// errors, 0x10 allows arrays, 0x80000000 forces value parsing unless '=' leads, 0x10000000
		// forces text, 0x40000000 without 0x10000000 is filter mode, and 0x20000000 is chart mode.
		com.mirafen.util.StringParser p = getGroup().getStringParser(value);
		try {

		// A passed holder is cleared and reused, and the same object is returned.
		if (ph == null)
			ph = new FormatHolder();
		else
			ph.clear();

		final Book book = m_book;
		boolean fParseFormula = (flags & 0x1F) != 0;
		boolean fForce123 = (flags & 0x80000000) != 0;
		boolean relax = (flags & 8) != 0;
		boolean fArrayAllowed = (flags & 0x10) != 0;
		boolean fForceText = (flags & 0x10000000) != 0;
		boolean fFilterMode = (flags & 0x50000000) == 0x40000000;
		boolean fChartMode = (flags & 0x20000000) != 0;

		// Filter mode parses the entry as a formula after a leading '=', or also without '=' when
		// fForce123 is off. Parse failures propagate.
		if (fFilterMode && !fForceText
				&& (p.clipChar((short) '=') || !fForce123)) {
			ph.setFormula(m_book.getCalcEngine().parse(p, book, this, row,
					col, flags, ph.m_valueFormatIndex, i));
		} else {
			// When formulas and arrays are allowed, the text is first tried wrapped in braces as
			// an array formula; a failure is swallowed and the parser reset to the plain text.
			if (fParseFormula && fArrayAllowed) {
				try {
					// retry as an array formula by wrapping the text in braces
					CharBuffer copy = new CharBuffer();
					copy.append('{');
					copy.append(value);
					copy.append('}');
					p.init(copy);

					ph.setFormula(m_book.getCalcEngine().parse(p, book, this,
							row, col, flags, ph.m_valueFormatIndex, i));
				} catch (RuntimeException exception) {
					ph.setFormula(null);
				}
				// reset the parser to the original text
				if (ph.m_formula == null)
					p.init(value);
			}

			if (ph.m_formula == null) {
				// A formula was required but none is set: strict mode throws eBadFormula, relax
				// mode continues as a value.
				if (fParseFormula && !relax)
					throw new EntryParseException(EntryParseException.eBadFormula);

				// A leading apostrophe forces text and is removed. More than 32767 remaining
				// characters throws eStringTooLong.
				ph.m_b123Prefix = p.clipChar((short) '\'');

				if (p.getNrCharsLeft() > 32767) {
					throw new EntryParseException(EntryParseException.eStringTooLong);
				}

				// Text is kept when forced or when stringToNumber cannot read a number. Example:
				// '12 stays the text 12. The runs come from the original value, a line feed sets
				// word wrap, and the format index is reset to -1.
				if (ph.m_b123Prefix || fForceText
						|| !ph.m_value.stringToNumber(book.group, p,
								ph.m_valueFormatIndex)) {
					ph.m_value.setValue(p);
					ph.m_runs = RichCharBuffer.getTextRuns(value);

					p.restart();
					ph.m_bWordWrap = p.findChar((short) '\n') >= 0;
					ph.m_valueFormatIndex[0] = -1;
				}
			}

			// Chart mode turns a non-empty value into a constant formula.
			if (fChartMode && ph.m_formula == null
					&& !ph.m_value.isEmpty()) {
				ph.setFormula(m_book.getCalcEngine().valueToFormula(ph.m_value));
			}

		}

		return ph;
		} finally {
			// The parser goes back to the group even when parsing throws.
			m_book.group.release(p);
		}
	}


	boolean ROWS() {
		return m_anchorsEx.getItemCount() != 0;
	}


	/**
	 * Tries the entry handlers one by one
	 * 
	 * @param row
	 *            the entry coordinate row
	 * @param col
	 *            the entry coordinate column
	 * @param ph
	 *            the entry info to pass
	 * @return true if handled
	 * @throws EditException
	 */
	boolean abs(int row, int col, FormatHolder ph,
			boolean isPreProc) throws EditException, CellException {

		// Asks each listener in m_anchorsEx covering the cell, in index order. The first that
		// returns true from onEntry stops the walk, and the iterator is released on both exits.
		final int row2 = row;
		final int col2 = col;
		com.mirafen.paint.AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
				row, col, row2, col2);
		while (it.next()) {
			CellEditListener listener = (CellEditListener) it
					.get();
			if (listener.onEntry(row, col, ph, isPreProc)) {
				it.release();
				return true;
			}
		}
		it.release();
		return false;
	}

    int[] add;

    int state;

    short mode;


    /**
     * Writes comma-separated text into a buffer, so no converter is built. Exceptions are
     * swallowed and whatever was written is returned. For a single-row range the trailing line
     * feed is dropped.
     */
    public String getClipText(int row1, int col1, int row2, int col2, boolean formatted) {
        CharBuffer c = new CharBuffer(256);
        try {
            writeTabbedText(row1, col1, row2, col2, formatted, null, c, (short)1200);
        }
        catch (Exception _ex) { }
        if (row1 == row2 && c.length() > 0 && c.charAt(c.length() - 1) == '\n')
            c.deleteLastChar();
        return c.toString();
    }


    public DataFilter getDataFilter() {
        return super.getDataFilter();
    }


    public boolean hasDataFilter() {
        return super.hasDataFilter();
    }


    public int getDefaultCharWidth(SheetViewInfo sheetviewinfo) {
        return (new HeaderSizer(3, this, sheetviewinfo, sheetviewinfo, false, m_book.getTextLayout())).colScale;
    }


    public void getFormattedText(int row, int col, boolean recalcFirst, FormatOutput number) {
        number.clear();
        SheetCell cell = getCell(row, col);
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getFormattedText(number, getGroup());
        }
    }


    /**
     * A missing or non-formula cell gives an empty string, not null.
     */
    public String getFormula(int row, int col, FormulaOptions options) {
        SheetCell cell = getCell(row, col);
        String s;
        if (cell != null && cell.isFormula())
            s = unparse(cell, row, col, options).toString();
        else
            s = "";
        return s;
    }


    public int getHeaderHeight() {
        return m_rowInfo.getHeaderSize();
    }


    public int getHeaderWidth() {
        return m_colInfo.getHeaderSize();
    }


    public String getHyperlinkText(int row, int col)
        throws CellException {
        // A formula flagged isHyperlink is evaluated and its text returned. Otherwise exactly one
        // cell hyperlink must cover the cell; any other case throws through throwBadArgument.
        CharBuffer c = null;
        SheetCell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            Formula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink()){
                RangeValue rangevalue = m_book.getCalcEngine().evaluate(compiledformula, this, row, col, false, true);
                c = new CharBuffer();
                rangevalue.getText(c);
                return c.toString();
            }
        }
        SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getQualifiedLink();

        throwBadArgument();
         return null;
    }


    public String getHyperlinkToolTipText(int row, int col)
        throws CellException {
        CharBuffer c = null;
        SheetCell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            Formula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink()){
                RangeValue rangevalue = m_book.getCalcEngine().evaluate(compiledformula, this, row, col, false, true);
                c = new CharBuffer();
                rangevalue.getText(c);
                return c.toString();
            }
        }

        SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getToolTipText();
        throwBadArgument();
         return null;
    }


    public int getHyperlinkType(int row, int col)
        throws CellException {
        // Formula hyperlinks report type -1; a single cell hyperlink reports its qualified type.
        SheetCell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            Formula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink())
                return -1;
        }
        SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getQualifiedType();

         throwBadArgument();
        return -1;
    }


    public void getLock() {
        m_book.getLock();
    }


    public boolean getLogical(int row, int col, boolean recalcFirst) {
        SheetCell cell = getCell(row, col);
        boolean logical = false;
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            logical = cell.getLogical(getGroup());
        }
        return logical;
    }


    /**
     * Moves one step in the direction. If that cell is empty, the search skips to the next cell
     * with a value or to the sheet edge. If both start and next cells have values, it walks to the
     * last filled cell of the block. Example: rightward from column 2 with values in columns 2 to
     * 5 ends at 5; from an empty column 2 with the next value in column 9 it ends at 9.
     */
    public void getNextEdge(short direction, CellAddress celladdress) {
        int size = m_rows.getSize();
        int row = celladdress.getRow();
        int col = celladdress.getCol();
        int rowStep = 0;
        int colStep = 0;
        switch (direction) {
        case 0:
            colStep = -1;
            break;
        case 1:
            colStep = 1;
            break;
        case 2:
            rowStep = -1;
            break;
        case 3:
            rowStep = 1;
            break;
        default:
            break;
        }
        boolean startAssigned = isValueAt(row, col);
        int nextRow = row + rowStep;
        int nextCol = col + colStep;
        search: {
            if (nextRow >= 0 && nextRow <= 1073741823 && nextCol >= 0 && nextCol <= 32767) {
                if (!isValueAt(nextRow, nextCol)) {
                    // skip empty cells up to the next filled one
                    while (true) {
                        nextRow += rowStep;
                        nextCol += colStep;
                        if (nextRow < 0 || nextRow > 1073741823 || nextCol < 0 || nextCol > 32767
                                || isValueAt(nextRow, nextCol)) {
                            break search;
                        }
                        // rows past the last stored row are empty: jump over them
                        if (nextRow >= size && rowStep != 0) {
                            // Rows past the stored rows hold no values, so the scan jumps:
                            // downward straight to the last sheet row, upward to the first row
                            // past the stored ones.
                            nextRow = rowStep >= 0 ? 1073741823 : size;
                        }
                    }
                }
                if (startAssigned) {
                    // walk to the last filled cell of the block
                    while (true) {
                        nextRow += rowStep;
                        nextCol += colStep;
                        if (nextRow < 0 || nextRow > 1073741823 || nextCol < 0 || nextCol > 32767
                                || !isValueAt(nextRow, nextCol)) {
                            break;
                        }
                        if (nextRow >= size && rowStep != 0) {
                            nextRow = rowStep >= 0 ? 1073741823 : size;
                        }
                    }
                    nextRow -= rowStep;
                    nextCol -= colStep;
                }
            }
        }
        // Positions that ran off the sheet are pulled back to the nearest edge.
        if (nextRow < 0)
            nextRow = 0;
        else
        if (nextRow > 1073741823)
            nextRow = 1073741823;
        if (nextCol < 0)
            nextCol = 0;
        else
        if (nextCol > 32767)
            nextCol = 32767;
        celladdress.set(nextRow, nextCol);
    }


    public final int getRowCount() {
        return m_rows.getSize();
    }


    public double getNumber(int row, int col, boolean recalcFirst) {
        SheetCell cell = getCell(row, col);
        double d = 0.0D;
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            d = cell.getNumber(getGroup());
        }
        return d;
    }


    public void setDefinedNameForFilter(int kind, Formula compiledformula)
        throws CellException {
        m_book.setDefinedName(this, compiledformula, DefinedName.builtinNameOf(kind), false, kind == 13);
    }


    public void setDefinedNameForFilter(int kind, String s)
        throws CellException {
        m_book.setDefinedName(this, m_book.getCalcEngine().parse(s, m_book, this, 0, 0, 1085440, null, getGroup().getBasicLocaleInfo(0x20000000)), DefinedName.builtinNameOf(kind), false, kind == 13);
    }


    /**
     * Evaluates the sheet's built-in name of that kind into region, or clears the region when no
     * such name is defined.
     */
    private void add(Region region, int kind) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(kind), this);
        if (definedname != null)
            definedname.evaluateRegion(this, region);
        else
            region.clear();
    }


    public Formula getCriteriaFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(5), this);
        return definedname == null ? null : definedname.m_formula;
    }


    public void getCriteriaRegion(Region region) {
        add(region, 5);
    }


    public Formula getExtractFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(3), this);
        return definedname == null ? null : definedname.m_formula;
    }


    public void getExtractRegion(Region region) {
        add(region, 3);
    }


    public Formula getDatabaseFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(13), this);
        return definedname == null ? null : definedname.m_formula;
    }


    public void getDatabaseRegion(Region region) {
        add(region, 13);
    }


    public PrintInfo getPrintInfo() {
        return printInfo;
    }


    public void getPrintRegion(Region region) {
        getPrintRegion(region, false);
    }


    /**
     * Reads the print area name into region. Without one, the region becomes an area from row 0,
     * column 0 to the bottom-right of the active range and the shape anchors.
     */
    public void getPrintRegion(Region region, boolean skipFirstRead) {
        if (!skipFirstRead)
            getPrintRegionFromName(region);
        getPrintRegionFromName(region);
        if (region.getAreaCount() == 0) {
            TArea tarea = new TArea();
            getActiveRange(tarea);
            TArea tarea1 = new TArea();
            if (hasDrawing()) {
                ShapeDrawing drawing = getDrawingImpl();
                for (int i = 0; i < drawing.getShapeCount(); i++) {
                    ClientAnchorImpl anchor = (ClientAnchorImpl)drawing.getShapeImpl(i).getClientAnchorReadOnly();
                    if (anchor.getRow2() > tarea1.getRow2())
                        tarea1.setRow2(anchor.getRow2());
                    if (anchor.getCol2() > tarea1.getCol2())
                        tarea1.setCol2(anchor.getCol2());
                }

            }
            // Shape extents only push the bottom-right corner further out; the top-left is then
            // forced to row 0, column 0.
            if (!tarea1.isInvalid())
                if (tarea.isInvalid())
                    tarea.copy(tarea1);
                else {
                    if (tarea1.getRow2() > tarea.getRow2())
                        tarea.setRow2(tarea1.getRow2());
                    if (tarea1.getCol2() > tarea.getCol2())
                        tarea.setCol2(tarea1.getCol2());
                }
            if (!tarea.isInvalid()) {
                tarea.setCol1(0);
                tarea.setRow1(0);
                region.add(tarea);
            }
        }
    }


    public void getPrintRegionFromName(Region region) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(6), this);
        if (definedname != null)
            definedname.evaluateRegion(this, region);
        else
            region.clear();
    }


    public void getPrintTitles(Region region) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtinNameOf(7), this);
        if (definedname != null)
            definedname.evaluateRegion(this, region);
        else
            region.clear();
    }


    public final CellArray getRow(int i) {
        return i >= m_rows.getSize() ? null : m_rows.get(i);
    }


    public final int getRow1() {
        return m_rows.getFirst();
    }


    public final int getRow2() {
        // Highest row index with a slot, or -1 when none; slots may be null.
        return m_rows.getSize() - 1;
    }


    public SheetViewInfo getHeadlessSheetViewInfo() {
        return checkLocked.getFirstInfo();
    }


    public String getString(int row, int col, boolean recalcFirst)
        throws CellException {
        getText(row, col, recalcFirst, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }


    public void getText(int row, int col, boolean recalcFirst, CharBuffer c) {
        c.clear();
        SheetCell cell = getCell(row, col);
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getText(c, getGroup());
        }
    }


    /**
     * Format an empty cell would show. Without a column format the row format is used. With both,
     * a merged format is kept in slot 'slot' and rebuilt only when the column or row format
     * differs from the cached pair. The merged object is reused, so the next call with the same
     * slot may change it.
     */
    public SharedCellFormat getTmpFormat(int row, int col, int slot) {
        SharedCellFormat rowFormat = m_rowInfo.getInfo(row).getFormat();
        SharedCellFormat colFormat = m_colInfo.getInfo(col).getFormat();
        SharedCellFormat result;
        if (colFormat != m_book.getDefaultFormat()) {
            result = colFormat;
            if (rowFormat != m_book.getDefaultFormat() && rowFormat != colFormat) {
                SharedCellFormat merged = rowFormats[slot];
                if (cacheCols[slot] == result && cachedFormatSources[slot] == rowFormat) {
                    result = merged;
                } else {
                    cacheCols[slot] = result;
                    merged.copy(result, m_book.getNullCopyInfo());
                    cachedFormatSources[slot] = rowFormat;
                    merged.mergeFrom(rowFormat);
                    merged.formatFlag = false;
                    merged.usedIndexFlag = false;
                    result = merged;
                }
            }
        } else {
            result = rowFormat;
        }
        return result;
    }


    /**
     * Walks regions from last to first. In the first region with an area containing the cell, the
     * first matching format is added to a clone of the base format and returned. If cloning or
     * adding throws, earlier regions are tried; with no match the base format comes back
     * unchanged.
     */
    SharedCellFormat applyConditionalFormats(SheetCell cell, int row, int col, SharedCellFormat cellformat2) {
        SharedCellFormat result = cellformat2;
        regions:
        for (int k = getConditionalFormatInfoCount(); k-- > 0;) {
            NB conditionalformatregion = m_conditionalFormatInfos.get(k);
            if (!conditionalformatregion.containsCell(row, col))
                continue;
            // skip the region unless one of its areas holds the cell
            int area = conditionalformatregion.getAreaCount();
            do {
                if (area-- <= 0)
                    continue regions;
            } while (!conditionalformatregion.getArea(area).contains(row, col));
            int count = conditionalformatregion.getConditionalFormatCount();
            for (int n = 0; n < count; n++) {
                ConditionalFormat conditionalformat = conditionalformatregion.getConditionalFormat(n);
                if (conditionalformat.matches(cell, row, col)) {
                    try {
                        result = (SharedCellFormat)cellformat2.clone(m_book.getNullCopyInfo());
                        conditionalformat.addToFormat(result);
                        return result;
                    }
                    catch (Throwable t) {
                        break;
                    }
                }
            }
        }

        return result;
    }


    public final CellArray getUncheckedRow(int i) {
        // Skips getRow's size check; callers pass an index below getRowCount.
        return m_rows.get(i);
    }


    public void getValue(int rowIndex, int col, CellValue cellvalue) {
        CellArray row;
        SheetCell cell;
        if (rowIndex < m_rows.getSize() && (row = m_rows.get(rowIndex)) != null && (cell = row.getCell(col)) != null)
            cellvalue.copy(cell);
        else
            cellvalue.setEmpty();
    }


    /**
     * For an empty position the column format counts only when it is not the book default and has
     * m_bUseFormat set; otherwise the row format decides.
     */
    public short getValueFormatType(int row, int col) {
        SheetCell cell = getCell(row, col);
        SharedCellFormat cellformat2;
        if (cell != null) {
            cellformat2 = cell.m_format;
        } else {
            SharedCellFormat colFormat = m_colInfo.getInfo(col).getFormat();
            if (colFormat != m_book.getDefaultFormat() && colFormat.m_bUseFormat)
                cellformat2 = colFormat;
            else
                cellformat2 = m_rowInfo.getInfo(row).getFormat();
        }
        return cellformat2.m_valueFormat.getType();
    }


    /**
     * Grows m_rows to include row i and creates its CellArray on first use; an existing row is
     * returned as is.
     */
    public final CellArray initRow(int i) {
        if (m_rows.getSize() <= i)
            m_rows.setSize(i + 1, true);
        CellArray row = m_rows.get(i);
        if (row == null) {
            row = new CellArray(this);
            m_rows.setObject(i, row);
        }
        return row;
    }


    public boolean isColHidden(int i) {
        return m_colInfo.getInfo(i).isHidden();
    }


    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.defaultAutomatic;
    }


    public boolean isFormulaHyperlink(int row, int col) {
        SheetCell cell = getCell(row, col);
        boolean flag;
        if (cell != null && cell.isFormula()) {
            Formula compiledformula = cell.getFormula();
            flag = compiledformula != null && compiledformula.isHyperlink();
        } else {
            flag = false;
        }
        return flag;
    }


    public boolean isBasicHyperlink(int row, int col) {
        SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        return singlecelllinks != null && singlecelllinks.getHyperlinkCount()==1;
   }


    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }


    public boolean isRowHeightAutomatic(int i) {
        return m_rowInfo.getInfo(i).heightAutomatic;
    }


    public boolean isRowHidden(int i) {
        return m_rowInfo.getInfo(i).isHidden();
    }


    public boolean isRCHidden(Axis rw, int i) {
        return rw != Axis.ROWS ? isColHidden(i) : isRowHidden(i);
    }


    public void markHyperlinkAsFollowed(int row, int col) {
        // Expects a stored cell at the position; an empty one throws NullPointerException.
        getCell(row, col).setHyperlinkFollowed(true);
    }


    /**
     * Numbers return true with their value, and empty or missing cells return true with zero.
     * Text, logical and error cells return false and leave cellvalue unchanged.
     */
    public boolean quickGetNumber(int rowIndex, int col, CellValue cellvalue) {
        CellArray row;
        SheetCell cell;
        boolean flag;
        if (rowIndex < m_rows.getSize() && (row = m_rows.get(rowIndex)) != null && (cell = row.getCell(col)) != null) {
            if (cell.isNumber()) {
                flag = true;
                cellvalue.setValue(cell.m_nNumber);
            } else if (cell.isEmpty()) {
                flag = true;
                cellvalue.setZero();
            } else {
                flag = false;
            }
        } else {
            flag = true;
            cellvalue.setZero();
        }
        return flag;
    }


    public void releaseLock() {
        m_book.releaseLock();
    }


    /**
     * Lock flags 16 run only the listeners' new-array-formula check. The formula goes into the
     * top-left cell and gets the array range, then copyRange copies that cell over the rest of the
     * block: first the rest of the first row, then all rows below. Example: rows 2 to 4, columns 1
     * to 3 fill (2,2)-(2,3), then (3,1)-(4,3).
     */
    public void setArrayFormula(int row1, int col1, int row2, int col2, StringParser parser, FormulaOptions options)
        throws CellException {
        checkLocked(row1, col1, row2, col2, (short)16);
        setFormula(row1, col1, true, parser, false, options);
        SheetCell cell = getCell(row1, col1);
        cell.setRC(row1, col1);
        // setRC records the cell's own position before the array range is attached.
        cell.getFormula().setArrayRange(m_book.getCalcEngine(), row1, col1, row2, col2);
        TArea tarea = new TArea(row1, col1);
        TArea tarea1 = new TArea();
        if (col2 > col1) {
            tarea1.set(row1, col1 + 1, row1, col2);
            copyRange(tarea1, this, tarea, null, (short)0, false, (short)1, false);
        }
        if (row2 > row1) {
            tarea1.set(row1 + 1, col1, row2, col2);
            copyRange(tarea1, this, tarea, null, (short)0, false, (short)1, false);
        }
    }


    /**
     * Parses the text into the range through readText; any exception is swallowed.
     */
    public void setClipText(String s, RangeRef rangeref, boolean firstOption, boolean secondOption) {
        ClipboardData.TextContent clipText = new ClipboardData.TextContent(s);
        try {
            readText(rangeref, clipText, firstOption, secondOption);
            clipText.release();
        }
        catch (Exception _ex) { }
    }


    public void setFormula(int row, int col, String s, FormulaOptions options)
        throws CellException {
        setFormula(row, col, false, s, options);
    }


    /**
     * Borrows a parser from the group and releases it after setFormula returns.
     */
    public void setFormula(int row, int col, boolean flag, String s, FormulaOptions options)
        throws CellException {
        CellGroup lockablegroup = m_book.getGroup();
        StringParser parser = lockablegroup.getStringParser(s);
        setFormula(row, col, flag, parser, false, options);
        lockablegroup.release(parser);
    }


    /**
     * Reuses an existing formula cell, refreshing its change count and scheduling garbage
     * collection, or creates a calc-engine cell. No lock check or listener runs. Returns 0x10 when
     * the hyperlink format was applied.
     */
    public int setFormula(int row, int col, Formula compiledformula)
        throws ShapeException, EditException, EntryParseException, CellException {
        int result = 0;
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.scheduleGarbageCollection();
        } else {
            cell = newCalcCell(row, col, false, true, false);
        }
        if (compiledformula.isHyperlink()) {
            applyHyperlinkFormat(row, col, row, col);
            result |= 0x10;
        }
        cell.setFormula(compiledformula);
        m_book.modified(false);
        invalidateCalcChain();
        if (m_book.autoRecalc)
            recalc(row, col);
        return result;
    }


    /**
     * Like setFormula(int,int,Formula), plus value-format handling: a parsed format index replaces
     * the cell's value format when the types differ and the current type is not 1. The result
     * always has 64, adds 32 for a format change and 0x10 for a hyperlink.
     */
    private int addAutoShape(int row, int col, Formula compiledformula, int formatIndex)
        throws ShapeException, EditException, EntryParseException, CellException {
        int result = 64;
        SheetCell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.scheduleGarbageCollection();
        } else {
            cell = newCalcCell(row, col, false, true, false);
        }
        ValueFormat valueformat = cell.getValueFormat();
        if (formatIndex >= 0) {
            ValueFormat valueformat1 = m_book.getValueFormat(formatIndex);
            if (valueformat1 != valueformat && valueformat1.getType() != valueformat.getType() && valueformat.getType() != 1) {
                setValFormat(new TArea(row, col, row, col), valueformat1);
                result |= 32;
            }
        }
        if (compiledformula.isHyperlink()) {
            applyHyperlinkFormat(row, col, row, col);
            result |= 0x10;
        }
        cell.setFormula(compiledformula);
        m_book.modified(false);
        invalidateCalcChain();
        if (m_book.autoRecalc)
            recalc(row, col);
        return result;
    }

	TArea sortRange;

	boolean sortAbs;

	int[] sortIndexes;

	int[] sortOrder;

	private SheetCell scratchCell;

	/**
	 * Receives the parse id in setFormula; set to -1 before each parse.
	 */
	short[] parseResultId = new short[1];

	private TArea scratchArea = new TArea();

	Sheet relatedSheet;

	private int upperLimit = 0xff;

	private com.mirafen.util.ObjectPool drawingPool;

	private com.mirafen.util.Array hyperlinks;

	private com.mirafen.util.Array pivotRanges;

	private com.mirafen.util.ObjectPool autoFilterPool;

	boolean neverRecalc;

	private Object sheetState;

	static Class pivotRangeImplClass;

	static Class shapeImplClass;


	public int setFormula(int r, int c, boolean isArrayFormula,
			com.mirafen.util.StringParser s, boolean fixId,
			LocaleInfo pc) throws CellException {

		checkLocked(r, c, r, c, (short) 8);

		// Reset so that an id left over from an earlier parse is never handed to setFormulaAndFormat.
		parseResultId[0] = -1;
		Formula formula = m_book.getCalcEngine().parse(
				s,
				m_book,
				this,
				r,
				c,
				0x3000 | (isArrayFormula ? 16384 : 0), parseResultId, pc);
		// Only non-array formulas may be deferred. Array formulas always go straight to
		// setFormulaAndFormat. A deferred formula returns 0 without being stored here.
		if (!isArrayFormula && prepareAnchors()) {
			FormatHolder fmt = initEntry();
			fmt.setFormula(formula);
			if (handleAnchorEntry(r, c, fmt, true))
				return 0;
		}

		// -1 is passed as the id when fixId is false.
		return setFormulaAndFormat(r, c, formula, fixId ? parseResultId[0] : -1);
	}


	public final void setText(int nRow, int nCol, CharBuffer charBuffer)
			throws CellException {
		// Over 32767 characters raises through throwSXException. This path skips lock checks and
		// entry handlers.
		if (charBuffer.getLength() > 32767)
			throwSXException((short) 25);

		setTextWithoutException(nRow, nCol, charBuffer);
	}


	public void setTextWithoutException(int r, int c, CharBuffer s) {
		newCell(r, c, false, true, true).setValue(s);
	}


	/**
	 * The cell is created without borrowing a format, and async is passed as bUpdateRows;
	 * baseFormat is then set. A null text keeps whatever value a reused cell held.
	 */
	public void setTextAndFormat(int r, int c, CharBuffer s,
			SharedCellFormat baseFormat, boolean async) {
		final SheetCell cell = newCell(r, c, false, false, async);
		if (s != null)
			cell.setValue(s);
		cell.setFormat(baseFormat);
	}


	public void setNumberAndFormat(int r, int c, double s,
			SharedCellFormat baseFormat, boolean async) {
		final SheetCell cell = newCell(r, c, false, false, async);
		cell.setValue(s);
		cell.setFormat(baseFormat);
	}


	public void setErrorAndFormat(int r, int c, short s,
			SharedCellFormat baseFormat, boolean async) {
		final SheetCell cell = newCell(r, c, false, false, async);
		cell.setError(s);
		cell.setFormat(baseFormat);
	}


	public void setValFormat(TArea area, ValueFormat format) {
		ValueFormatApplier valueFormatter = new ValueFormatApplier(this, area, format);
		valueFormatter.apply(false);
	}


	public void shrink() {
		super.shrink();

		m_rows.shrinkArrayOfArrays();

		auxListA.shrink();
		auxListB.shrink();
	}


	public void sort(int nRow11, int nCol11, int nRow12, int nCol12,
			boolean sortAbs, int[] tsort) throws CellException {
		sort(nRow11, nCol11, nRow12, nCol12, sortAbs, tsort, tsort.length);
	}


	/**
	 * sortAbs true orders rows using column keys, false orders columns using row keys. Keys are
	 * one-based offsets, negative for descending. A key of 0 or past the range size fails through
	 * throwBadArgument. The sort state lives in fields read by compare and is cleared in finally.
	 */
	public void sort(int nRow11, int nCol11, int nRow12, int nCol12,
			boolean sortAbs, int[] tsort, int nNrSortColumns) throws CellException {
		// checked exceptions not declared here are passed on unchanged
		try {
			sortKeyCount = nNrSortColumns;
			if (sortKeyCount <= 0)
				return;

			// Anchors crossing the range border are checked with the clear parameters before
			// anything is reordered.
			checkAnchors(nRow11, nCol11, nRow12, nCol12);

			sortIndexes = tsort;
			TArea sortRange = this.sortRange = new TArea(nRow11, nCol11, nRow12, nCol12);
			this.sortAbs = sortAbs;
			sortKeys = tsort;
			formulaArea = sortRange;
			transposed = sortAbs;

			// A whole-row range is narrowed to the active columns, widened if a key lies further
			// right. A whole-column range is set to the last stored row, likewise.
			boolean sortRows = sortRange.isWholeRows();
			int fillSize = sortAbs ? sortRange.getNrCols() : sortRange.getNrRows();
			int maxIndex = 1;
			for (int i = 0; i < nNrSortColumns; i++) {
				int tsorti = tsort[i];
				if (tsorti < 0)
					tsorti = -tsorti;

				if (tsorti > maxIndex)
					maxIndex = tsorti;

				if (tsorti < 1 || tsorti > fillSize) {
					throwBadArgument();
				}
			}

			if (sortRows) {
				TArea a = new TArea();
				getActiveRange(a);
				if (sortAbs && maxIndex - 1 > a.getCol2())
					a.setCol2(maxIndex - 1);
				sortRange.setCol2(a.getCol2());
			}
			if (sortRange.isWholeCols()) {
				int nRowResult = getRow2();
				if (!sortAbs && maxIndex - 1 > nRowResult)
					nRowResult = maxIndex - 1;
				sortRange.setRow2(nRowResult);
			}

			boolean bCalcNecessary = false;

			// Merged cells (code 62) or array formulas (code 63) in the range stop the sort. If
			// any formula sits in a key row or column, the book is recalculated first so the
			// comparison sees current results.
			CellRangeIterator ci = new CellRangeIterator(this, sortRange);
			if (ci.getFirst()) {
				do {
					if (ci.m_cell.m_format.m_bMergeCells)
						throw new CellException((short) 62);
					if (ci.m_cell.isFormula()) {
						if (ci.m_cell.isArrayFormula()) {
							throw new CellException((short) 63);
						}
						if (!bCalcNecessary) {
							int relIndex = sortAbs ? ci.m_nCol - nCol11 : ci.m_nRow
									- nRow11;
							relIndex++;
							for (int i = 0; i < sortKeyCount; i++) {
								if (Math.abs(tsort[i]) == relIndex) {
									bCalcNecessary = true;
									break;
								}
							}
						}
					}
				} while (ci.getNext());
			}
			if (bCalcNecessary) {
				m_book.checkRecalc(true);
			}
			int nCnt1 = sortRange.getNrRows();
			int nCnt2 = sortRange.getNrCols();
			int nSortMax = sortAbs ? nCnt1 : nCnt2;

			try {
				// sortOrder starts as the positions p0 upward, and mergeSort reorders it so that
				// sortOrder[i] is the old position whose cells go to p0 + i. Example with sortAbs
				// true: rows 5 to 7 holding 30, 10, 20 in the key column give {6, 7, 5}.
				sortOrder = new int[nSortMax];
				SheetCell[] temprow = new SheetCell[nSortMax];
				// Every row and column slot in the range is grown first so putCell and setCell can
				// write any position.
				growRows(sortRange.getRow2());
				for (int nRow = sortRange.getRow1(); nRow <= sortRange.getRow2(); nRow++) {
					initRow(nRow).growCells(sortRange.getCol2());
				}
				int p0 = sortAbs ? sortRange.getRow1() : sortRange.getCol1();
				for (int i = 0; i < nSortMax; i++)
					sortOrder[i] = p0 + i;
				// reorder the positions by the sort keys
				if (nSortMax > 1)
					mergeSort(sortOrder.clone(), sortOrder, 0, nSortMax);

				RelatedBooks bookChangeTracker = m_book.m_relatedBooks;
				SingleCellLinks singleCellLinks = SingleCellLinks
						.getSingleCellLinks(this, sortRange);

				int changeCount = bookChangeTracker.getNewChangeCount();

				boolean bClearCells = false;
				boolean stableCells = false;
				// stableCells and bClearCells record whether cells with change count 1 or less
				// were moved or empty slots were shifted; the change tracker is told at the end.
				boolean clearsStable = bookChangeTracker.m_iCellsClearedChangeCount <= 1;

				// Per column, cells are gathered into temprow in the new order and written back
				// only where the position changes. Each moved cell gets its new position and
				// change count, and hyperlinks move with it. In the last column, rows where an
				// empty slot landed are shrunk.
				if (sortAbs) {
					for (int c = sortRange.getCol1(); c <= sortRange.getCol2(); c++) {
						for (int i = 0; i < nCnt1; i++)
							temprow[i] = getCell(sortOrder[i], c);
						if (c < sortRange.getCol2()) {
							for (int i = 0; i < nCnt1; i++) {
								if (p0 + i != sortOrder[i]) {
									SheetCell obj = temprow[i];
									if (obj != null) {
										if (obj.getLastChangeCount() <= 1)
											stableCells = true;
										obj.setRC(p0 + i, c);
										obj.setLastChangeCount(changeCount );
									} else {
										bClearCells = true;
										if (clearsStable)
											stableCells = true;
									}
									putCell(p0 + i, c, obj);
									if (singleCellLinks != null)
										singleCellLinks.moveLinkWithCell(obj, p0
												+ i, c);
								}
							}
						} else {
							for (int i = 0; i < nCnt1; i++) {
								if (p0 + i != sortOrder[i]) {
									SheetCell obj = temprow[i];
									if (obj != null) {
										if (obj.getLastChangeCount() <= 1)
											stableCells = true;
										obj.setRC(p0 + i, c);
										obj.setLastChangeCount(changeCount );
									} else {
										bClearCells = true;
										if (clearsStable)
											stableCells = true;
									}
									putCell(p0 + i, c, obj);
									if (obj == null) {
										CellArray r = getRow(p0 + i);
										r.shrink();
									}
									if (singleCellLinks != null)
										singleCellLinks.moveLinkWithCell(obj, p0
												+ i, c);
								}
							}
						}
					}
				} else {
					for (int r = sortRange.getRow1(); r <= sortRange.getRow2(); r++) {
						CellArray rowData = getRow(r);
						for (int i = 0; i < nCnt2; i++) {
							temprow[i] = rowData.getCell(sortOrder[i]);
						}
						for (int i = 0; i < nCnt2; i++) {
							if (p0 + i != sortOrder[i]) {
								SheetCell obj = temprow[i];
								if (obj != null) {
									if (obj.getLastChangeCount() <= 1)
										stableCells = true;
									obj.setRC(r, p0 + i);
									obj.setLastChangeCount(changeCount );
								} else {
									bClearCells = true;
									if (clearsStable)
										stableCells = true;
								}
								rowData.setCell(p0 + i, obj);
								if (singleCellLinks != null)
									singleCellLinks.moveLinkWithCell(obj, r, p0 + i);
							}
						}
						rowData.shrink();
					}
				}
				super.shrink();
				updateRows(sortRange.getRow1(), sortRange.getRow2(), false, true);
				if (stableCells)
					bookChangeTracker.setLookAtStableCells();
				if (bClearCells)
					bookChangeTracker.clearedCells();

			} catch (OutOfMemoryError e) {
				// The book is compacted before the OutOfMemoryError is rethrown.
				m_book.compactAndShrink();
				throw e;
			} finally {
				this.sortRange = null;
				sortIndexes = null;
				sortOrder = null;
				sortKeys = null;
				formulaArea = null;
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}


	public CharBuffer unparse(SheetCell cell, int nRow, int nCol,
			LocaleInfo pc) {
		return m_book.getCalcEngine().unparse(cell.getFormula(),
				m_book,
				this,
				nRow,
				nCol,
				pc);
	}


	public void updateRows(int r1, int r2, boolean bSortOfClearRows,
			boolean bSetModified) {
		updateRows(r1, r2, bSortOfClearRows, bSetModified, true);
	}


	public void updateRows(int r1, int r2, int one, int two,
			boolean bSortOfClearRows, boolean bSetModified) {
		updateRows(r1, r2, one, two, bSortOfClearRows, bSetModified, true);
	}


	public void updateRows(int r1, int r2, boolean bSortOfClearRows,
			boolean bSetModified, boolean bInAction) {
		updateRows(r1, r2, 32,
				3, bSortOfClearRows,
				bSetModified, bInAction);
	}


	/**
	 * With bSetModified the dirty row range is widened, and bInAction marks the book modified. A
	 * sheet with a nonnegative index notifies the book over rows r1 to r2 across all columns.
	 * bSortOfClearRows adds 0x10 to the second code.
	 */
	public void updateRows(int r1, int r2, int one, int two,
			boolean bSortOfClearRows, boolean bSetModified, boolean bInAction) {
		if (bSetModified) {
			extendDirtyRange(r1, r2);
		}

		if (bInAction)
			m_book.modified(false);

		if (sheetIndex >= 0) {
			if (bSortOfClearRows) {
				two |= 0x10;
			}
			m_book.notifyModified(one, two, sheetIndex, r1, 0, sheetIndex, r2,
					32767);
		}
	}


	/**
	 * Fields are separated by commas, and rows end with a line feed into the buffer or CR LF into
	 * the stream.
	 */
	public void writeTabbedText(int r1, int c1, int r2, int c2, boolean useCellText,
			ByteSink stream, CharBuffer charBuffer, short type) throws Exception {
		com.mirafen.util.TextConverter converter = charBuffer != null ? null
				: com.mirafen.util.LocaleUtil.getTextConverter(type);
		TArea a = new TArea(r1, c1, r2, c2);
		com.mirafen.util.FormatOutput buf = new com.mirafen.util.FormatOutput();
		byte[] bz = new byte[48];
		// A whole-row range shrinks to the used columns, or to the active range when it is also
		// whole-column. A whole-column range drops trailing rows with no cell in those columns.
		boolean wholeRows = a.isWholeRows();
		boolean wholeCols = a.isWholeCols();
		int lastRow = m_rows.getSize() - 1;
		if (lastRow > a.getRow2())
			lastRow = a.getRow2();
		if (wholeRows) {
			if (wholeCols) {
				getActiveRange(a);
			} else {
				a.setCols(0, -1);
				for (int r = a.getRow1(); r <= lastRow; r++) {
					CellArray rowData = getRow(r);
					if (rowData != null) {
						int nCol = rowData.getCell2();
						if (nCol > a.getCol2())
							a.setCol2(nCol);
					}
				}
			}
		} else if (wholeCols) {
			// drop trailing rows that have no cell in the columns
			for (; lastRow > a.getRow1(); lastRow--) {
				CellArray rowData = getRow(lastRow);
				if (rowData != null) {
					SheetCell cell = null;
					for (int col = a.getCol1(); col <= a.getCol2(); col++) {
						cell = rowData.getCell(col);
						if (cell != null)
							break;
					}
					if (cell != null)
						break;
				}
			}
			a.setRow2(lastRow);
		}
		if (a.isInvalid())
			a.set(0, 0, -1, -1);
		// With a stream, whatever bytes fromUnicode produces for empty input are written first. A
		// negative count means bz was too small, and a larger array is made from the size the
		// null-target call returns.
		int off = 0;
		if (converter != null)
			off += converter.fromUnicode(bz, buf, 0, 0);
		if (off < 0) {
			bz = new byte[converter.fromUnicode(null, buf, 0, 0)];
			off = converter.fromUnicode(bz, buf, 0, 0);
		}
		if (off > 0)
			stream.write(bz, 0, off);
		for (int r = a.getRow1(); r <= a.getRow2(); r++) {
			CellArray rowData = getRow(r);
			for (int c = a.getCol1();; c++) {
				if (rowData != null) {
					SheetCell cell = rowData.getCell(c);
					if (cell != null) {
						if (useCellText)
							cell.getText(buf, getGroup());
						else
							cell.m_format.m_valueFormat.format(getGroup(),
									cell,
									buf);
						// double embedded quotes, quote values containing commas
						int n = 0;
						// Each double quote is doubled, then a value containing a comma is
						// enclosed in quotes. Example: a"b,c becomes "a""b,c".
						for (;;) {
							n = buf.findChar(n, '"');
							if (n++ == -1)
								break;
							buf.insert("\"", n++);
						}
						if (buf.findChar(0, ',') != -1) {
							buf.insert("\"", 0);
							buf.append("\"");
						}
						if (charBuffer != null) {
						    charBuffer.fastGrowSize(buf.m_nLength);
							charBuffer.append(buf);
						} else {
							int l = buf.getLength();
							int cnt = converter.continueFromUnicode(bz, buf, 0, l);
							if (cnt < 0) {
								bz = new byte[converter.continueFromUnicode(null, buf, 0,
										l)];
								cnt = converter.continueFromUnicode(bz, buf, 0, l);
							}
							stream.write(bz, 0, cnt);
						}
					}
				}
				// A separator follows every column except the last, so empty cells still keep
				// their place.
				if (c == a.getCol2())
					break;
				if (charBuffer != null)
				    charBuffer.append(',');
				else {
					buf.clear();
					buf.append(',');
					stream.write(bz, 0, converter.continueFromUnicode(bz, buf, 0, 1));
				}
			}
			if (charBuffer != null)
			    charBuffer.append('\n');
			else {
				buf.clear();
				buf.append('\r');
				buf.append('\n');
				stream.write(bz, 0, converter.continueFromUnicode(bz, buf, 0, 2));
			}
		}
	}


	/**
	 * Copies the whole row info chain from src with the book's null copy info.
	 */
	public void copyRowInfo(Sheet src, int deltaRow, int deltaCol)
			throws CellException {
		m_rowInfo.copy(src.m_rowInfo, m_book.getNullCopyInfo());
	}


	public void copyColumnInfo(Sheet src, int deltaRow, int deltaCol)
			throws CellException {
		m_colInfo.copy(src.m_colInfo, m_book.getNullCopyInfo());
	}


	/**
	 * Called by both constructors. Sets up the shared parser and the three getTmpFormat cache
	 * slots, each with its own SharedCellFormat.
	 */
	private void initFormats() {
		m_tmpStringParser = new com.mirafen.util.StringParser(m_book.getGroup());
		rowFormats = new SharedCellFormat[3];
		cachedFormatSources = new SharedCellFormat[3];
		cacheCols = new SharedCellFormat[3];
		for (int i = 0; i < 3; i++)
			rowFormats[i] = new SharedCellFormat();
	}


	/**
	 * Pools and collections come first, then m_book is set. The view info collection follows,
	 * since its constructor reads m_book.headlessViewInfo. Row and column info, print info and the
	 * default format come last.
	 */
	protected Sheet(Book wb, int sheetIndex, boolean neverRecalc) {
		super(wb, sheetIndex, neverRecalc);
		drawingPool = new com.mirafen.util.ObjectPool() {
			protected PooledObject createObject() {
				com.mirafen.drawing.DrawingGroup drawingGroupImpl = m_book.getDrawingGroupImpl();
				FormControlDrawing action = new FormControlDrawing(getDrawingClient(),
						drawingGroupImpl);
				if (isChartSheet())
					action.setTransient(true);
				drawingGroupImpl.addDrawing(action);
				return action;
			}

			protected DrawingClient getOwner() {
				return getDrawingClient();
			}
		};
		hyperlinks = new Hyperlink.Array();
		// The pivot range and shape element classes are looked up once and kept in static fields.
		pivotRanges = new com.mirafen.util.Array(pivotRangeImplClass == null ? (pivotRangeImplClass = SheetErrorTypes.class$("pivot.PivotRangeImpl"))
				: pivotRangeImplClass);
		autoFilterPool = new com.mirafen.util.ObjectPool() {
			protected com.mirafen.util.PooledObject createObject() {
				return new SheetAutoFilter(Sheet.this);
			}
		};
		m_shapes = new com.mirafen.util.Array(shapeImplClass == null ? (shapeImplClass = SheetErrorTypes.class$("com.mirafen.drawing.ShapeImpl"))
				: shapeImplClass);
		m_anchors = new AnchorCollection();
		m_anchorsEx = new AnchorCollection();
		this.m_book = wb;
		viewInfos = new SheetViewInfoCollection();
		// The other names of the view info collection are the same object.
		viewInfoCollection = sheetViewInfos = sheetViews = checkLocked = viewInfos;
		drawingHolder = drawingPool;
		initFormats();
		this.neverRecalc = neverRecalc;
		this.sheetIndex = sheetIndex;
		// Both names start empty; initSheet replaces them with free generated names.
		codeName = sheetName = "";
		m_rowInfo = new RowColInfoChain(this, false);
		m_colInfo = new RowColInfoChain(this, true);
		initRowColInfo();
		printInfo = new PrintInfo(this);
		ensureDefaultFormat();
		invalidateCalcChain();
	}


	/** A copy of this sheet is a sheet of this class, made by the constructor below. */
	@Override
	protected com.mirafen.util.Copyable newInstanceEx(com.mirafen.util.ComputeContext context) {
		return new Sheet(this, context);
	}

	/**
	 * m_book is the destination copy of the source book in the context. Outside undo, names are
	 * taken from the source sheet and neverRecalc from the destination book.
	 */
	protected Sheet(Sheet clones, com.mirafen.util.ComputeContext context) {
		super(clones, context);
		drawingPool = new com.mirafen.util.ObjectPool() {
			protected PooledObject createObject() {
				com.mirafen.drawing.DrawingGroup drawingGroupImpl = m_book.getDrawingGroupImpl();
				FormControlDrawing action = new FormControlDrawing(getDrawingClient(),
						drawingGroupImpl);
				if (isChartSheet())
					action.setTransient(true);
				drawingGroupImpl.addDrawing(action);
				return action;
			}

			protected DrawingClient getOwner() {
				return getDrawingClient();
			}
		};
		hyperlinks = new Hyperlink.Array();
		pivotRanges = new com.mirafen.util.Array(pivotRangeImplClass == null ? (pivotRangeImplClass = SheetErrorTypes.class$("pivot.PivotRangeImpl"))
				: pivotRangeImplClass);
		autoFilterPool = new com.mirafen.util.ObjectPool() {
			protected com.mirafen.util.PooledObject createObject() {
				return new SheetAutoFilter(Sheet.this);
			}
		};
		m_shapes = new com.mirafen.util.Array(shapeImplClass == null ? (shapeImplClass = SheetErrorTypes.class$("com.mirafen.drawing.ShapeImpl"))
				: shapeImplClass);
		m_anchors = new AnchorCollection();
		m_anchorsEx = new AnchorCollection();
		m_book = (Book) clones.m_book.getDstCopy(context);
		viewInfos = new SheetViewInfoCollection();
		// The other names of the view info collection are the same object.
		viewInfoCollection = sheetViewInfos = sheetViews = checkLocked = viewInfos;
		drawingHolder = drawingPool;
		initFormats();
		if (!context.isUndo()) {
			neverRecalc = m_book.m_bNeverRecalc;
			sheetName = clones.sheetName;
			codeName = clones.codeName;
		}
	}

  SharedCellFormat[] m_cachedFormats;

  // cell that was pushed out by the last newCell call
  private SheetCell m_replacedCell;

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

  FormatHolder m_entry;

  boolean m_fullFlag;

  private int m_calcLimit = 255;

  String m_tag;

  private final SheetCell.Factory m_cellFactory = new SheetCell.Factory();

  int m_fullCount;

  private com.mirafen.util.Array m_nameList;

  private boolean m_sheetNameChecked;


  /**
   * Visits every formula cell row by row, checking for interrupts between rows when asked. With
   * bForce, formulas in shapes and conditional formats are also marked used with the given reason.
   * A book without a group does nothing.
   */
  void recalcRange(boolean bForce, boolean bCreateArray, boolean bInterruptible, short fromReason) throws InterruptedException
  {
    CellGroup group = m_book.getGroup();
    if (group == null)
      return;

    int nRows = getRowCount();
    for (int row = 0; row < nRows; row++) {
      CellArray qe = m_rows.get(row);
      if (qe == null)
        continue;

      if (bInterruptible && group != null)
        group.checkForInterrupt();

      int nCols = qe.getColCount();
      SheetCell[] cells = qe.m_cells;
      for (int col = 0; col < nCols; col++) {
        SheetCell cell = cells[col];
        if (cell != null && cell.isFormula())
          cell.visitFormula(bForce, bCreateArray);
      }
    }

    if (bForce) {
      if (hasDrawing()) {
        ShapeDrawing drawingImpl = getDrawingImpl();
        for (int i = 0; i < drawingImpl.getShapeCount(); i++) {
          ShapeImpl shape = drawingImpl.getShapeImpl(i);
          if (shape.m_cd != null)
            shape.m_cd.markFormulasUsed(fromReason);

        }

      }

      int nRanges = getConditionalFormatInfoCount();
      while (true) {
        if (nRanges <= 0)
          break;

        nRanges--;
        NB ranges = getConditionalFormatInfo(nRanges);
        ranges.setAllFormulasAsUsed();
      }
    }
  }


  /**
   * Marks what the sheet refers to as used: cell formats, shape fonts, row and column formats, the
   * three header formats and pivot ranges. The header formats from ensureDefaultFormat must exist.
   */
  public void setUsed()
  {
    CellRangeIterator iter = new CellRangeIterator(this);
    if (iter.getFirst()) {
      do {
        iter.m_cell.setUsed();
      }
      while (iter.getNext());
    }

    if (hasDrawing()) {
      ShapeDrawing drawingImpl = getDrawingImpl();
      for (int i = 0; i < drawingImpl.getShapeCount(); i++) {
        drawingImpl.getShapeImpl(i).m_cd.applyFontsAsUsed();
      }
    }

    m_rowInfo.moveFirst();
    do
      m_rowInfo.current.getFormat().setUsed();
    while (m_rowInfo.moveNext());

    m_colInfo.moveFirst();
    do
      m_colInfo.current.getFormat().setUsed();
    while (m_colInfo.moveNext());

    blankFormat.setUsed();
    blankRowFormat.setUsed();
    blankColFormat.setUsed();
    for (int i = 0; i < getPivotRangeCount(); i++)
      getPivotRangeImpl(i).setUsed();
  }


  void initRowColInfo()
  {
    // Row defaults cover rows up to 1073741823 and column defaults columns up to 32767 with the
    // sizes shown; every row is marked dirty.
    m_rowInfo.initDefaults(1073741823, 255, 255, true);
    m_colInfo.initDefaults(32767, 2342, 1860, false);
    extendDirtyRange(0, 1073741823);
  }


  void initSheet(boolean bStandard)
  {
    // Resets protection (off, flags 17408, no password), the headless view, print settings and the
    // header formats, then picks a free code name and sheet name. Each of the four selections with
    // no area gets cell (0,0).
    SheetViewInfo svi = getHeadlessSheetViewInfo();

    initRowColInfo();
    m_fullCount = 0;
    defaultFlags2 = 0;
    protectionEnabled = false;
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


  /**
   * With bInitAll, row and column info, header texts, print info, both names and the name list are
   * reset as well.
   */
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


  void setRow(int row, CellArray qe)
  {
    m_rows.setObject(row, qe);
  }


  /**
   * Writes straight into the row's slot array. The row must exist and be wide enough, and no dirty
   * marking or notification happens.
   */
  void putCell(int row, int col, SheetCell cell)
  {
    CellArray qe = m_rows.get(row);
    qe.m_cells[col] = cell;
  }


  public void clearCell(int row, int col)
  {
    CellArray qe = m_rows.get(row);
    if (qe != null && qe.getCell(col) != null)
      putCell(row, col, null);
  }


  /**
   * Ensures m_rows has a slot for row nRows; it only grows.
   */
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


  /**
   * Acts only when the name differs, comparing null-safely. bModify marks the book modified and
   * notifies it for a sheet with a nonnegative index. bAdjustNamedFormulas also runs handleRename
   * and invalidates the calc chain.
   */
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
          handleRename();
          invalidateCalcChain();
        }
      }
    }
  }


  /**
   * Builds one format from the book's first font, default value format and validation rule,
   * registers it in the book's format table and uses it for all three header formats. Nothing
   * happens once blankFormat exists.
   */
  void ensureDefaultFormat()
  {
    if (this.blankFormat == null) {
      SharedCellFormat format = new SharedCellFormat();
      format.initialize(m_book.getFont(0), m_book.getDefaultValueFormat(), m_book.getDefaultValidationRule(), false, false, false, false,
        4095, null, (short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, false, true, false, false, true, false, 0, 14, 0, false);

      format = m_book.getFormat(m_book.m_formats.makeNewIndex(format));

      this.blankColFormat = format;
      this.blankRowFormat = format;
      this.blankFormat = format;
    }
  }


  /**
   * A default column format yields the row format. When both differ from the default and from each
   * other, a clone of the column format is merged with the row format and registered through
   * newFormat. Unlike getTmpFormat, the result is never a cache slot.
   */
  SharedCellFormat mergeFormat(SharedCellFormat rowFormat, SharedCellFormat colFormat)
  {
    if (colFormat == m_book.getDefaultFormat()) {
      colFormat = rowFormat;
    } else if ((rowFormat != m_book.getDefaultFormat()) && (rowFormat != colFormat)) {
      SharedCellFormat copy = (SharedCellFormat) colFormat.clone(m_book.getNullCopyInfo());
      copy.mergeFrom(rowFormat);
      colFormat = m_book.newFormat(copy);
    }

    return colFormat;
  }


  SharedCellFormat getCellFormat2(int row, int col)
  {
    SharedCellFormat rowFormat = m_rowInfo.getInfo(row).getFormat();
    SharedCellFormat colFormat = m_colInfo.getInfo(col).getFormat();
    return mergeFormat(rowFormat, colFormat);
  }


  /**
   * Ensures the row, keeps a plain existing cell (factory.isPlain) in place, and otherwise creates
   * one with the factory, keeping the old cell's format. A new cell gets the merged row and column
   * format with bBorrowFormat, else the default. Each call stamps a fresh change count, and a
   * followed-hyperlink flag survives replacement.
   */
  public SheetCell newCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows, SheetCell.Factory factory)
  {
    CellArray qe = initRow(row);

    SheetCell cellOld = qe.getCell(col);
    SheetCell cellNew = cellOld;

    this.m_replacedCell = null;

    RelatedBooks bct = m_book.m_relatedBooks;

    // When the cell being replaced, or the cleared-cells count for an empty slot, is 1 or less,
    // the tracker is told to look at stable cells.
    int nChangeCountOld = cellOld == null ? bct.m_iCellsClearedChangeCount : cellOld.getLastChangeCount();
    if (nChangeCountOld <= 1)
    {
      bct.setLookAtStableCells();
    }

    // With bReplaceSpecial a cell carrying a validation formula is never reused. It is kept in
    // m_replacedCell so enter can put it back, and its slot is set to null instead of cleared.
    if ((cellNew != null) && (bReplaceSpecial) && (cellNew.hasValidationFormula())) {
      this.m_replacedCell = cellNew;
      cellNew = null;
    }

    if ((cellNew == null) || (!factory.isPlain(cellNew))) {
      SharedCellFormat format = cellOld == null ? bBorrowFormat ? getCellFormat2(row, col) : m_book.getDefaultFormat() : cellOld.getFormat();

      cellNew = factory.create(this, format, row, col);
      if (cellOld != null) {
        if (this.m_replacedCell != null) {
          qe.setCell(col, null);
        } else {
          qe.clear(col);
        }
        invalidateCalcChain();
      } else {
        qe.ensureSize(col);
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

    this.notifyCellsChanged();
    return cellNew;
  }


  public SheetCell newCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows)
  {
    return newCell(row, col, bReplaceSpecial, bBorrowFormat, bUpdateRows, this.m_cellFactory);
  }


  public SheetCell newCalcCell(int row, int col, boolean bReplaceSpecial, boolean bBorrowFormat, boolean bUpdateRows)
  {
    return newCell(row, col, bReplaceSpecial, bBorrowFormat, bUpdateRows, this.m_book.getCalcEngine().getCellFactory());
  }


  /**
   * For a merged cell the dirty range extends to the merge's last row.
   */
  private void updateRowsForCell(int row1, int col, SheetCell cell)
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


  /**
   * Returns the one shared holder, cleared; a caller finishes with it before the next initEntry.
   */
  FormatHolder initEntry() {
    if (this.m_entry == null) {
      this.m_entry = new FormatHolder();
    }
    this.m_entry.clear();
    return this.m_entry;
  }


  void invalidateColumn(int col, boolean bEntireColumn)
  {
    m_colInfo.delete(col);
    if (bEntireColumn)
      invalidateAll(false, false);
  }


  void invalidateRow(int row, boolean bEntireRow)
  {
    m_rowInfo.delete(row);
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


  /**
   * Sends a whole-sheet notification with codes 4 and 0, or 12 and 128 when formula cells are
   * included.
   */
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


  /**
   * Orders the pair, then widens the tracked range: activeAnchorRow keeps the lowest dirty row and
   * activeAnchorCol the highest. resetDirtyRange sets 1073741823 and 0, so any call widens them.
   * Example: after a reset, extendDirtyRange(9, 4) leaves 4 and 9.
   */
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


  void setColumnInfo(int col, int nWidth, boolean bHidden, int nHighUsed, SharedCellFormat format, int nFlags, boolean bAdjustToCol, boolean bAfterImport) throws CellException
  {
    this.m_book.modified(false);
    this.m_colInfo.setInfo(col, nWidth, bHidden, false, nHighUsed, format, nFlags, bAdjustToCol, bAfterImport);
  }


  /**
   * The recalc-check counter and the fixup bracket surround the change. invalidateAll with true
   * widens the dirty range to every row.
   */
  public void setColWidth(int col, int nWidth, int nPromptID, boolean bPeek) throws CellException
  {
    this.m_book.incrementCheckRecalc();
    beginFixup(false, true, 0, col);
    this.m_colInfo.setSize(col, nWidth, nPromptID, bPeek, false);
    invalidateAll(false, true);
    endFixup(false, true, 0, col);
    this.m_book.decrementCheckRecalc();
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


  public void setRowInfo(int row, int nHeight, boolean bHidden, boolean bCollapsed, int nOutlineLevel, SharedCellFormat format, int nFlags, boolean bAdjustToRow, boolean bAfterImport)
    throws CellException
  {
    this.m_book.modified(false);
    this.m_rowInfo.setInfo(row, nHeight, bHidden, bCollapsed, nOutlineLevel, format, nFlags, bAdjustToRow, bAfterImport);
  }


  public void setRowHeight(int row, int nHeight, int nPromptID, boolean bPeek, boolean bFromChart)
    throws CellException
  {
    this.m_book.incrementCheckRecalc();
    beginFixup(true, false, row, 0);
    this.m_rowInfo.setSize(row, nHeight, nPromptID, bPeek, bFromChart);
    invalidateAll(false, bFromChart);
    endFixup(true, false, row, 0);
    this.m_book.decrementCheckRecalc();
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
    // While a data filter is hiding rows, rows can be hidden but not shown; unhiding then does
    // nothing.
    if ((bHidden) || (!hasDataFilter()) || (!getDataFilter().isHidingData()))
      setRowHiddenDirect(row, nPromptID, bHidden);
  }


  public void setRowHiddenDirect(int row, int nPromptID, boolean bHidden)
    throws CellException
  {
    beginFixup(true, false, row, 0);
    this.m_rowInfo.setHidden(row, nPromptID, bHidden);
    // Showing a row widens the dirty range to all rows; hiding does not.
    invalidateAll(false, !bHidden);
    endFixup(true, false, row, 0);
  }


  boolean isValueCell(int row, int col)
  {
    SheetCell cell = this.getCell(row, col);
    return cell != null && cell.isValue();
  }


  void updateRow(int row1, boolean bUp, boolean bFinal)
  {
    int row2 = row1;
    updateRows(row1, row2, bUp, bFinal);
  }


  // Returns the formula to place at (row, col) when copying the given cell; array formulas
  // are clipped to the source and destination bounds.
  private Formula getFormulaForCopy(int row, int col, SheetCell cell, CopyContext context)
  {
    // Plain formulas are cloned. An array whose area holds the target on the same sheet is shared.
    // Otherwise the array is clipped to m_srcBounds; a non-top-left cell reuses the formula
    // already at its top-left target. The top-left gets a clone whose range starts at the target,
    // clipped to m_destBounds. Example: array (2,2)-(3,3) copied to (10,5) becomes (10,5)-(11,6).
    Formula formula = cell.getFormula();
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


  /**
   * Fills only empty slots in the block with value-less cells of the given format and one shared
   * change count; existing cells stay as they are.
   */
  public void createNewValueCells(int row1, int col1, int row2, int col2, SharedCellFormat format)
  {
    int nChangeCount = this.m_book.m_relatedBooks.getNewChangeCount();
    growRows(row2);
    for (int row = row1; row <= row2; row++) {
      CellArray qe = initRow(row);
      qe.growCells(col2);
      SheetCell[] cells = qe.m_cells;
      for (int col = col1; col <= col2; col++)
        if (cells[col] == null)
        {
          SheetCell cell = new SheetCell(this, format);
          cells[col] = cell;
          cell.setLastChangeCount(nChangeCount);
        }
    }
  }


  void clearRow(int row)
  {
    if (row <= getRow2())
    {
      CellArray qe = getRow(row);
      if (qe != null) {
        setRow(row, (CellArray)null);
      }
    }
  }


  /**
   * Deleting rows moves everything below the block up by its height, and deleting columns moves
   * everything to its right left. Example: deleting rows 3 to 5 moves rows 6 onward by -3. The
   * asserts reject deleting every row or every column.
   */
  public void deleteCells(Axis bHorizontal, int top, int left, int bottom, int right)
    throws ShapeException, EditException, EntryParseException, CellException
  {
    assert (((bottom >= top) && (top >= 0) && (bottom <= 1073741823)));
    assert (((right >= left) && (left >= 0) && (right <= 32767)));
    assert (((bHorizontal != Axis.ROWS) || ((top > 0) || (bottom < 1073741823))));
    assert (((bHorizontal != Axis.COLUMNS) || ((left > 0) || (right < 32767))));

    assert (((bHorizontal == Axis.ROWS) || (bHorizontal == Axis.COLUMNS)));

    if (bHorizontal == Axis.ROWS)
    {
      move(bottom + 1, left, 1073741823, right, top - bottom - 1, 0, false, true, true, false, 0);
    }
    else
    {
      move(top, right + 1, bottom, 32767, 0, left - right - 1, false, true, true, false, 0);
    }
  }


  boolean isFormatUsedByColumns(SharedCellFormat format)
  {
    RowColInfo info = this.m_colInfo.getFirstInfo();
    do
      if (format == info.getFormat())
        return true;
    while ((info = info.next) != null);
    return false;
  }


  /**
   * Builds the _Move, which classifies anchors and may throw; finishMove or cleanupMove must
   * follow. xRel is the row offset and yRel the column offset. bWarnOnDelete becomes add,
   * bThrowOnLockedCells move, bAdjustformulas pageBreaks and bMoveFormatOnly checkPartialChange.
   */
  public void prepareForMove(int row1, int col1, int row2, int col2, int xRel, int yRel, boolean bWarnOnDelete, boolean bThrowOnLockedCells, boolean bAdjustformulas, boolean bMoveFormatOnly, int nFlags)
    throws EditException
  {
    this.m_move = new _Move(row1, col1, row2, col2, xRel, yRel, bWarnOnDelete, bThrowOnLockedCells, bAdjustformulas, bMoveFormatOnly, nFlags);
  }


  public void cleanupMove()
  {
    if (this.m_move != null) {
      this.m_move.releaseHits();
      this.m_move = null;
    }
  }


  public void move(int row1, int col1, int row2, int col2, int xRel, int yRel, boolean bWarnOnDelete, boolean bThrowOnLockedCells, boolean bAdjustformulas, boolean bMoveFormatOnly, int nFlags)
    throws ShapeException, EditException, EntryParseException, CellException
  {
    prepareForMove(row1, col1, row2, col2, xRel, yRel, bWarnOnDelete, bThrowOnLockedCells, bAdjustformulas, bMoveFormatOnly, nFlags);
    finishMove();
  }


  public void finishMove()
    throws ShapeException, EditException, EntryParseException, CellException
  {
    this.m_move.applyMove();
    cleanupMove();
  }


  void addConditionalFormats(ConditionalFormat[] formats, TAreaConst[] regions)
  {
    // Null or empty formats, or null regions, do nothing. A region whose formats equal the new
    // list is reused; otherwise a new region is created and appended. The combined areas then go
    // to setRegion.
    if ((formats == null) || (formats.length == 0) || (regions == null)) return;

    NB ranges = null;
    int nRanges = getConditionalFormatInfoCount();
    for (int i = 0; i < nRanges; i++) {
      NB tmp = getConditionalFormatInfo(i);
      if (tmp.equals(formats)) {
        ranges = tmp;
        break;
      }
    }
    if (ranges == null) {
      ranges = NB.create(this);
      for (int i = 0; i < formats.length; i++) {
        ranges.add(formats[i]);
      }
      this.m_conditionalFormatInfos.add(ranges);
    }

    Region range = new Region();
    for (int i = 0; i < regions.length; i++) {
      range.add(regions[i]);
    }
    ranges.setRegion(range);
  }

   SharedCellFormat[] cellFormats;

   short[] tempShort = new short[1];

   private int updateCount;

   int flags;

   int charWidth = 7;

   int dpiX = 96;

   int dpiY = 96;

   private int optionMask = 255;

   private com.mirafen.util.ObjectTable primaryTable;

   private com.mirafen.util.Array auxItems;

   private com.mirafen.util.Array extraItems;

   private com.mirafen.util.ObjectTable secondaryTable;

   CellFormat hyperlinkFormat;

   boolean suppressInvalidation;


   void importText(RangeRef ref, CharReader reader, boolean noFormat, boolean reuseCells) throws Exception {
      // Tabs delimit fields unless the text holds more commas than tabs
      char delim = '\t';
      // quoteCount counts tabs up and commas down over all lines, ignoring quotes, and a negative
      // total picks the comma. Example: 3 tabs and 5 commas use commas.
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
      // A second pass counts lines and the most fields on any line, honoring quotes, to size ref.
      // A CR LF pair ends one line.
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

      ref.setRow2(ref.getRow1() + rowCount - 1);
      ref.setCol2(ref.getCol1() + colCount - 1);
      if (rowCount == 0) {
         return;
      }

      // A target past the sheet limits raises CellException 28 before anything is cleared.
      if (ref.getRow2() > 1073741823 || ref.getCol2() > 32767) {
         throwSXException((short) 28);
      }

      char[] buffer = new char[32768];
      short[] formatIndex = new short[1];
      // The target is cleared first with lock flags 7, clear flag 7 when reusing cells and 6
      // otherwise, and keepRowColFormats equal to noFormat.
      this.clear(ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2(), false, (short)7, reuseCells ? (short)7 : (short)6, noFormat);
      boolean done = false;
      StringParser parser = this.getGroup().getStringParser();
      Book book = this.m_book;
      int changeCount = book.m_relatedBooks.getNewChangeCount();

      try {
         reader.restart();
         this.growRows(ref.getRow2());
         int row = ref.getRow1();
         c = reader.getNextChar();

         while (c != '\0') {
            CellArray rowCells = this.initRow(row);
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

                  // A field longer than 32767 characters raises CellException 25.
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

               // Empty fields leave the cleared cell alone. A leading zero or a column of value
               // format type 8 keeps the text; other fields are tried as numbers first.
               if (len != 0) {
                  boolean keepAsText = this.hasLeadingZero(buffer, len);
                  parser.init(buffer, 0, len);
                  formatIndex[0] = -1;
                  SheetCell cell;
                  // reuseCells builds each cell directly with the merged row and column format and
                  // the import's single change count. Otherwise newCell replaces the cell without
                  // row updates.
                  if (reuseCells) {
                     rowCells.growCells(ref.getCol2());
                     cell = new SheetCell(this, this.getCellFormat2(row, col));
                     cell.setLastChangeCount(changeCount);
                     if (keepAsText || cell.m_format.m_valueFormat.getType() == 8 || !cell.stringToNumber(book.group, parser, noFormat ? null : formatIndex)) {
                        cell.setValue(parser);
                     }

                     rowCells.setCell(col, cell);
                  } else {
                     cell = this.newCell(row, col, false, true, false);
                     if (keepAsText || cell.m_format.m_valueFormat.getType() == 8 || !cell.stringToNumber(book.group, parser, noFormat ? null : formatIndex)) {
                        cell.setValue(parser);
                     }
                  }

                  // A number format recognized while parsing is applied unless noFormat.
                  if (!noFormat && formatIndex[0] >= 0) {
                     ValueFormat valueFormat = book.getValueFormat(formatIndex[0]);
                     if (valueFormat != cell.m_format.m_valueFormat) {
                        this.setValFormat(new TArea(row, col), valueFormat);
                     }
                  }
               }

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

         // done stays false when parsing throws, and the book is then compacted; the parser is
         // returned either way.
         done = true;
      } finally {
         book.group.release(parser);
         if (!done) {
            book.compactAndShrink();
         }

      }

      super.shrink();
   }


   /**
    * True when the first non-space character is '0'. Example: "  007" gives true, while "7" and an
    * empty field give false.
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


   public final CellGroup getGroup() {
      return this.m_book.getGroup();
   }


   public void shrinkRows(int rowStart, int rowEnd) {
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
      int length = high - low;
      // Runs under 7 elements are insertion-sorted in place in dest. Longer runs sort each half
      // with the arrays swapped, so the sorted halves land in src, then merge into dest. Halves
      // already in order are copied directly. Ties take the left element, keeping the order
      // stable. sort passes a clone so both arrays start equal.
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
         if (this.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, low, length);
            return;
         }

         int p = low;
         int q = mid;

         for(int i = low; i < high; ++i) {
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
         this.m_book.invalidateOrder();
      }

   }


   void invalidateCharts() {
      this.m_book.invalidate(32768);
   }


   void invalidateSupBooks() {
      if (!this.suppressInvalidation) {
         this.m_book.invalidateSupBooks();
      }

   }


   /**
    * Evaluates the text as a reference. A single cell, or a one-by-one area, on a known sheet sets
    * refSheet, refRow and refCol; anything else throws through throwBadArgument.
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


   void clearRefCell() {
      this.refSheet = null;
   }


   public SharedCellFormat getTopLeftHeaderFormat() {
      return this.blankFormat;
   }


   public SharedCellFormat getRowHeaderFormat() {
      return this.blankRowFormat;
   }


   public SharedCellFormat getColHeaderFormat() {
      return this.blankColFormat;
   }


   public TArea getMergedCell(int row, int col) {
      return (TArea)this.m_anchors.findItem(row, col, CellAnchor.eMergedCell);
   }


   /**
    * Every cell in the block is created if needed and switched to the merged variant of its
    * format, then a MergedCellShape anchor is inserted. No lock or overlap check runs here; clear
    * only decides whether the rows are marked for update.
    */
   public void mergeCellsDirect(int row1, int col1, int row2, int col2, boolean clear) {
      SheetCell cell;
      for(int row = row1; row <= row2; ++row) {
         for(int col = col1; col <= col2; ++col) {
            cell = this.getCell(row, col);
            if (cell == null) {
               cell = this.newCell(row, col, false, true, false);
            }

            cell.m_format = this.m_book.m_formats.getMergedFormat(cell.m_format, true);
         }
      }

      MergedCellShape anchor = new MergedCellShape(this, row1, col1, row2, col2);
      anchor.insertAnchor(this, false);
      if (clear) {
         this.updateRows(row1, row2, false, false);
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


   public void addConditionalFormatInfo(NB region) {
      this.m_conditionalFormatInfos.add(region);
   }


   public NB getConditionalFormatInfo(int index) {
      return this.m_conditionalFormatInfos.get(index);
   }


   /**
    * First region in index order whose contains2 accepts the area, or null.
    */
   public NB getConditionalFormatInfo(TAreaConst area) {
      int count = this.getConditionalFormatInfoCount();

      for(int i = 0; i < count; ++i) {
         NB region = this.getConditionalFormatInfo(i);
         if (region.contains2(area)) {
            return region;
         }
      }

      return null;
   }


   public int getConditionalFormatInfoCount() {
      return this.m_conditionalFormatInfos.getSize();
   }


   void updateConditionalFormatRows(NB region, boolean flag) {
      int areaCount = region.getAreaCount();

      while(areaCount-- > 0) {
         TAreaConst area = region.getAreaConst(areaCount);
         this.updateRows(area.getRow1(), area.getRow2(), false, false, flag);
      }

   }


   /**
    * The name must be non-empty and the type from -1 to 5, else IllegalArgumentException. Types 3
    * and 4 also need a file name in the link, else EntryParseException. The link is inserted,
    * optionally merged with equal neighbors, and the hyperlink font applied when applyFormat.
    */
   public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String name, int type, String text, boolean applyFormat, boolean mergeAdjacent) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      if (name != null && name.length() >= 1 && type >= -1 && type <= 5) {
         if ((type == 3 || type == 4) && Hyperlink.getFileName(name) == null) {
            throw new EntryParseException(ChartException.eGeneric);
         } else {
            Hyperlink link = new Hyperlink(this, row1, col1, row2, col2, type, name, text);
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


   public Hyperlink addHyperlink(int row1, int col1, int row2, int col2, String name, int type, String text) throws CellException {
      return this.addHyperlink(row1, col1, row2, col2, name, type, text, true, false);
   }


   public int getHyperlinkCount() {
      return this.hyperlinks.getSize();
   }


   public Hyperlink getHyperlink(int index) {
      return (Hyperlink)this.hyperlinks.getObject(index);
   }


   public com.mirafen.ss.Hyperlink[] getHyperlinks() {
      com.mirafen.ss.Hyperlink[] result = null;
      int count = this.getHyperlinkCount();
      if (count > 0) {
         result = new com.mirafen.ss.Hyperlink[count];

         for(int i = 0; i < count; ++i) {
            result[i] = this.getHyperlink(i).getAPI();
         }
      }

      return result;
   }


   public SingleCellLinks getHyperlinks(int row1, int col1, int row2, int col2) {
      return SingleCellLinks.getHyperlinks(this, row1, col1, row2, col2);
   }


   public SingleCellLinks getHyperlinks(TAreaConst area) {
      return this.getHyperlinks(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
   }


   // Removes links touching the area; with keepOutside, the parts outside it are added back
   private void doRemoveHyperlinks(boolean keepOutside, final int row1, final int col1, final int row2, final int col2) {
      java.util.Iterator it = Iterators.select(this.hyperlinks.iterator(), new Iterators.Selector() {
         public boolean select(Object o) {
            return ((Hyperlink)o).getBounds().intersects(row1, col1, row2, col2);
         }
      });
      TArea area = new TArea(row1, col1, row2, col2);

      Hyperlink link;
      while(it.hasNext()) {
         link = (Hyperlink)it.next();
         this.removeHyperlink(link);
         // With keepOutside, the parts of the link outside the area are added back as new links
         // through addHyperlink, which also reapplies the hyperlink format; failures there are
         // ignored. Without it, the link's anchor is deleted.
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


   public void removeHyperlink(Hyperlink link) {
      if (this.hyperlinks.find(link) >= 0) {
         this.hyperlinks.remove(link);
      }

   }


   // With mergeAdjacent, equal links whose areas coalesce are rebuilt over the merged areas
   private void insertHyperlink(Hyperlink link, boolean mergeAdjacent) {
      Hyperlink toAdd = link;
      if (mergeAdjacent) {
         java.util.Iterator it = Iterators.select(this.hyperlinks.iterator(), new Iterators.Selector() {
            public boolean select(Object object) {
               return link.equals((Hyperlink)object);
            }
         });
         Region region = new Region(link.getBounds());

         while(it.hasNext()) {
            Hyperlink other = (Hyperlink)it.next();
            TAreaConst bounds = other.getBounds();
            region.add(bounds);
         }

         int areaCount = region.getAreaCount();
         Region merged = (Region)region.clone(new CopyContext());
         merged.coalesce();
         int mergedCount = merged.getAreaCount();
         // If coalescing merged any areas, the areas that survive unchanged are taken out of the
         // merged set and kept as they are, and areas that merged lose their links. Each remaining
         // merged area is added as a new link, so the new link object itself is not stored.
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

      // A link that did not merge first removes every link touching its bounds, then is appended.
      if (toAdd != null) {
         this.removeHyperlinks(false, toAdd.getBounds());
         this.hyperlinks.add(toAdd);
      }

   }


   public void addHyperlink(Hyperlink link) {
      this.insertHyperlink(link, false);
   }


   /**
    * Built once per sheet: the default font, underlined, in the palette color nearest to the RGB
    * of palette entry 64, with only the font marked used. It is then applied to the block.
    */
   private void applyHyperlinkFormat(int row1, int col1, int row2, int col2) throws ShapeException, EditException, EntryParseException, CellException {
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


   public void setSizingInfo(int charWidth, int dpiX, int dpiY) {
      this.charWidth = charWidth;
      this.dpiX = dpiX;
      this.dpiY = dpiY;
   }


   // Nested fixups are counted; only the outermost one touches the anchors
   void beginFixup(boolean rowFixup, boolean colFixup, int row, int col) throws EditException {
      if (this.updateCount == 0) {
         // Only anchors starting at or after (row, col) can shift. Those floating over cells and
         // not sizing with the changed axis record their state with prepareForFixup.
         com.mirafen.paint.AreaIndex.Iterator it = this.m_anchors.getIterator(null, row, col, 1073741824, 32768);

         while(it.next()) {
            CellAnchor anchor = (CellAnchor)it.get();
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
         // Each such anchor is removed from the index, fixed up and reinserted, since its position
         // in the index changes.
         com.mirafen.paint.AreaIndex.VolatileIterator it = this.m_anchors.getVolatileIterator(null, col, row, 32767L, 1073741823L);

         CellAnchor anchor = null;

         while(it.next()) {
            anchor = (CellAnchor)it.get();
            if (anchor.floatsOverCells() && (rowFixup && !anchor.sizesWithCells(false) || colFixup && !anchor.sizesWithCells(true))) {
               this.m_anchors.delete(anchor);
               anchor.fixup(rowFixup, colFixup, row, col);
               this.m_anchors.insert(anchor);
            }
         }
      }

      --this.updateCount;
   }


   /**
    * toTwips multiplies by charWidth / 256 and divides by dpiX / 1440, rounding half up; the other
    * direction inverts this. Example: charWidth 7 and dpiX 96 turn 2560 into 1050.
    */
   public long convertColWidth(long width, boolean toTwips) {
      return toTwips ? (long)(this.charWidth / 256.0 / (this.dpiX / 1440.0) * width + 0.5) : (long)(this.dpiX / 1440.0 / (this.charWidth / 256.0) * width + 0.5);
   }

    int rowFormatCount;

    int rowFormatCapacity;

    private com.mirafen.util.ObjectTable objectTable;

    private com.mirafen.util.Array dataRanges;

    private boolean matrixScriptInstance;

    private final SheetViewInfoCollection sheetViewInfos;

    public static class CheckAnchorVisitor {
        /**
         * Returning true keeps checkAnchors walking; a subclass can return false to stop early.
         */
        protected boolean visit(CellAnchor cellAnchor, CellAnchor.Params params) throws EditException {
            if (!cellAnchor.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
                cellAnchor.checkPartialChange(params);
            }
            return true;
        }
    }


    /**
     * On a chart sheet the chart is shape 0; a failed cast or lookup gives null.
     */
    public ChartShape getChartSheetFcChartImpl() {
        ChartShape chartShape;
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                chartShape = (ChartShape)this.getDrawingImpl().getShapeImpl(0);
                return chartShape;
            }
            catch (Exception exception) {
                return null;
            }
        }
        return null;
    }


    public int getDataRangeCount() {
        return this.dataRanges == null ? 0 : this.dataRanges.getSize();
    }


    public void addPivotRange(pivot.PivotRangeImpl pivotFieldSet) {
        this.pivotRanges.add(pivotFieldSet);
    }


    public void removePivotRange(pivot.PivotRangeImpl pivotFieldSet) {
        this.pivotRanges.remove(pivotFieldSet);
    }


    public pivot.PivotRangeImpl getPivotRangeImpl(int n) {
        return (pivot.PivotRangeImpl)this.pivotRanges.getObject(n);
    }


    /**
     * Case-insensitive name match, searching from the last added range back.
     */
    public pivot.PivotRangeImpl getPivotRangeImpl(CharBuffer stringBuffer) {
        if (stringBuffer == null) {
            return null;
        }
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            pivot.PivotRangeImpl pivotFieldSet2 = (pivot.PivotRangeImpl)this.pivotRanges.getObject(n);
            if (!pivotFieldSet2.getName().equalsIgnoreCase(stringBuffer)) continue;
            return pivotFieldSet2;
        }
        return null;
    }


    public PivotRangeSource getPivotRange(int n) {
        return this.getPivotRangeImpl(n).getAPI();
    }


    public int getPivotRangeCount() {
        return this.pivotRanges.getSize();
    }


    public pivot.PivotRangeImpl getPivotRange(TAreaConst tAreaConst) {
        // A pivot anchor found at the area wins. Otherwise the last-added pivot range whose page
        // area contains the area is returned, or null.
        pivot.PivotRangeImpl pivotFieldSet2 = pivot.PivotRangeImpl.fromAnchor((CellAnchor)this.m_anchors.findItem(tAreaConst, CellAnchor.ePivotRange));
        if (pivotFieldSet2 != null) {
            return pivotFieldSet2;
        }
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            pivot.PivotRangeImpl pivotFieldSet3 = (pivot.PivotRangeImpl)this.pivotRanges.getObject(n);
            if (!pivotFieldSet3.pageAreaContains(tAreaConst)) continue;
            return pivotFieldSet3;
        }
        return null;
    }


    public pivot.PivotRangeImpl getPivotRange(CellPos pivotSource) {
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            pivot.PivotRangeImpl pivotFieldSet2 = (pivot.PivotRangeImpl)this.pivotRanges.getObject(n);
            if (!pivotFieldSet2.isUsing(pivotSource)) continue;
            return pivotFieldSet2;
        }
        return null;
    }


    public void getPivotRanges(com.mirafen.util.Array array) {
        int n = this.pivotRanges.getSize();
        while (--n >= 0) {
            array.add((pivot.PivotRangeImpl)this.pivotRanges.getObject(n));
        }
    }


    /**
     * A given name that is free is returned as is. Otherwise the resource base name gets numbers
     * from 1 upward until one is unused.
     */
    public CharBuffer getPivotRangeDefaultName(CharBuffer charBuffer) {
        if (charBuffer != null && this.getPivotRangeImpl(charBuffer) == null) {
            return charBuffer;
        }
        CharBuffer stringBuffer = new CharBuffer(PivotResources.getResources(this.getBook().getGroup()).getString(1073741825));
        CharBuffer stringBuffer2 = new CharBuffer(stringBuffer);
        int n2 = 1;
        // append a counter until the name is not used by another pivot range
        do {
            stringBuffer2.copy(stringBuffer);
            stringBuffer2.append(n2++);
        } while (this.getPivotRangeImpl(stringBuffer2) != null);
        return stringBuffer2;
    }


    /**
     * Anchors are checked before the clipboard copy: contained anchors that copy with cells run
     * checkEditCopy, and partly covered ones run checkPartialChange. The recalc-check counter
     * brackets the copy.
     */
    public void editCopy(int n, int n2, int n3, int n4) throws EditException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n3, n4);
        this.m_book.incrementCheckRecalc();
        CellAnchor.Params params = CellAnchor.Params.getEditCopyParams(this, n, n2, n3, n4);
        while (iterator.next()) {
            CellAnchor cellAnchor = (CellAnchor)iterator.get();
            if (cellAnchor.isContainedBy(n, n2, n3, n4)) {
                if (!cellAnchor.copiesWithCells((short)7)) continue;
                cellAnchor.checkEditCopy(params);
                continue;
            }
            cellAnchor.checkPartialChange(params);
        }
        this.m_book.m_cache.clipboard.copy(this, n, n2, n3, n4);
        this.m_book.decrementCheckRecalc();
        iterator.release();
    }


    /**
     * Lock flags 15 check locked cells, partial arrays, anchors and listener changes. The counter
     * and iterator are released in finally, even when a check throws.
     */
    public void editCut(int n, int n2, int n3, int n4) throws EditException, CellException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n3, n4);
        this.m_book.incrementCheckRecalc();
        try {
        this.checkLocked(n, n2, n3, n4, (short)15);
        CellAnchor.Params params = CellAnchor.Params.getEditCutParams(this, n, n2, n3, n4);
        while (iterator.next()) {
            CellAnchor cellAnchor = (CellAnchor)iterator.get();
            if (cellAnchor.isContainedBy(n, n2, n3, n4)) {
                if (!cellAnchor.movesWithCells()) continue;
                cellAnchor.checkEditCut(params);
                continue;
            }
            cellAnchor.checkPartialChange(params);
        }
        this.m_book.m_cache.clipboard.cut(this, n, n2, n3, n4);
        } finally {
        this.m_book.decrementCheckRecalc();
        iterator.release();
        }
    }


    /**
     * Listeners covering the clipboard source are asked first, and one returning true replaces the
     * built-in paste. Mode 2 (cut) moves the block on the same sheet, or copies it from another
     * sheet and then clears the source; the clipboard is then canceled. Mode 1 (copy) copies into
     * the target. The result is always false.
     */
    public boolean editPaste(int n, int n2, int n3, int n4, boolean bl) throws ShapeException, EditException, EntryParseException, CellException {
        this.m_book.incrementCheckRecalc();
        BookManager.Clipboard clipboard = this.m_book.m_cache.clipboard;
        boolean bl2 = false;
        SpatialIndex.Iterator iterator = this.m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        while (!bl2 && iterator.next()) {
            bl2 = ((CellEditListener)iterator.get()).onEditPaste(n, n2, n3, n4, bl);
        }
        iterator.release();
        switch (clipboard.getMode()) {
            case 2: {
                if (!bl2) {
                    if (clipboard.getSheet() == this) {
                        this.checkLocked(n, n2, n + clipboard.getNrRows() - 1, n2 + clipboard.getNrCols() - 1, (short)15);
                        this.move(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), n - clipboard.getRow1(), n2 - clipboard.getCol1(), false, false, true, true, 0);
                    } else {
                        int n5;
                        int n6 = clipboard.getRow2() - clipboard.getRow1() + n;
                        if (n6 > 1073741823 || (n5 = clipboard.getCol2() - clipboard.getCol1() + n2) > 32767) {
                            throw new EditException(EditException.ePasteOverflowsSheet);
                        }
                        // The target comes first, the clipboard sheet and range are the source,
                        // with lock flags 7 and one-cell expansion on; the source sheet then
                        // clears its range.
                        this.copyRange(n, n2, n6, n5, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short)7, true, true);
                        clipboard.getSheet().clearAndFinish(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), false, (short)0, (short)7, false, true, true, true);
                    }
                }
                clipboard.cancel();
                break;
            }
            case 1: {
                // bl3 decides whether a copy clipboard is canceled. It starts as bl; for a paste
                // onto a different area of the same sheet without bl, it becomes whether the two
                // areas overlap.
                boolean bl3 = bl;
                if (!bl2) {
                    if (!bl && clipboard.getSheet() == this) {
                        this.m_tmpArea.set(n, n2, n3, n4);
                        if (!this.m_tmpArea.equals(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2())) {
                            bl3 = this.m_tmpArea.intersects(clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
                        }
                    }
                    this.copyRange(n, n2, n3, n4, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, (short)7, false, true);
                }
                if (bl3) {
                    clipboard.cancel();
                }
                break;
            }
            default: {
                throw new com.mirafen.util.UnexpectedStateException();
            }
        }
        this.m_book.decrementCheckRecalc();
        // No listener is asked to veto this paste, so it is never reported as cancelled.
        return false;
    }


    public void editPasteSpecial(int n, int n2, int n3, int n4, short s) throws ShapeException, EditException, EntryParseException, CellException {
        // Only the low three bits of s may be set, and s becomes the copy's checkCopy. Only a copy
        // clipboard (mode 1) can be pasted this way.
        if ((s & 0xFFFFFFF8) != 0) {
            throw new EntryParseException(ChartException.eGeneric);
        }
        this.m_book.incrementCheckRecalc();
        BookManager.Clipboard clipboard = this.m_book.m_cache.clipboard;
        boolean bl = false;
        SpatialIndex.Iterator iterator = this.m_anchorsEx.getIterator(null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
        while (!bl && iterator.next()) {
            bl = ((CellEditListener)iterator.get()).onEditPasteSpecial(n, n2, n3, n4, s);
        }
        iterator.release();
        switch (clipboard.getMode()) {
            case 1: {
                if (!bl) {
                    this.copyRange(n, n2, n3, n4, clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2(), true, s, false, true);
                }
                this.m_book.decrementCheckRecalc();
                return;
            }
            default: {
                throw new com.mirafen.util.UnexpectedStateException();
            }
        }
    }


    /**
     * Returns false when the clipboard is empty or the target already has its size. A copy into a
     * larger target is trimmed to whole repeats; a cut, or a smaller target, takes the clipboard
     * size. Example: a 2-row copy into 5 rows gives 4 rows.
     */
    public boolean adjustPasteRange(TArea tArea) throws EditException {
        BookManager.Clipboard clipboard = this.m_book.m_cache.clipboard;
        if (clipboard.getMode() != 0) {
            int n = clipboard.getRow2() - clipboard.getRow1() + 1;
            int n2 = clipboard.getCol2() - clipboard.getCol1() + 1;
            if (tArea.getNrRows() == n && tArea.getNrCols() == n2) {
                return false;
            }
            int n3 = n;
            int n4 = n2;
            // a copied block is repeated as many whole times as it fits into the target
            if (clipboard.getMode() == 1) {
                if (n < tArea.getNrRows()) {
                    n3 = tArea.getNrRows() - tArea.getNrRows() % n;
                }
                if (n2 < tArea.getNrCols()) {
                    n4 = tArea.getNrCols() - tArea.getNrCols() % n2;
                }
            }
            if (tArea.getRow1() + n3 > 1073741824 || tArea.getCol1() + n4 > 32768) {
                throw new EditException(EditException.ePasteOverflowsSheet);
            }
            tArea.setRow2(tArea.getRow1() + n3 - 1);
            tArea.setCol2(tArea.getCol1() + n4 - 1);
            return true;
        }
        return false;
    }


    public boolean canEditPaste() {
        return this.m_book.m_cache.clipboard.getMode() != 0;
    }


    public boolean canEditPasteSpecial() {
        return this.m_book.m_cache.clipboard.getMode() == 1;
    }


    public void cancelClipboard() {
        this.m_book.m_cache.clipboard.cancel();
    }


    // true when every cell of the area is empty, ignoring the given cell if any
    private boolean areCellsEmpty(TAreaConst tAreaConst, CellAddress cellAddress) {
        int n;
        int n2;
        int n3 = tAreaConst.getRow2();
        int n4 = tAreaConst.getCol1();
        int n5 = tAreaConst.getCol2();
        for (n = tAreaConst.getRow1(); n <= n3; ++n) {
            for (n2 = n4; n2 <= n5; ++n2) {
                SheetCell cell;
                if (cellAddress != null && (n == cellAddress.row && n2 == cellAddress.col) || (cell = this.getCell(n, n2)) == null) continue;
                if (!cell.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }


    public boolean allCellsInRangeAreEmpty(TAreaConst tAreaConst) {
        return this.areCellsEmpty(tAreaConst, null);
    }


    public boolean isLoneSingleCell(CellAddress cellAddress) {
        // the cell and its direct neighbours, clipped to the sheet bounds
        int n = cellAddress.row != 0 ? cellAddress.row - 1 : cellAddress.row;
        int n2 = cellAddress.col != 0 ? cellAddress.col - 1 : cellAddress.col;
        int n3 = cellAddress.row != 1073741823 ? cellAddress.row + 1 : cellAddress.row;
        int n4 = cellAddress.col != 32767 ? cellAddress.col + 1 : cellAddress.col;
        return this.areCellsEmpty(new TArea(n, n2, n3, n4), cellAddress);
    }


    /**
     * Grows tArea while any non-empty cell lies in the one-cell ring around it, never above row n,
     * starting from the area clipped to the active range. Example: one cell inside a filled 3x3
     * block grows to the whole block.
     */
    public void growRange(TArea tArea, int n) {
        SheetCell cell;
        int n2 = this.getLastRow();
        int n3 = this.getLastCol();
        int n4 = tArea.getRow1();
        int n5 = tArea.getCol1();
        int n6 = tArea.getRow2() > n2 && n2 >= n4 ? n2 : tArea.getRow2();
        int n7 = tArea.getCol2() > n3 && n3 >= n5 ? n3 : tArea.getCol2();
        boolean bl = false;
        // widen the area while non-empty cells touch its border
        do {
            int n8;
            int n9;
            int n10;
            int n11;
            int n12;
            bl = false;
            n10 = n4;
            n11 = n5;
            n12 = n6;
            int n13 = n7;
            n9 = n10 > n ? n10 - 1 : n;
            n8 = n12 < 1073741823 ? n12 + 1 : n12;
            int n14 = n11 > 0 ? n11 - 1 : 0;
            int n15 = n13 < 32767 ? n13 + 1 : n13;
            for (int i = n9; i <= n8; ++i) {
                for (int j = n14; j <= n15; ++j) {
                    if (i >= n4 && i <= n6 && j >= n5 && j <= n7 || (cell = this.getCell(i, j)) == null || cell.isEmpty()) continue;
                    if (i < n4) {
                        n4 = i;
                        bl = true;
                    } else if (i > n6) {
                        n6 = i;
                        bl = true;
                    }
                    if (j < n5) {
                        n5 = j;
                        bl = true;
                        continue;
                    }
                    if (j <= n7) continue;
                    n7 = j;
                    bl = true;
                }
            }
        } while (bl);
        tArea.setRow1(n4);
        tArea.setCol1(n5);
        tArea.setRow2(n6);
        tArea.setCol2(n7);
    }


    /**
     * l and l3 are horizontal, l2 and l4 vertical. Each edge is converted on its own;
     * calcRCFromLPosPixels leaves the index and the offset within it in the chain's index and
     * offset fields, which are read before the next call overwrites them.
     */
    public void pixelsToRange(com.mirafen.ss.CellRange eA, long l, long l2, long l3, long l4) {
        this.m_rowInfo.calcRCFromLPosPixels(l2);
        eA.setRow1(this.m_rowInfo.index);
        eA.m_nR1 = (short)this.m_rowInfo.offset;
        this.m_rowInfo.calcRCFromLPosPixels(l4);
        eA.setRow2(this.m_rowInfo.index);
        eA.m_nR2 = (short)this.m_rowInfo.offset;
        this.m_colInfo.calcRCFromLPosPixels(l);
        eA.setCol1(this.m_colInfo.index);
        eA.m_nC1 = (short)this.m_colInfo.offset;
        this.m_colInfo.calcRCFromLPosPixels(l3);
        eA.setCol2(this.m_colInfo.index);
        eA.m_nC2 = (short)this.m_colInfo.offset;
    }


    public void emusToRange(com.mirafen.ss.CellRange eA, long l, long l2, long l3, long l4) {
        // 635 EMUs per twip
        long l5 = (long)((double)(l / 635L) + 0.5);
        long l6 = (long)((double)(l3 / 635L) + 0.5);
        long l7 = (long)((double)(l2 / 635L) + 0.5);
        long l8 = (long)((double)(l4 / 635L) + 0.5);
        this.m_rowInfo.calcRCFromLPosTwips(l7);
        eA.setRow1(this.m_rowInfo.index);
        eA.m_nR1 = (short)this.m_rowInfo.offset;
        this.m_rowInfo.calcRCFromLPosTwips(l8);
        eA.setRow2(this.m_rowInfo.index);
        eA.m_nR2 = (short)this.m_rowInfo.offset;
        this.m_colInfo.calcRCFromLPosTwips(l5);
        eA.setCol1(this.m_colInfo.index);
        eA.m_nC1 = (short)this.m_colInfo.offset;
        this.m_colInfo.calcRCFromLPosTwips(l6);
        eA.setCol2(this.m_colInfo.index);
        eA.m_nC2 = (short)this.m_colInfo.offset;
    }


    public ShapeImpl getShape(int n) {
        return (ShapeImpl)this.m_shapes.getObject(n);
    }


    /**
     * Every shape that is a SheetDrawingObject is initialized again.
     */
    public void rcVisibilityChanged() {
        if (this.hasDrawing()) {
            ShapeImpl shapeImpl;
            ShapeDrawing drawing = this.getDrawingImpl();
            for (int i = 0; i < drawing.getShapeCount(); ++i) {
                shapeImpl = drawing.getShapeImpl(i);
                if (!(shapeImpl instanceof SheetDrawingObject)) continue;
                ((SheetDrawingObject)shapeImpl).initialize();
            }
        }
    }


    public CellFormat getCellFormat(int n, int n2, int n3, int n4) throws CellException {
        return this.getCellFormat(new TArea(n, n2, n3, n4));
    }


    /**
     * The book call gets this sheet's index as both start and end sheet.
     */
    public CellFormat getCellFormat(TAreaConst tAreaConst) throws CellException {
        return this.m_book.getCellFormat(this.sheetIndex, tAreaConst.getRow1(), tAreaConst.getCol1(), this.sheetIndex, tAreaConst.getRow2(), tAreaConst.getCol2());
    }


    LockResult createSelection(int n, int n2, int n3, int n4) {
        this.m_tmpArea.set(n, n2, n3, n4);
        return new LockResult(this, this.m_tmpArea);
    }


    public SelectionRange getRange(int n, int n2, int n3, int n4) {
        return this.createSelection(n, n2, n3, n4).getRangeAPI();
    }


    /**
     * A data filter with no filters counts as no auto filter.
     */
    public FilterApi getAutoFilter() {
        if (this.hasDataFilter()) {
            FilterApi autoFilterApi = this.getDataFilter().getAPI();
            return autoFilterApi.getNumFilters() != 0 ? autoFilterApi : null;
        }
        return null;
    }


    public boolean hasAutoFilter() {
        return this.getAutoFilter() != null;
    }


    public boolean isFiltering() {
        return this.hasDataFilter() && this.getDataFilter().isHidingData();
    }


    public void showAllData() throws CellException {
        if (this.hasDataFilter()) {
            this.getDataFilter().showAll(true);
        }
    }


    /**
     * Returns the first anchor at the cell whose decoration is hit there, releasing the iterator
     * on both paths.
     */
    public HitTestableShape getCellDecoration(int n, int n2) {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, n, n2, n, n2);
        while (iterator.next()) {
            HitTestableShape cellDecoration = ((CellAnchor)iterator.get()).getCellDecoration();
            if (cellDecoration == null || !cellDecoration.hit(n, n2)) continue;
            HitTestableShape cellDecoration2 = cellDecoration;
            iterator.release();
            return cellDecoration2;
        }
        iterator.release();
        return null;
    }


    /**
     * Only stored cells up to the last active row, and in each row up to its last cell, are
     * touched.
     */
    public void setAttentionFlag(LockResult rangeSelection, boolean bl) {
        int n = rangeSelection.getAreaCount();
        while (n-- > 0) {
            int n2;
            TAreaConst tAreaConst = rangeSelection.getAreaConst(n);
            int n3 = Math.min(this.getLastRow(), tAreaConst.getRow2());
            int n4 = tAreaConst.getRow1();
            while (n4 <= n3) {
                n2 = Math.min(this.getLastColForRow(n4), tAreaConst.getCol2());
                for (int i = tAreaConst.getCol1(); i <= n2; ++i) {
                    SheetCell cell = this.getCell(n4, i);
                    if (cell == null) continue;
                    cell.setNeedsAttention(bl);
                }
                ++n4;
            }
        }
    }


    public void checkAnchors(int n, int n2, int n3, int n4) throws EditException {
        this.checkAnchors(new CheckAnchorVisitor(), n, n2, n3, n4);
    }


    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, int n, int n2, int n3, int n4) throws EditException {
        this.checkAnchors(checkAnchorVisitor, CellAnchor.Params.getClearParams((short)6, this, n, n2, n3, n4));
    }


    /**
     * Stops at the first visit that returns false.
     */
    public void checkAnchors(CheckAnchorVisitor checkAnchorVisitor, CellAnchor.Params params) throws EditException {
        SpatialIndex.Iterator iterator = this.m_anchors.getIterator(null, params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
        while (iterator.next() && checkAnchorVisitor.visit((CellAnchor)iterator.get(), params)) {
        }
        iterator.release();
    }


    /**
     * Builds a sheet with index -1 and never-recalc set, flags it as the cache, sets type 3 and
     * wraps it in a CacheSheet.
     */
    public static CacheSheet createSheetCache(Book book) {
        CacheSheet bookSheet = new Sheet(book, -1, true).new CacheSheet();
        bookSheet.getSheet().setCacheFlag(true);
        bookSheet.getSheet().setSheetType((short)3);
        return bookSheet;
    }


    /**
     * Defined names scoped to the source are copied first, then all content, keeping this sheet's
     * own name. With bl, external references are checked and formulas fixed up through a map from
     * source sheet positions to new sheets that holds only this sheet.
     */
    void copySheet(Sheet sheet, boolean bl) {
        Sheet[] sheetArray;
        CopyContext copyContext = new CopyContext();
        this.m_book.definedNames.copySheetNames(sheet, this, null);
        String string = this.sheetName;
        this.copy(sheet, copyContext);
        this.sheetName = string;
        this.m_book.updateViewInfos();
        if (bl) {
            this.m_book.getCalcEngine().checkSupBooks();
            Book book = sheet.m_book;
            sheetArray = new Sheet[book.getSheetCount()];
            sheetArray[sheet.getSheetNumber()] = this;
            this.m_book.getCalcEngine().fixupCopySheets(book, this.m_book, sheetArray);
        }
    }


    public boolean isMatrixScriptInstance() {
        return this.matrixScriptInstance;
    }


    public void setIsMatrixScriptInstance(boolean matrixScriptInstance) {
        this.matrixScriptInstance = matrixScriptInstance;
    }


    public boolean isRowOutlineSummaryBeforeDetail() {
        return this.m_rowInfo.summaryBeforeDetail;
    }


    public boolean isColOutlineSummaryBeforeDetail() {
        return this.m_colInfo.summaryBeforeDetail;
    }


    /**
     * A new view starts as a copy of the headless view and is stored under the book view's id.
     */
    SheetViewInfo createSheetViewInfo(BookViewInfo bookViewInfo) {
        SheetViewInfo sheetViewInfo = new SheetViewInfo(this, bookViewInfo);
        sheetViewInfo.copy(this.getHeadlessSheetViewInfo());
        return this.sheetViewInfos.addInfo(sheetViewInfo);
    }


    /**
     * Removes the view info stored under that book view's id.
     */
    void refreshSheetViewInfo(BookViewInfo bookViewInfo) {
        this.sheetViewInfos.removeInfo(this.sheetViewInfos.getInfo(bookViewInfo.getId()));
    }


    SheetViewInfo findSheetViewInfo(BookViewInfo bookViewInfo) {
        return this.sheetViewInfos.getInfo(bookViewInfo.getId());
    }

  SharedCellFormat[] cachedFormats;

  SharedCellFormat[] pendingFormats;

  private TArea spareArea = new TArea();

  private _Move move;

  private int borrowedCount;

  int rowMark;

  int colMark;

  int rowLimit;

  int colLimit;

  boolean sheetLocked;

  private com.mirafen.util.ObjectTable anchorList;

  private final SheetViewInfoCollection sheetViews;

  CellFormat cellFormat;

  private byte[] sheetLayoutData;

  private int sheetTabColor;

  private String controlsContent;

  private HashMap controlsRels;

  private HeaderFooterShapes headerFooterShapes;

  
  /**
   * Falls back to the headless view when no view exists for that id.
   */
  SheetViewInfo getSheetViewInfo(BookViewInfo bookViewInfo)
  {
    SheetViewInfo sheetViewInfo = sheetViews.getInfo(bookViewInfo.getId());
    return sheetViewInfo != null ? sheetViewInfo : getHeadlessSheetViewInfo();
  }

  
  void setSheetLocked2(boolean locked, Records.DrawingOptions record)
  {
    sheetLocked = locked;
  }

  
  /**
   * Protection switches over protectionFlags: a 'locked' getter is true when its bit is clear, and
   * setting locked clears the bit. Bits: 1 objects, 2 scenarios, 4 format cells, 8 format columns,
   * 0x10 format rows, 0x20 insert columns, 0x40 insert rows, 0x80 insert hyperlinks, 0x100 delete
   * columns, 0x200 delete rows, 0x400 select locked, 0x800 sort, 0x1000 auto filter, 0x2000 pivot
   * tables, 0x4000 select unlocked.
   */
  public class RWSheetImpl extends com.mirafen.ss.Sheet.RWSheetImpl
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

  
  /**
   * Registers this sheet as the source's copy in the context, prepares the drawing copy info, then
   * copies row and column info.
   */
  void copyFrom(Sheet source, com.mirafen.util.UndoContext context)
  {
    source.setDstCopy(this, context);
    com.mirafen.drawing.DrawingUtil.initCopyInfo(context, source.getDrawingImpl(), getDrawingImpl());
    m_rowInfo.copy(source.m_rowInfo, context);
    m_colInfo.copy(source.m_colInfo, context);
  }

  
  public DVRecord getValidation(int index)
  {
    return m_datavValidations.get(index);
  }

  
  /**
   * Searches from the last record back, so the last added record containing the cell wins; null
   * when none does.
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

  
  /**
   * Marks the rows dirty, cuts the range out of every intersecting record and drops records left
   * empty or without a type.
   */
  public void removeValidations(int row1, int col1, int row2, int col2)
  {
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
    for (int i = getValidationCount() - 1; i >= 0; i--)
    {
      DVRecord validation = getValidation(i);
      if ((validation.getAreaCount() == 0) || (validation.getType() == 0)) {
        m_datavValidations.remove(validation);
      }
    }
  }

  
  /**
   * The areas are first cleared of any validation. An equal existing record is then reused, or the
   * record appended, and it gains the areas. A null record only clears them.
   */
  public void addValidation(DVRecord record, TAreaConst[] areas)
  {
    removeValidations(areas);
    if ((record != null) && (areas != null))
    {
      DVRecord target = null;
      int count = getValidationCount();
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
    removeEmptyValidations();
  }

  
  public int getValidationCount()
  {
    return m_datavValidations.getSize();
  }

  
  /**
   * Sets the field directly, without the fixup and invalidation that setDefaultRowHeight(int,
   * boolean) performs.
   */
  public void setDefaultRowHeight(int height)
  {
    m_rowInfo.defaultSize = height;
  }

  
  public void setDefRowHeightAuto(boolean auto)
  {
    m_rowInfo.defaultAutoSize = auto;
  }

  
  public void setDefaultColumnWidth(int width)
  {
    m_colInfo.setDefaultSize(width, false);
  }

  
  public pivot.PivotRangeImpl makePivotRange()
  {
    return new pivot.PivotRangeImpl(m_book, this);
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
   * Created on first request.
   */
  public HeaderFooterShapes getHeaderFooterShapes()
  {
    if (headerFooterShapes == null) {
      headerFooterShapes = new HeaderFooterShapes(this);
    }
    return headerFooterShapes;
  }

  
  /**
   * Walks from the last shape back, so indexes still to be visited stay valid if deleteShape
   * removes a shape; cell text shapes of kind 4 are deleted.
   */
  public void clearAllComments()
    throws MissingImageMapException
  {
    int i = getDrawingImpl().getShapeCount();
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

  
  /**
   * One clear operation. The constructor scans anchors into hitAnchors, chained through
   * setNextHit, and checks locks. clearCells changes the cells and deletes those anchors, and
   * release2 clears the hit marks.
   */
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
      int row2 = lastRow;
      if (row2 > getRow2()) {
        row2 = getRow2();
      }
      boolean rowInfoSkipped = false;
      boolean colInfoSkipped = false;
      boolean clearFormats = (clearFlags & 0x1) != 0;
      // On a locked sheet with keepAutoFilter, cleared formats become an unlocked variant of the
      // default format.
      SharedCellFormat format = (keepAutoFilter) && (sheetLocked) ? m_book.m_formats.getUnlockedFormat(m_book.getDefaultFormat()) : m_book.getDefaultFormat();
      // Row and column formats are reset only for full-height columns or full-width rows; the
      // skipped flags record where row or column formats still apply.
      if (clearFormats) {
        if ((firstRow == 0) && (lastRow == 1073741823)) {
          m_colInfo.setFormat(firstCol, lastCol, format);
        } else {
          colInfoSkipped = true;
        }
      }
      if (clearFormats) {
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
          CellArray rowData = m_rows.get(row);
          if (rowData != null)
          {
            // Clearing formats and values together (flags 3) with the default format, or without
            // keeping row and column formats, drops the cells outright. Otherwise each cell either
            // gets the format (flag 1) or loses its value: a cell already in the target format is
            // dropped, and an extended cell becomes a plain one with its format.
            if (((clearFlags & 0x3) == 3) && ((format == m_book.getDefaultFormat()) || (!keepRowColFormats))) {
              rowData.clear(firstCol, lastCol - firstCol + 1);
            } else {
              int col2 = rowData.getCell2();
              if (col2 > lastCol) {
                col2 = lastCol;
              }
              for (int col = firstCol; col <= col2; col++)
              {
                SheetCell cell = rowData.m_cells[col];
                if (cell != null)
                {
                  cell.setLastChangeCount(changeCount);
                  if ((clearFlags & 0x1) != 0)
                  {
                    cell.setFormat(format);
                  }
                  else
                  {
                    SharedCellFormat cellFormat = cell.getFormat();
                    if (cellFormat == format)
                    {
                      rowData.clear(col);
                    }
                    else if (cell.isExtendedCell())
                    {
                      rowData.clear(col);
                      rowData.setCell(col, cell = new SheetCell(Sheet.this, cellFormat));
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
            m_rows.shrink(row);
          }
        }
      }
      // With keepRowColFormats, where row or column formats were not reset, empty cells whose run
      // has a different format get explicit cells with the target format.
      if (keepRowColFormats)
      {
        if (rowInfoSkipped)
        {
          RowColInfo rowInfo;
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
      // Dying anchors are deleted and fragments finished, then the book hears of cleared cells
      // before the rows are refreshed.
      for (CellAnchor anchor = hitAnchors; anchor != null; anchor = anchor.getNextHit()) {
        anchor.deleteAnchor(Sheet.this, false);
      }
      fragmenter.finishFragments();
      shrink();
      m_book.m_relatedBooks.clearedCells();
      invalidateCalcChain();
      m_book.refresh();
      updateRows(firstRow, lastRow, false, true);
    }
    
    void release2()
    {
      AnchorUtil.clearAnchorHits(hitAnchors);
      params = null;
    }
    
    _Clear(int row1, int col1, int row2, int col2, boolean clearRows, short lockFlags, short clearFlags, boolean keepRowColFormats, boolean handleAnchors, boolean keepAutoFilter, boolean moveAnchors)
      throws ShapeException, EditException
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
      // A format-only clear (flags 1) adds 0x4000 to the lock flags, which checkLocked passes on
      // as bDeletions.
      if (this.clearFlags == 1) {
        this.lockFlags = ((short)(this.lockFlags | 0x4000));
      }
      if (handleAnchors)
      {
        params = CellAnchor.Params.getClearParams(clearFlags, Sheet.this, row1, col1, row2, col2);
        // The scan repeats while the fragmenter splits anchors that cross the border, rebuilding
        // the hit list from scratch on each pass.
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
            // keepAutoFilter skips auto filter anchors. Contained anchors join the list when they
            // move with cells (moveAnchors) or die with the cleared content. Anchors crossing the
            // border get a partial change check and may be fragmented.
            if ((this.keepAutoFilter) && (anchor.getType() == CellAnchor.eAutoFilter)) {}
            else if (anchor.isContainedBy(row1, col1, row2, col2))
            {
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
      // before a ShapeException.
      checkLocked(row1, col1, row2, col2, lockFlags);
      if (1 == 0) {
        release2();
      }
    }
  }

  
  /**
   * Whenever any fragment was made, duplicate conditional format regions are removed afterwards.
   */
  private class Fragmenter
    extends CellAnchor.Fragmenter
  {
    public void finishFragments()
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


    int beginIteration;

    private byte[] partialChangeFlags;


    /**
     * One copy from sourceSheet and sourceArea into destArea on this sheet. The constructor checks
     * overlap and locks and sorts anchors into three lists: clearHits are cloned into every tile,
     * clearValue are cloned once and deleted from the source, and clearAnchorHits are deleted at
     * the destination.
     */
    private class _CopyRange {
        private final boolean checkLocked;
        private final boolean checkMove;

        private final CellAnchor.Fragmenter checkPartialChange = new Fragmenter();

        CellAnchor clearHits;
        CellAnchor clearAnchorHits;
        CellAnchor clearValue;

        CellAnchor.Params clearedCells;

        // parameters for call
        TArea destArea;
        Sheet sourceSheet;
        TAreaConst sourceArea;
        Sheet secondSheet;
        short copyFlags;
        boolean beginIteration;
        short checkCopy;
        boolean checkDie;
        boolean checkEverything;

        private void releaseAll() {
            if (clearAnchorHits != null) {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null) {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearValue != null) {
                clearValue.clearHits();
                clearValue = null;
            }
        }

        private void trackPartialChange(CellAnchor a) throws EditException {
            a.checkPartialChange(clearedCells);
            if (a.fragmentOnPartialChange()) {
                checkPartialChange.track(a);
            }
        }

        private void checkOverlap() throws EditException, SheetErrorTypes {
            // check to see if the source sheet and destArea overlaps one another
            if (sourceSheet == Sheet.this && sourceArea.intersects(destArea)) {
                // An overlapping copy of a different size must be offset by whole multiples of the
                // source size. Example: source rows 1 to 2 into rows 1 to 6 passes (offset 0);
                // into rows 2 to 5 fails (offset 1).
                if (sourceArea.getNrCols() != destArea.getNrCols() || sourceArea.getNrRows() != destArea.getNrRows()) {
                    if (!(((destArea.getRow1() - sourceArea.getRow1()) % sourceArea.getNrRows() == 0)
                            && ((destArea.getCol1() - sourceArea.getCol1()) % sourceArea.getNrCols() == 0))) {
                        // an overlapping copy is only allowed as a repeating pattern copy
                        throw (new SheetErrorTypes(SheetErrorTypes.eCopyPasteOverlap));
                    }
                }

                if (Sheet.this.hasPartialArrayFormula(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2())) {
                    throw new EditException(EditException.ePartialArrayFormula);
                }
            }
        }

        private void copyRange() throws ShapeException, EditException, EntryParseException, CellException {
            boolean bOverlap;
            Sheet sheetDest = Sheet.this;
            Sheet sheetSrc = sourceSheet;
            Sheet sheetSrc2 = secondSheet;
            int doneEverything = 0;
            // bit 1: formulas, bit 2: values, bit 4: formats
            final boolean bCheckFormulas = (checkCopy & 1) != 0;
            // Copying formulas implies copying values.
            if (bCheckFormulas) {
                checkCopy |= 2;
            }
            final boolean bCheckValues = (checkCopy & 2) != 0;
            final boolean bCheckFormats = (checkCopy & 4) != 0;
            boolean bCalcEngine = false;

            CopyContext ctx = new CopyContext(Sheet.this, sheetSrc);
            int nChangeValue = Sheet.this.m_book.m_relatedBooks.getNewChangeCount();
            // When copying between calc engines, the source engine's checkEverything runs first.
            if (bCheckFormulas == true && ctx.isCopyBetweenCalcEngines()) {
                sheetSrc.m_book.getCalcEngine().checkEverything();
            }

            //Expand size
            if (destArea.getNrRows() == 1 && destArea.getNrCols() == 1 && beginIteration) {
                // Reached only for a one-cell destination with beginIteration set; it grows to the
                // source size, clamped to the sheet.
                int row2 = destArea.getRow1() + sourceArea.getNrRows() - 1;

                if (row2 > 1073741823)
                    row2 = 1073741823;
                destArea.setRow2(row2);

                int col2 = destArea.getCol1() + sourceArea.getNrCols() - 1;

                if (col2 > 32767)
                    col2 = 32767;
                destArea.setCol2(col2);
            }

            final int cntRowsDest = destArea.getNrRows();
            final int cntColsDest = destArea.getNrCols();
            final int cntRowsSrc = sourceArea.getNrRows();
            final int cntColsSrc = sourceArea.getNrCols();

            Sheet.this.copySourceArea.copy(sourceArea);
            Sheet.this.copyDestArea.copy(destArea);

            // Anchors copied with the cells are cloned once per tile, walking the destination in
            // steps of the source size. Example: a 2x2 source into a 4x6 destination gives six
            // clones per anchor.
            for (int row = destArea.getRow1(); row <= destArea.getRow2(); row += sourceArea.getNrRows()) {
                for (int col = destArea.getCol1(); col <= destArea.getCol2(); col += sourceArea.getNrCols()) {
                    ctx.beginIteration();
                    for (CellAnchor ap = clearHits; ap != null; ap = ap.getNextHit()) {
                        ap.cloneAtOffset(ctx, row - sourceArea.getRow1(), col - sourceArea.getCol1())
                                .insertAnchor(Sheet.this, false);
                    }
                    ctx.endIteration();
                }
            }

            for (CellAnchor ap = clearValue; ap != null; ap = ap.getNextHit()) {
                ap.cloneAtOffset(ctx, destArea.getRow1() - sourceArea.getRow1(), destArea.getCol1() - sourceArea.getCol1())
                        .insertAnchor(Sheet.this, false);
                ap.deleteAnchor(sheetSrc, false);
            }

            for (CellAnchor ap = clearAnchorHits; ap != null; ap = ap.getNextHit()) {
                ap.deleteAnchor(Sheet.this, false);
            }

            // now handle the cells in detail

            invalidateCharts();
            invalidateCalcChain();

            //copy cells
            sheetDest.updateRows(destArea.getRow1(), destArea.getRow2(), false, true);

            // resize destination rows
            int m = cntRowsDest;
            // With equal heights, rows past both sheets' stored rows need no work, so m is cut by
            // how far both ranges run past their data.
            if (m == cntRowsSrc) {
                int delta = Math.min(sourceArea.getRow2() - sheetSrc.getRow2(),
                        destArea.getRow2() - sheetDest.getRow2());
                if (delta > m) {
                    m = 0;
                } else if (delta > 0) {
                    m -= delta;
                }
            }
            if (m > 0)	//we possibly increased upper bound.
            {
                Sheet.this.growRowsTo(destArea.getRow1() + m - 1, true);
            }

            CalcEngine calc = Sheet.this.m_book.getCalcEngine();
            // walk backwards when the destination overlaps the end of the source
            bOverlap = sheetSrc == sheetDest && (destArea.getRow1() <= sourceArea.getRow2())
                    && (destArea.getRow2() >= sourceArea.getRow2());
            // i walks 0 to m - 1 forward or backward. The source row is sourceArea row1 plus i
            // modulo its height, which tiles a smaller source.
            int j, i = bOverlap ? (m - 1) : 0;
            int iStop = bOverlap ? -1 : m;
            byte iAdv = bOverlap ? (byte) -1 : (byte) 1;

            CellArray rowSrc, rowDest;
            SheetCell cellSrc, cellDest;

            for (; i != iStop; i += iAdv) {
                rowSrc = sheetSrc.getRow(sourceArea.getRow1() + i % cntRowsSrc);
                final int row_dest_r = destArea.getRow1() + i;

                rowDest = sheetDest.initRow(row_dest_r);

                j = cntColsDest;
                if (j == cntColsSrc) {
                    int delta = Math.min(sourceArea.getCol2() - ((rowSrc == null) ? 0 : (rowSrc.getColCount() - 1)),
                            destArea.getCol2() - (rowDest.getColCount() - 1));
                    if (delta > j) {
                        j = 0;
                    } else if (delta > 0) {
                        j -= delta;
                    }
                }
                if (j > 0)	//we possibly increased upper bound.
                {
                    rowDest.growCells(destArea.getCol1() + j - 1, true);
                }

                // The same direction choice is made for columns within each row.
                bOverlap = sheetSrc == sheetDest && (destArea.getCol1() <= sourceArea.getCol2())
                        && (destArea.getCol2() >= sourceArea.getCol2());
                int j2 = bOverlap ? (j - 1) : 0;
                int j2Stop = bOverlap ? -1 : j;
                byte j2Adv = bOverlap ? (byte) -1 : (byte) 1;

                for (; j2 != j2Stop; j2 += j2Adv) {
                    int col_src_r = sourceArea.getCol1() + j2 % cntColsSrc;

                    cellSrc = (rowSrc == null) ? null : rowSrc.getCell(col_src_r);

                    final int col_dest_r = destArea.getCol1() + j2;
                    cellDest = rowDest.m_cells[col_dest_r];
                    // chFormatSrc starts as the destination's own format, so without the format
                    // bit the format stays.
                    SharedCellFormat chFormatDest = cellDest == null ? Sheet.this.m_book.getDefaultFormat() : cellDest.getFormat();
                    SharedCellFormat chFormatSrc = chFormatDest;
                    FontRunList ft = null;

                    boolean diffLock = this.checkLocked;

                    if (bCheckFormats) {
                        chFormatSrc = sheetSrc.m_book.getDefaultFormat();

                        if (cellSrc != null) {
                            chFormatSrc = cellSrc.getFormat();

                            if (bCheckValues) {
                                ft = cellSrc.getTextRuns();
                            }
                        }

                        // Formats copied between books map to the destination book's copy. With
                        // checkLocked they become the merged variant, and on a protected sheet
                        // with checkMove an unlocked variant.
                        if (ctx.isCopyBetweenBooks()) {
                            chFormatSrc = (SharedCellFormat) chFormatSrc.getDstCopy(ctx);
                        }

                        if (diffLock) {
                            chFormatSrc = Sheet.this.m_book.m_formats.getMergedFormat(chFormatSrc, false);
                        }

                        if (Sheet.this.protectionEnabled && checkMove) {
                            chFormatSrc = Sheet.this.m_book.m_formats.getUnlockedFormat(chFormatSrc);
                        }
                    }

                    // we don't have to copy anything if nothing changes.
                    boolean bFormulaSrc = cellSrc != null && cellSrc.isFormula();
                    boolean bFormulaDest = cellDest != null && cellDest.isFormula();
                    boolean bArrayFormulaSrc = cellSrc != null && cellSrc.isMatrix();
                    boolean bArrayFormulaDest = cellDest != null && cellDest.isMatrix();

                    bCalcEngine |= bFormulaDest & bCheckFormulas;
                    // bDestFormat says whether the target ends as a formula cell: the source's
                    // kind when copying formulas, never when copying values only, else unchanged.
                    // bArrayFormat keeps array cells only when neither formulas nor values are
                    // copied.
                    boolean bDestFormat = bCheckFormulas ? bFormulaSrc : (bCheckValues ? false : bFormulaDest);
                    boolean bArrayFormat = bCheckFormulas ? false : (bCheckValues ? false : bArrayFormulaDest);

                    // Work is needed when a formula comes over, the cell's kind changes, the
                    // format differs or a value comes over.
                    if ((bCheckFormulas && bFormulaSrc) || (bCheckFormulas && bArrayFormulaSrc)
                            || bDestFormat != bFormulaDest || bArrayFormat != bArrayFormulaDest
                            || (bCheckFormats && chFormatDest != chFormatSrc)
                            || (bCheckValues && cellSrc != null && cellSrc.isValue())) {
                        // A destination cell of the right kind is updated in place. Otherwise a
                        // new cell of the right kind replaces it, keeping the old value when
                        // values are not copied.
                        if (cellDest != null && bDestFormat == bFormulaDest && bArrayFormat == bArrayFormulaDest) {
                            if (bCheckFormulas && bFormulaSrc) {
                                cellDest.setFormula(Sheet.this.beginIteration(row_dest_r, col_dest_r, cellSrc, ctx));
                            }

                            if (bCheckFormats) {
                                cellDest.setFormat(chFormatSrc);
                            }

                            if (bCheckValues) {
                                if (cellSrc != null) {
                                    cellDest.copyValue(cellSrc);

                                    if (ft != null)
                                        cellDest.copyTextRuns(ft, ctx);
                                } else {
                                    cellDest.clearValue();
                                }
                            }
                        } else {
                            SheetCell cellMod;

                            // the cell has changed category from formula to value and
                            // hence must be recreated
                            if (bDestFormat) {
                                cellMod = calc.getFormulaCell(Sheet.this,
                                        bCheckFormats ? chFormatSrc : chFormatDest,
                                        row_dest_r, col_dest_r,
                                        Sheet.this.beginIteration(row_dest_r, col_dest_r, cellSrc, ctx));
                            } else {
                                cellMod = new SheetCell(Sheet.this, bCheckFormats ? chFormatSrc : chFormatDest);
                            }

                            if (bCheckValues) {
                                if (cellSrc != null) {
                                    cellMod.copyValue(cellSrc);

                                    if (ft != null)
                                        cellMod.copyTextRuns(ft, ctx);
                                }
                            } else if (cellDest != null) {
                                cellMod.copyValue((CellValue) cellDest);
                            }
                            rowDest.m_cells[col_dest_r] = cellMod;
                            cellDest = cellMod;
                        }

                        if (cellDest != null) {
                            cellDest.setLastChangeCount(nChangeValue);
                            // A result with no value, not extended and in the default format is
                            // dropped to keep storage sparse.
                            if (!cellDest.isValue()
                                    && !cellDest.isExtendedCell()
                                    && cellDest.getFormat() == Sheet.this.m_book.getDefaultFormat()) {
                                rowDest.m_cells[col_dest_r] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                            }
                        }
                    }
                    else if (cellDest != null) {
                        // Nothing to bring over. With checkCopy 7 an empty source clears the slot;
                        // otherwise copied aspects are reset, and with formulas copied, formula or
                        // array cells become plain value cells.
                        if (cellSrc == null) {
                            if (checkCopy == 7) {
                                rowDest.m_cells[col_dest_r] = null;
                                Sheet.this.m_book.m_relatedBooks.clearedCells();
                                continue;
                            }
                            if (bCheckFormats) {
                                cellDest.setFormat(Sheet.this.m_book.getDefaultFormat());
                            }
                        }
                        if (bCheckValues && cellDest.isValue()) {
                            cellDest.clearValue();
                            cellDest.setLastChangeCount(nChangeValue);
                        }

                        boolean bCleared = !cellDest.isValue()
                                && cellDest.getFormat() == Sheet.this.m_book.getDefaultFormat();

                        if (cellDest.isFormula()) {
                            if (bCheckFormulas) {
                                if (bCleared) {
                                    rowDest.m_cells[col_dest_r] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }

                                SheetCell cellMod = new SheetCell(Sheet.this, cellDest.getFormat());

                                cellMod.copyValue((CellValue) cellDest);

                                rowDest.m_cells[col_dest_r] = cellMod;
                                cellMod.setLastChangeCount(nChangeValue);
                            } else {
                                cellDest.setLastChangeCount(nChangeValue);
                            }
                        } else if (cellDest.isMatrix()) {
                            if (bCheckFormulas) {
                                if (bCleared) {
                                    rowDest.m_cells[col_dest_r] = null;
                                    Sheet.this.m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }

                                SheetCell cellMod = new SheetCell(Sheet.this, cellDest.getFormat());

                                cellMod.copyValue((CellValue) cellDest);

                                rowDest.m_cells[col_dest_r] = cellMod;
                                cellMod.setLastChangeCount(nChangeValue);
                            } else {
                                cellDest.setLastChangeCount(nChangeValue);
                            }
                        } else if (bCleared) {
                            rowDest.m_cells[col_dest_r] = null;
                            Sheet.this.m_book.m_relatedBooks.clearedCells();
                        }
                    }
                    if (bCheckFormulas
                            && bCheckValues
                            && bCheckFormats
                            && cellSrc != null && cellSrc.isHyperlinkFollowed() && cellDest != null) {
                        cellDest.setHyperlinkFollowed(true);
                    }
                }
                // Each destination row is trimmed once its columns are written.
                Sheet.this.m_rows.shrink(row_dest_r);
            }
            Sheet.this.shrink();

            int i2 = 0;
            // Whole rows or whole columns also carry row or column info and header texts. When
            // both hold and values are copied, the top-left text is copied too.
            if (sourceArea.isWholeRows() && destArea.isWholeRows()) {
                //copy formatting
                if (bCheckFormats) {
                    Sheet.this.m_rowInfo.copyFrom(destArea.getRow1(), destArea.getNrRows(), sourceArea.getRow1(), sourceArea.getNrRows(), sheetSrc.m_rowInfo, checkLocked, ctx);
                }

                if (bCheckValues) {
                    Sheet.this.auxListA.copyTextRange(destArea.getRow1(), destArea.getRow2(), sheetSrc.auxListA, sourceArea.getRow1(), sourceArea.getNrRows());
                }
                i2++;
            }

            if (sourceArea.isWholeCols() && destArea.isWholeCols()) {
                //copy formatting
                if (bCheckFormats) {
                    Sheet.this.m_colInfo.copyFrom(destArea.getCol1(), destArea.getNrCols(), sourceArea.getCol1(), sourceArea.getNrCols(), sheetSrc.m_colInfo, checkLocked, ctx);
                }

                if (bCheckValues) {
                    Sheet.this.auxListB.copyTextRange(destArea.getCol1(), destArea.getCol2(), sheetSrc.auxListB, sourceArea.getCol1(), sourceArea.getNrCols());
                }
                i2++;
            }

            if (i2 != 0) {
                Sheet.this.invalidateAll(false, true);
                if (bCheckValues && i2 == 2) {
                    Sheet.this.setTopLeftText(sheetSrc.getTopLeftText());
                }
            }

            if (bCheckValues || bCheckFormulas) {
                boolean bReCalc = sheetSrc2 != null || checkDie || checkLocked;
                Sheet r = sheetSrc2 != null ? sheetSrc2 : sheetSrc;
            }
            doneEverything++;

            checkPartialChange.finishFragments();
            if (doneEverything == 0) {
                Sheet.this.m_book.refresh();
            }

            // Check for formulas -- if we copied we need to worry that the
            // copied formulas may change the value in other cells.
            Sheet.this.invalidateCalcChain();
            if (bCalcEngine) {
                Sheet.this.m_book.recalc();
            }
        }

        void releaseHits() {
            AnchorUtil.clearAnchorHits(clearAnchorHits);
            AnchorUtil.clearAnchorHits(clearHits);
            AnchorUtil.clearAnchorHits(clearValue);
            clearedCells = null;
        }

        _CopyRange(TAreaConst destArea, Sheet sourceSheet, TAreaConst sourceArea, Sheet secondSheet, short copyFlags,
                   boolean beginIteration, short p2, boolean p4, boolean p8, boolean p16)
                throws ShapeException, EditException, SheetErrorTypes {

            this.destArea = new TArea(destArea);
            this.sourceSheet = sourceSheet;
            this.sourceArea = sourceArea;
            this.secondSheet = secondSheet;
            this.copyFlags = copyFlags;
            this.beginIteration = beginIteration;
            this.checkCopy = p2;
            this.checkDie = p4;
            this.checkLocked = p8;
            this.checkMove = p16;

            // A format-only copy (checkCopy 4) adds 0x4000 to the lock flags.
            if (checkCopy == 4) {
                this.copyFlags |= 0x4000;
            }

            checkOverlap();

            // check to see if anything is locked in the destination
            checkLocked(destArea.getRow1(), destArea.getCol1(),
                    destArea.getRow2(), destArea.getCol2(), copyFlags);

            Sheet sourceRangeSheet = sourceSheet;
            short deleteFormulas = 0;
            // deleteFormulas tells diesWithCells what is overwritten: 1 for formats, 6 for values
            // or formulas. A one-cell source pasted onto exactly one merged area drops format
            // copying, so the merge stays.
            if ((this.checkCopy & 4) != 0) {
                deleteFormulas |= 1;
                if (sourceArea.isSingleCell()) { // could be a merged cell
                    boolean bMergeCells = true;
                    SheetCell c2 = getCell(destArea.getRow1(), destArea.getCol1());
                    SheetCell c3 = getCell(destArea.getRow2(), destArea.getCol2());
                    if (c2 == null || c3 == null || !c2.m_format.m_bMergeCells || !c3.m_format.m_bMergeCells) {
                        bMergeCells = false;
                    }

                    if (bMergeCells) {
                        com.mirafen.paint.AnchorSet.Iterator i2 = getMergedCellsIterator(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2());
                        AreaAnchor area = (AreaAnchor) i2.getNext();
                        if (area != null && area.equals(destArea)) {
                            this.checkCopy &= 0xfffb;
                            deleteFormulas &= 0xfffe;
                        }
                        i2.release();
                    }
                }
            }
            if ((this.checkCopy & 3) != 0) {
                deleteFormulas |= 6;
            }

            //
            // Collect the anchors that are copied, moved or die with the cells
            //
            if (!checkLocked) {
                clearedCells = CellAnchor.Params.getCopyParams(checkCopy, sourceRangeSheet,
                        sourceArea.getRow1(), sourceArea.getCol1(),
                        sourceArea.getRow2(), sourceArea.getCol2(),
                        Sheet.this, destArea.getRow1(), destArea.getCol1(), checkDie);
                do {
                    releaseAll();

                    com.mirafen.paint.AnchorSet.Iterator it = m_anchors.getIterator(null, sourceArea, destArea);

                    // On the same sheet, anchors crossing either border get a partial change
                    // check. Contained, unprotected anchors that copy with cells go to clearValue
                    // if they also die at the destination, else to clearHits. Anchors that only
                    // die go to clearAnchorHits.
                    if (sourceRangeSheet == Sheet.this) {
                        while (it.next()) {
                            CellAnchor a = (CellAnchor) it.get();
                            boolean bSourceContained = a.isContainedBy(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2());
                            boolean bDestContained = a.isContainedBy(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2());

                            if ((!bSourceContained && a.intersects(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2()))
                                    || (!bDestContained && a.intersects(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2()))) {
                                trackPartialChange(a);
                            }
                            if (a.isProtected()) {
                                continue;
                            }

                            boolean bCopy = bSourceContained && a.copiesWithCells(checkCopy);
                            boolean bMove = a.diesWithCells(deleteFormulas) && bDestContained;

                            if (bCopy) {
                                a.checkCopy(clearedCells);
                                if (bMove) {
                                    a.checkDie(clearedCells);
                                    a.setNextHit(clearValue);
                                    clearValue = a;
                                } else {
                                    a.setNextHit(clearHits);
                                    clearHits = a;
                                }
                            } else if (bMove) {
                                a.checkDie(clearedCells);
                                a.setNextHit(clearAnchorHits);
                                clearAnchorHits = a;
                            }
                        }
                        it.release();
                    } else {
                        // From another sheet only source anchors are copied, with a move check
                        // when checkDie is set; anchors crossing the source border get the partial
                        // change check.
                        it = sourceRangeSheet.m_anchors.getIterator(null, sourceArea);
                        while (it.next()) {
                            CellAnchor a = (CellAnchor) it.get();
                            if (a.isContainedBy(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2())) {
                                if (a.isProtected()) {
                                    continue;
                                }

                                if (a.copiesWithCells(checkCopy) && (!checkDie || a.movesWithCells())) {
                                    a.checkCopy(clearedCells);
                                    if (checkDie) {
                                        a.checkMove(clearedCells);
                                    }
                                    a.setNextHit(clearHits);
                                    clearHits = a;
                                }
                            } else {
                                trackPartialChange(a);
                            }
                        }
                        it.release();
                        it = null;
                    }

                    // Destination anchors fully inside that die with the overwritten content are
                    // queued for deletion; protected or crossing ones get the partial change
                    // check.
                    it = m_anchors.getIterator(null, destArea);
                    while (it.next()) {
                        CellAnchor a = (CellAnchor) it.get();

                        if (a.isProtected() || !a.isContainedBy(destArea.getRow1(), destArea.getCol1(), destArea.getRow2(), destArea.getCol2())) {
                            if (!checkEverything) {
                                trackPartialChange(a);
                            }
                            continue;
                        }
                        if (a.diesWithCells(deleteFormulas)) {
                            a.checkDie(clearedCells);
                            a.setNextHit(clearAnchorHits);
                            clearAnchorHits = a;
                        }
                    }
                    it.release();
                } while (checkPartialChange.fragmentAreas(sourceArea, destArea));
            }

            boolean success = true;

            if (!success) {
                releaseHits();
            }
        }
    }

    private _Clear clearState;

    TArea rowRange;

    int[] addedIndexes;


    private class _Move
    {
        private boolean finished;
        private int startRow;
        private int startCol;
        private int endRow;
        private int endCol;
        private int addSize;
        private int appendsByDefault;
        private boolean checkDie;
        private boolean checkMove;
        private boolean checkPartialChange;
        private boolean checkReplicate;
        private int checkShear;
        private CellAnchor checkSize;
        private CellAnchor clear;
        private CellAnchor clearAnchorHits;
        private CellAnchor clearHits;
        private CellAnchor clearedCells;
        private CellAnchor constrain;
        private CellAnchor copyRange;
        private CellAnchor cropBottom;
        private CellAnchor cropLeft;
        private CellAnchor.Params cropRight;
        private CellAnchor.Fragmenter cropTop;

        /**
         * Exactly one offset is nonzero: a row shift gives Axis.ROWS, a column shift Axis.COLUMNS.
         */
        private Axis axis() {

            if (!checkDie && !checkMove) throw new AssertionError();
            if ((addSize != 0) == (appendsByDefault != 0)) throw new AssertionError();
            return addSize == 0
                    ? Axis.COLUMNS
                    : Axis.ROWS;

        }

        private void clearAllHits() {

            if (checkSize != null) {
                checkSize.clearHits();
                checkSize = null;
            }
            if (clear != null) {
                clear.clearHits();
                clear = null;
            }
            if (clearAnchorHits != null) {
                clearAnchorHits.clearHits();
                clearAnchorHits = null;
            }
            if (clearHits != null) {
                clearHits.clearHits();
                clearHits = null;
            }
            if (clearedCells != null) {
                clearedCells.clearHits();
                clearedCells = null;
            }
            if (constrain != null) {
                constrain.clearHits();
                constrain = null;
            }
            if (copyRange != null) {
                copyRange.clearHits();
                copyRange = null;
            }
            if (cropBottom != null) {
                cropBottom.clearHits();
                cropBottom = null;
            }
            if (cropLeft != null) {
                cropLeft.clearHits();
                cropLeft = null;
            }
        }

        private void trackShear(CellAnchor a)
                throws EditException
        {
            a.checkShear(cropRight);
            if (a.fragmentOnPartialChange())
                cropTop.track(a);
        }

        private void trackPartialChange(CellAnchor a)
                throws EditException
        {
            a.checkPartialChange(cropRight);
            if (a.fragmentOnPartialChange())
                cropTop.track(a);
        }

        void applyMove()
                throws ShapeException, EditException, EntryParseException, CellException
        {
            if (finished)
                return;

            // A zero-offset move is marked finished and does nothing, as does an empty range.
            if (startRow > endRow || startCol > endCol)
                return;
            boolean rowsShifted = addSize != 0;
            boolean colsShifted = appendsByDefault != 0;
            // Preserve old row and column ranges.
            int oldStartRow = startRow;
            int oldEndRow = endRow;
            int oldStartCol = startCol;
            int oldEndCol = endCol;
            int newStartRow = startRow + addSize;
            int newEndRow = endRow + addSize;
            int newStartCol = startCol + appendsByDefault;
            int newEndCol = endCol + appendsByDefault;

            // Clamp the source range to the sheet limits.
            if (startRow < 0)
                startRow = 0;
            if (endRow > 1073741823)
                endRow = 1073741823;
            if (startCol < 0)
                startCol = 0;
            if (endCol > 32767)
                endCol = 32767;
            TArea oldRange = new TArea(startRow, startCol, endRow, endCol);
            TArea newRange = new TArea(newStartRow, newStartCol, newEndRow, newEndCol);
            int colShiftFullRows = 0;
            int rowShiftFullCols = 0;
            int rowCount = Sheet.this.getRowCount();
            // Shifting columns across every row, or rows across every column, is flagged so row or
            // column info and header texts move too.
            if (startRow == 0 && endRow == 1073741823 && appendsByDefault != 0)
                colShiftFullRows = 1;
            if (startCol == 0 && endCol == 32767 && addSize != 0)
                rowShiftFullCols = 1;
            try {
                CellAnchor a;
                // prepareForFixup runs on floatHits, and on the floating members of movedFloatHits
                // and movedHits, before any cell changes.
                for (a = cropLeft; a != null; a = a.getNextHit())
                    a.prepareForFixup(
                            rowsShifted,
                            colsShifted,
                            addSize >= 0
                            ? startRow
                            : startRow + addSize,
                            appendsByDefault >= 0
                            ? startCol
                            : startCol + appendsByDefault);
                for (a = copyRange; a != null; a = a.getNextHit())
                    if (a.floatsOverCells())
                        a.prepareForFixup(rowsShifted, colsShifted, startRow + addSize, startCol + appendsByDefault);
                for (a = checkSize; a != null; a = a.getNextHit())
                    if (a.floatsOverCells())
                        if (rowsShifted && !a.sizesWithCells(false) || colsShifted && !a.sizesWithCells(true))
                            a.prepareForFixup(rowsShifted, colsShifted, startRow, startCol);

                TArea areas[] = newRange.subtract(oldRange);
                for (int i = 0; i < areas.length; i++) {
                    TArea r = areas[i];
                    Sheet.this.initClear(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), r.isWholeRows(), (short) 6, (short) 7, false, false, true, false);
                }

                int row;
                if (oldRange.getRow2() >= rowCount)
                    oldRange.setRow2(rowCount - 1);
                if (oldRange.getRow2() >= oldRange.getRow1()) {
                    Sheet.this.growRows(oldRange.getRow2() + addSize);
                    // Walk against the move direction so moved cells are not overwritten.
                    int rowStep = 1;
                    int colStep = 1;
                    if (appendsByDefault > 0) {
                        oldRange.swapCols();
                        colStep = -1;
                    }
                    if (addSize > 0) {
                        oldRange.swapRows();
                        rowStep = -1;
                    }
                    row = oldRange.getRow1();
                    do {
                        CellArray sourceRow;
                        for (sourceRow = Sheet.this.getRow(row); true;) {
                            // A full-width block moves whole CellArray objects between slots, and
                            // a pure column shift moves cells within each row. Otherwise cells
                            // move one by one into the target row, and target slots whose source
                            // is empty are cleared.
                            if (rowShiftFullCols != 0) {
                                Sheet.this.setRow(row, null);
                                Sheet.this.setRow(row + addSize, sourceRow);
                                break;
                            }
                            if (addSize == 0) {
                                if (sourceRow != null) {
                                    sourceRow.move(startCol, startCol + appendsByDefault, endCol - startCol + 1);
                                    sourceRow.shrink();
                                }
                                break;
                            }
                            int sourceEndCol = -1;
                            if (sourceRow != null) {
                                sourceEndCol = endCol;
                                if (sourceEndCol > sourceRow.getCell2())
                                    sourceEndCol = sourceRow.getCell2();
                            }
                            if (sourceEndCol >= startCol) {
                                CellArray targetRow = Sheet.this.initRow(row + addSize);
                                targetRow.growCells(sourceEndCol + appendsByDefault);
                                int col = oldRange.getCol1();
                                int endCol1 = oldRange.getCol2();
                                do {
                                    SheetCell cell = sourceRow.getCell(col);
                                    if (cell != null) {
                                        sourceRow.setCell(col, null);
                                        targetRow.setCell(col + appendsByDefault, cell);
                                    } else {
                                        targetRow.clear(col + appendsByDefault);
                                    }
                                    if (col == endCol1)
                                        break;
                                    col += colStep;
                                } while (true);
                            } else {
                                CellArray targetRow = Sheet.this.getRow(row + addSize);
                                if (targetRow != null)
                                    targetRow.clear(startCol + appendsByDefault, endCol - startCol + 1);
                            }
                            Sheet.this.m_rows.shrink(row);
                            Sheet.this.m_rows.shrink(row + addSize);
                            break;
                        }
                        if (row == oldRange.getRow2())
                            break;
                        row += rowStep;
                    } while (true);
                    Sheet.this.shrink();
                }

                // Row texts and row info relocate with full-width row shifts, and column ones with
                // full-height column shifts.
                if (rowShiftFullCols != 0) {
                    Sheet.this.auxListA.move(startRow, startRow + addSize, endRow - startRow + 1);
                    Sheet.this.auxListA.shrink();
                    Sheet.this.m_rowInfo.relocate(startRow + addSize, startRow, endRow - startRow + 1);
                }

                if (colShiftFullRows != 0) {
                    Sheet.this.auxListB.move(startCol, startCol + appendsByDefault, endCol - startCol + 1);
                    Sheet.this.auxListB.shrink();
                    Sheet.this.m_colInfo.relocate(startCol + appendsByDefault, startCol, endCol - startCol + 1);
                }

                oldRange.set(startRow, startCol, endRow, endCol);

                // In insert mode (checkDie) the inserted cells copy formats from the row above or
                // the column to the left, and NeighborBorderFormat then adjusts borders. Example:
                // inserting at row 5 copies row 4's formats into the new rows. A block starting at
                // row or column 0 copies nothing.
                if (checkDie) {
                    int copyRangeNeeded = 0;
                    TArea oneArea = new TArea(startRow, startCol, endRow, endCol);
                    newRange = new TArea(oneArea);
                    if (addSize != 0) {
                        if (startRow != 0) {
                            newRange.setRows(startRow - 1, startRow - 1);
                            oneArea.setRow2((startRow + addSize) - 1);
                            copyRangeNeeded = 1;
                        }
                    } else if (startCol != 0) {
                        newRange.setCols(startCol - 1, startCol - 1);
                        oneArea.setCol2((startCol + appendsByDefault) - 1);
                        copyRangeNeeded = 1;
                    }
                    if (copyRangeNeeded != 0) {
                        try {
                            Sheet.this.copyRange(oneArea, Sheet.this, newRange, null, (short) 0, false, (short) 4, false, true);
                        }
                        catch (SheetErrorTypes e) {
                            throw new com.mirafen.util.WrappedException(e);
                        }
                        NeighborBorderFormat updater = new NeighborBorderFormat(Sheet.this, oneArea, addSize != 0);
                        updater.apply(false);
                    }
                } else if (!checkMove && Sheet.this.protectionEnabled && checkReplicate) {
                    TArea vacatedAreas[] = oldRange.subtract(newRange);
                    for (int i = 0; i < vacatedAreas.length; i++) {
                        TArea r = vacatedAreas[i];
                        Sheet.this.initClear(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), r.isWholeRows(), (short) 0, (short) 7, true, false, true, false);
                    }
                }

                // movedHits, held in checkSize: each is removed, offset by the shift, fixed up
                // when floating and reinserted.
                for (a = checkSize; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.offset(addSize, appendsByDefault);
                    if (a.floatsOverCells())
                        if (rowsShifted && !a.sizesWithCells(false) || colsShifted && !a.sizesWithCells(true))
                            a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                // sizedHits, held in clear: an anchor ending before the block, by the row or
                // column test, is cropped to end just before the new start; otherwise it grows by
                // the shift.
                for (a = clear; a != null; a = a.getNextHit()) {
                    if (a.replicatesWithCells(axis())) throw new AssertionError();
                    a.deleteAnchor(Sheet.this, true);
                    if (checkMove && colsShifted ? a.getCol2() < startCol : a.getRow2() < startRow) {
                        if (colsShifted)
                            a.cropRight(newStartCol - 1);
                        else
                            a.cropBottom(newStartRow - 1);
                    } else {
                        a.addSize(addSize, appendsByDefault);
                    }
                    a.insertAnchor(Sheet.this, true);
                }

                if (clearAnchorHits != null && !checkDie) throw new AssertionError();
                // appendReplicatedHits, held in clearAnchorHits: one-cell-thick anchors ending
                // before an insert are cloned into each inserted row or column. Example: inserting
                // 3 rows adds clones at offsets 3, 2 and 1.
                for (a = clearAnchorHits; a != null; a = a.getNextHit()) {
                    if (colsShifted ? a.getCol2() != a.getCol1() : a.getRow2() != a.getRow1())
                        throw new AssertionError();
                    for (int k = colsShifted ? appendsByDefault : addSize; k > 0; k--) {
                        CellAnchor clone = a.replicate(axis(), false);
                        clone.offset(colsShifted ? 0 : k, colsShifted ? k : 0);
                        clone.insertAnchor(Sheet.this, false);
                    }

                }

                if (clearHits != null && !checkDie) throw new AssertionError();
                // prependReplicatedHits, held in clearHits: the anchor moves with the block, and
                // clones at offsets from -shift up to -1 fill the rows or columns left in front of
                // it.
                for (a = clearHits; a != null; a = a.getNextHit()) {
                    if (colsShifted ? a.getCol2() != a.getCol1() : a.getRow2() != a.getRow1())
                        throw new AssertionError();

                    if (a.floatsOverCells()) throw new AssertionError();

                    a.offset(addSize, appendsByDefault);
                    int k = colsShifted ? -appendsByDefault : -addSize;
                    do {
                        if (k >= 0)
                            break;
                        CellAnchor clone = a.replicate(axis(), true);
                        clone.offset(colsShifted ? 0 : k, colsShifted ? k : 0);
                        clone.insertAnchor(Sheet.this, false);
                        k++;
                    } while (true);
                }

                // outsideSizedHits, held in constrain: cropped around the new start position.
                for (a = constrain; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    if (colsShifted) {
                        a.cropLeft(newStartCol);
                        a.cropRight(newStartCol - 1);
                    } else {
                        a.cropTop(newStartRow);
                        a.cropBottom(newStartRow - 1);
                    }
                    a.insertAnchor(Sheet.this, true);
                }

                // movedFloatHits, held in copyRange: cropped to begin at the new start, then fixed
                // up when floating.
                for (a = copyRange; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    if (colsShifted)
                        a.cropLeft(newStartCol);
                    else
                        a.cropTop(newStartRow);
                    if (a.floatsOverCells())
                        a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                // overlapSizedHits, held in cropBottom: shifted, then cropped to begin at the new
                // start.
                for (a = cropBottom; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.offset(addSize, appendsByDefault);
                    if (colsShifted)
                        a.cropLeft(newStartCol);
                    else
                        a.cropTop(newStartRow);
                    a.insertAnchor(Sheet.this, true);
                }

                // floatHits, held in cropLeft: fixed up against the new start.
                for (a = cropLeft; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(Sheet.this, true);
                    a.fixup(rowsShifted, colsShifted, newStartRow, newStartCol);
                    a.insertAnchor(Sheet.this, true);
                }

                // diedHits, held in clearedCells: deleted from the sheet.
                for (a = clearedCells; a != null; a = a.getNextHit())
                    a.deleteAnchor(Sheet.this, false);
            } // end of try
            finally {
                // Fragments are finished, hit marks cleared and the book compacted even when a
                // step fails.
                cropTop.finishFragments();
                releaseHits();
                Sheet.this.m_book.compactAndShrink();
            }


            // Full-width or full-height shifts invalidate the whole sheet; otherwise both the old
            // and the shifted row ranges are refreshed.
            if ((rowShiftFullCols | colShiftFullRows) != 0) {
                Sheet.this.invalidateAll(false, true);
            } else {
                Sheet.this.updateRows(oldRange.getRow1(), oldRange.getRow2(), false, true);
                oldRange.add(addSize, appendsByDefault);
                oldRange.constrain();
                Sheet.this.updateRows(oldRange.getRow1(), oldRange.getRow2(), false, true);
            }

            Sheet.this.invalidateCalcChain();
            Sheet.this.m_book.m_relatedBooks.clearedCells();
            Sheet.this.m_book.scheduleGarbageCollection();
        }

        void releaseHits() {

            AnchorUtil.clearAnchorHits(checkSize);
            AnchorUtil.clearAnchorHits(clear);
            AnchorUtil.clearAnchorHits(clearAnchorHits);
            AnchorUtil.clearAnchorHits(clearHits);
            AnchorUtil.clearAnchorHits(clearedCells);
            AnchorUtil.clearAnchorHits(constrain);
            AnchorUtil.clearAnchorHits(copyRange);
            AnchorUtil.clearAnchorHits(cropBottom);
            AnchorUtil.clearAnchorHits(cropLeft);
            cropRight = null;
        }
		private final boolean noop;

		private int row1;

		private int column1;

		private int row2;

		private int column2;

		private int row;

		private int column;

		private boolean add;

		private boolean move;

		private boolean pageBreaks;

		private int order;

		private CellAnchor movedHits;

		private CellAnchor sizedHits;

		private CellAnchor appendReplicatedHits;

		private CellAnchor prependReplicatedHits;

		private CellAnchor diedHits;

		private CellAnchor outsideSizedHits;

		private CellAnchor movedFloatHits;

		private CellAnchor overlapSizedHits;

		private CellAnchor floatHits;

		private CellAnchor.Params moveParams;

		private final CellAnchor.Fragmenter fragmenter = new Fragmenter();

		
		_Move(
				int row1,
				int column1,
				int row2,
				int column2,
				int row,
				int column, 
				boolean add,
				boolean move, 
				boolean pageBreaks,
				boolean checkPartialChange,
				int order) 
		throws EditException {
			// A zero row and column offset is a no-op: the constructor marks the move finished and
			// returns before storing other fields or touching the anchors, and releaseHits is not
			// called.
			noop = (row == 0 && column == 0);
			finished = noop;
			
			if (noop)
				return;
			
			this.row1 = row1;
			this.column1 = column1;
			this.row2 = row2;
			this.column2 = column2;
			this.row = row;
			this.column = column;
			this.add = add;
			this.move = move;
			this.pageBreaks = pageBreaks;
			this.checkPartialChange = checkPartialChange;
			this.order = order;
			// applyMove reads the block, the shift and the kind of move under these names.
			startRow = row1;
			startCol = column1;
			endRow = row2;
			endCol = column2;
			addSize = row;
			appendsByDefault = column;
			checkDie = add;
			checkMove = move;
			checkReplicate = checkPartialChange;
			cropTop = fragmenter;
			
			boolean completed = false;
			// Inserted cells join the anchors that start at the insert position.
			boolean forcePrepend = (order & 0x10) != 0;
			// Inserted cells join the anchors that end before the insert position.
			boolean forceAppend = (order & 0x20) != 0;
			boolean columnShift = column != 0;
			
			// Keep the range inside the sheet.
			if (row1 < 0)
				row1 = 0;
			if (row2 > 1073741823)
				row2 = 1073741823;
			if (column1 < 0)
				column1 = 0;
			if (column2 > 32767)
				column2 = 32767;
			
			// If the range is empty after clamping, classification is skipped and releaseHits runs
			// because completed stays false.
			if (row1 <= row2 && column1 <= column2) {
				int movedRow1 = row1 + row;
				int movedRow2 = row2 + row;
				int movedColumn1 = column1 + column;
				int movedColumn2 = column2 + column;
				TArea deleteArea = new TArea(row1, column1, row2, column2);
				TArea moveArea = new TArea(movedRow1, movedColumn1, movedRow2, movedColumn2);
				moveParams = CellAnchor.Params.getMoveParams(
					Sheet.this, row1, column1, row2, column2, 
					Sheet.this, movedRow1, movedColumn1, add, move);
				
				do {
					// Each pass classifies every anchor again, so it starts from empty hit lists.
					for (CellAnchor hits : new CellAnchor[] {movedHits, sizedHits, appendReplicatedHits, prependReplicatedHits, diedHits, outsideSizedHits, movedFloatHits, overlapSizedHits, floatHits})
						AnchorUtil.clearAnchorHits(hits);
					movedHits = sizedHits = appendReplicatedHits = prependReplicatedHits = diedHits = outsideSizedHits = movedFloatHits = overlapSizedHits = floatHits = null;
					Sheet.this.prepareAnchors();
					// Anchors around both the block and its target are classified. In insert mode
					// (add), anchors past the insert point move or float, and anchors spanning it
					// size or fragment. Anchors inside the block prepend-replicate, size, move or
					// float. Without add or move, source anchors move and target anchors die.
					RegionIndex.Iterator i = m_anchors.getIterator(null, deleteArea, moveArea);
					while (i.next()) {
						CellAnchor anchor = (CellAnchor) i.get();
						boolean deleteAnchor = anchor.isContainedBy(row1, column1, row2, column2);
						boolean anchorMoved = anchor.isContainedBy(movedRow1, movedColumn1, movedRow2, movedColumn2);
						
						if (add) {
							if (!deleteAnchor && !anchorMoved) {
								if (columnShift ? anchor.getCol1() >= column1 : anchor.getRow1() >= row1) {
									handleRows(anchor);
								}
								else if (columnShift ? anchor.getCol1() < column1 && anchor.getRow1() >= row1 && anchor.getRow2() <= row2 :
									anchor.getRow1() < row1 && anchor.getCol1() >= column1 && anchor.getCol2() <= column2) {
									// Anchor spans the insert position.
									if (anchor.sizesWithCells(columnShift)) {
										if (anchor.fragmentOnPartialChange()) {
											fragmenter.track(anchor);
										}
										else {
											anchor.checkSize(moveParams);
											anchor.setNextHit(sizedHits);
											sizedHits = anchor;
										}
									}
									else {
										_safeFloat(anchor);
										if (anchor.floatsOverCells()) {
											anchor.setNextHit(floatHits);
											floatHits = anchor;
										}
									}
								}
								else {
									_safeFloat(anchor);
								}
							}
							else if (anchor.isContainedBy(row1, column1,
									columnShift ? movedRow2 : 1073741823, columnShift ? 32767 : movedColumn2)) {
								boolean prepend = !forceAppend && anchor.prependsByDefault(columnShift);
								boolean expand = forcePrepend || prepend;
								boolean atStart = columnShift ? anchor.getCol1() == column1 : anchor.getRow1() == row1;
								if (atStart && expand && anchor.replicatesWithCells(columns())) {
									anchor.checkReplicate(moveParams);
									anchor.setNextHit(prependReplicatedHits);
									prependReplicatedHits = anchor;
								}
								else if (atStart && expand && anchor.sizesWithPrepend(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.setNextHit(sizedHits);
									sizedHits = anchor;
								}
								else if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedHits);
									movedHits = anchor;
								}
								else if (anchor.floatsOverCells()) {
									anchor.setNextHit(floatHits);
									floatHits = anchor;
								}
							}
							// Anchors that would be pushed off the sheet cannot be inserted.
							if (movedHits != anchor && sizedHits != anchor
									|| (columnShift ? 32767 - column >= anchor.getCol2() : 1073741823 - row >= anchor.getRow2())) {
								continue;
							}
							throw new EditException(EditException.eInsertShiftOffWorkbook);
						}
						
						// Move mode, as deleteCells uses it: anchors past the target move or
						// float, and anchors spanning its start size. Source anchors move or
						// float. Target-only anchors overlapping the source size, move or float;
						// the rest replicate-die, die, size, move or float.
						if (move) {
							if (!deleteAnchor && !anchorMoved) {
								if (columnShift ? anchor.getCol1() >= movedColumn1 : anchor.getRow1() >= movedRow1) {
									handleRows(anchor);
									continue;
								}
								if (columnShift ? anchor.getCol1() < movedColumn1 && anchor.getRow1() >= movedRow1 && anchor.getRow2() <= movedRow2 :
									anchor.getRow1() < movedRow1 && anchor.getCol1() >= movedColumn1 && anchor.getCol2() <= movedColumn2) {
									if (anchor.sizesWithCells(columnShift)) {
										anchor.checkSize(moveParams);
										anchor.setNextHit(sizedHits);
										sizedHits = anchor;
										continue;
									}
									_safeFloat(anchor);
									if (anchor.floatsOverCells()) {
										anchor.setNextHit(floatHits);
										floatHits = anchor;
									}
									continue;
								}
								_safeFloat(anchor);
								continue;
							}
							if (deleteAnchor) {
								if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedHits);
									movedHits = anchor;
									continue;
								}
								if (anchor.floatsOverCells()) {
									anchor.setNextHit(floatHits);
									floatHits = anchor;
								}
								continue;
							}
							// Anchor lies in the target area only.
							if (columnShift ? anchor.getCol2() >= column1 : anchor.getRow2() >= row1) {
								if (anchor.sizesWithCells(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.checkMove(moveParams);
									anchor.setNextHit(overlapSizedHits);
									overlapSizedHits = anchor;
									continue;
								}
								if (!anchor.floatsOverCells()) {
									_safeFloat(anchor);
									continue;
								}
								if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedFloatHits);
									movedFloatHits = anchor;
									continue;
								}
								anchor.setNextHit(floatHits);
								floatHits = anchor;
								continue;
							}
							if (anchor.replicatesWithCells(columns())) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
								continue;
							}
							if (anchor.diesWithCells((short) 7)) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
								continue;
							}
							if (anchor.sizesWithCells(columnShift)) {
								anchor.checkMove(moveParams);
								anchor.checkSize(moveParams);
								anchor.setNextHit(outsideSizedHits);
								outsideSizedHits = anchor;
								continue;
							}
							if (anchor.movesWithCells()) {
								anchor.checkMove(moveParams);
								anchor.setNextHit(movedFloatHits);
								movedFloatHits = anchor;
								continue;
							}
							if (anchor.floatsOverCells()) {
								anchor.setNextHit(floatHits);
								floatHits = anchor;
							}
							continue;
						}
						
						if (deleteAnchor) {
							if (!anchor.isProtected() && anchor.movesWithCells()) {
								anchor.checkMove(moveParams);
								anchor.setNextHit(movedHits);
								movedHits = anchor;
							}
							continue;
						}
						if (anchorMoved) {
							if (!anchor.isProtected() && anchor.diesWithCells((short) 7)) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
							}
							continue;
						}
						_safeFloat(anchor);
					}
					i.release();
					
					if (add) {
						// Anchors ending just before the insert position may grow into it.
						RegionIndex.Iterator before = 
							columnShift ? m_anchors.getIterator(
									null,						
									row1, column1-1,	
									row2, column1-1) :
							m_anchors.getIterator(
									null,						
									row1-1, column1,	
									row1-1, column2);
						while (before.next()) {						
							CellAnchor anchor = (CellAnchor) before.get();
							
							if (columnShift ? 
								anchor.isContainedBy(row1, 0, row2, column1-1) :
								anchor.isContainedBy(0, column1, row1-1, column2)) {
								boolean append = !forcePrepend && anchor.appendsByDefault(columnShift);
								if (!forceAppend && !append) {
									continue;
								}
								if (anchor.replicatesWithCells(columns())) {
									anchor.checkReplicate(moveParams);
									anchor.setNextHit(appendReplicatedHits);
									appendReplicatedHits = anchor;
									continue;
								}
								if (anchor.sizesWithAppend(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.setNextHit(sizedHits);
									sizedHits = anchor;
								}
							}
						}
						before.release();
					}
				} while (fragmenter.fragmentAreas(deleteArea, moveArea));
				completed = true;
				// Hands the params and the hit lists to the names applyMove reads.
				cropRight = moveParams;
				checkSize = movedHits;
				clear = sizedHits;
				clearAnchorHits = appendReplicatedHits;
				clearHits = prependReplicatedHits;
				clearedCells = diedHits;
				constrain = outsideSizedHits;
				copyRange = movedFloatHits;
				cropBottom = overlapSizedHits;
				cropLeft = floatHits;
			}
			
			if (!completed) {
				releaseHits();
			}
		}


		// An anchor past the insert position moves with the cells, or else floats over them.
		private void handleRows(CellAnchor anchor) throws EditException {
			if (anchor.movesWithCells()) {
				anchor.checkMove(moveParams);
				anchor.setNextHit(movedHits);
				movedHits = anchor;
			} else if (anchor.floatsOverCells()) {
				anchor.setNextHit(floatHits);
				floatHits = anchor;
			}
		}

		/**
		 * Anchors that stay put still get a partial change check, which may throw EditException.
		 */
		private void _safeFloat(CellAnchor anchor) throws EditException {
			anchor.checkPartialChange(moveParams);
		}

		/**
		 * The replication axis follows the shift: columns for a column shift, rows otherwise.
		 */
		private Axis columns() {
			return column != 0 ? Axis.COLUMNS : Axis.ROWS;
		}

    }

	
	private byte[] byteTable;

	TArea area;

	
	int[] intTable;

	private _Clear clearer;


	public class CalcDataExtensionFixup {
	}

    Sheet otherSheet;


    private HeaderFooterShapes shapeCollection;


    
    /**
     * SharedObject wrapper around a cache sheet. Copies go through sharedNewInstance and
     * sharedCopy, and compare treats an object as equal only to itself.
     */
    public class CacheSheet extends SharedObject {
     	public final Sheet getSheet()
        {
            return Sheet.this;
        }

        protected CacheSheet(CacheSheet obj, UndoContext si) {
            super(obj, si);
        }

        CacheSheet() {
        }

        public CopyableNode sharedNewInstance(UndoContext si) {
     	   return ((Sheet)getSheet().newInstance(si)).new CacheSheet(this, si);
        }

        public void sharedCopy(ArrayValue sps, UndoContext si) {
            CopyContext xb = (CopyContext) si;
            CacheSheet r = (CacheSheet) sps;
            // A fresh CopyContext maps the two sheets, carrying over the whole-book flag.
            CopyContext xb1 = new CopyContext(getSheet(), r.getSheet());
            if (xb.isCopyEntireBook()) {
                xb1.setCopyEntireBook();
            }
            getSheet().copy(((CacheSheet)sps).getSheet(), xb1);
        }

        public int compare(ArrayValue sps) {
            if (sps != this) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    public static class Array extends com.mirafen.util.Array {
		public CopyableNode newInstance(UndoContext si) {
            return new Array();
        }

        void remapSheetIndexes(int indexes[]) {
            // Move each sheet to its new index (high bit masked off)
            Sheet t[] = new Sheet[sheets.length];

            // Example: indexes {2, 0, 1} put sheet 0 at slot 2, sheet 1 at slot 0 and sheet 2 at
            // slot 1.
            for (int i = 0; i < indexes.length; i++) {
                t[indexes[i] & 0x7FFFFFFF] = sheets[i];
            }
            System.arraycopy(t, 0, sheets, 0, sheets.length);
        }

        @Override
		protected void setElements(Object[] elements) {
            super.setElements(elements);
            sheets = (Sheet[]) elements;
        }

        public Sheet get(int index) {
            return sheets[index];
        }
        private Sheet sheets[];

        public Array() {
            super(Sheet.class, new CustomStrategy());
        }

        public static class CustomStrategy extends ArraySupport.ArrayStrategy {
            public void deepNewInstance(Object src[],
                    Object dst[], int count, ObjectArray owner, int depth, UndoContext si) {
                // Undo copies always make new instances. Other copies reuse a destination sheet of
                // the same class by copying into it, or make a new one, and set sheetIndex to the
                // slot; a slot already holding the source's destination copy is left as is.
                final boolean undo = si != null && si.isUndo();
                Sheet srcSheets[] = (Sheet[]) src;
                Sheet dstSheets[] = (Sheet[]) dst;
                if (undo) {
                    for (int i = 0; i < count; i++) {
                        dst[i] = ObjectFactory.newInstance(srcSheets[i], si);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        Sheet ss = srcSheets[i];
                        if (ss == null) {
                            dstSheets[i] = null;
                        } else {
                            Sheet dsts = dstSheets[i];

                            if (dsts != ss.getDstCopy(si)) {
                                if (dsts == null || dsts.getClass() != ss.getClass()) {
                                    dsts = dstSheets[i] = (Sheet) ss.newInstance(si);
                                } else {
                                    ss.copyDstReferences(dsts, si, false);
                                    dsts.copy((com.mirafen.util.CopySource) ss, si);
                                }
                                // Set the sheet index
                                dsts.sheetIndex = i;
                            }
                        }
                    }
                }


            }
        }
    }


    /**
     * Slot 0 is the headless view created in the constructor; other slots are indexed by book view
     * id and may be null.
     */
    private final class SheetViewInfoCollection extends ObjectBase  {
        private final com.mirafen.util.Array viewInfos;

        private Sheet getSheet() {
            return Sheet.this;
        }

  
        public CopyableNode newInstance(UndoContext si) {
        	return ((Sheet) getSheet().getDstCopy(si)).new SheetViewInfoCollection();
        }
        
        /**
         * Undo copies the array directly. Otherwise the headless view is copied. Within one book
         * the other views are cloned slot by slot and extra slots cleared; across books a view is
         * created for each of this book's views.
         */
        public void copy(ArrayValue sps, UndoContext si) {
            final SheetViewInfoCollection sp = (SheetViewInfoCollection) sps;
            if (si.isUndo()) {
                viewInfos.copy(sp.viewInfos, si);
            } else {
                getFirstInfo().copy(sp.getInfo(0), si);
                if (sp.getSheet().m_book == getSheet().m_book) {
                    for (int i = 1; i < sp.getInfoCount(); i++) {
                        SheetViewInfo svi = sp.getInfo(i);
                        viewInfos.growAndSetObject(i, svi != null ? svi.clone(si) : null);
                    }
                    for (int i = sp.getInfoCount(); i < getInfoCount(); i++) {
                        viewInfos.setObject(i, null);
                    }
                } else {
                    for (int i = 1; i < m_book.getBookViewInfoCount(); i++) {
                        BookViewInfo bvi = m_book.getBookViewInfo(i);
                        if (bvi == null) {
                            viewInfos.growAndSetObject(i, null);
                        } else {
                            createSheetViewInfo(bvi);
                        }
                    }
                }
            }

        }

        SheetViewInfo addInfo(SheetViewInfo info) {
            viewInfos.growAndSetObject(info.getBookViewInfo().getId(), info);
            return info;
        }

        void removeInfo(SheetViewInfo info) {
            viewInfos.setObject(info.getBookViewInfo().getId(), null);
        }

        SheetViewInfo getInfo(int index) {
            return (SheetViewInfo) viewInfos.getObject(index);
        }

        SheetViewInfo getFirstInfo() {
            return getInfo(0);
        }

        int getInfoCount() {
            return viewInfos.getSize();
        }

        SheetViewInfoCollection() {
             super();
            viewInfos = new com.mirafen.util.Array(SheetViewInfo.class);
            addInfo(new SheetViewInfo(Sheet.this, m_book.headlessViewInfo));
        }
    }


	/**
	 * Links the drawing layer to this sheet. It converts shape rectangles between anchors and
	 * pixel or EMU positions through the row and column info, keeps m_shapes and m_anchors in step
	 * with shape events, and applies protection to shape actions.
	 */
	private class DrawingClientImpl extends ObjectBase implements DrawingClient {
    	Sheet getSheet3()
    	{
    		return Sheet.this;
    	}

        public boolean hasDstCopy(UndoContext si) {
            return si.hasDstCopy(Sheet.this);
        }
        public Persistable getDstCopy(UndoContext si) {
            // Uses the sheet's destination copy when the context has one, else clones this client.
            return si.hasDstCopy(Sheet.this)?((Sheet)Sheet.this.getDstCopy(si)).getDrawingClient():(DrawingClientImpl)clone(si);
        }

        public void setDstCopy(Persistable pf, UndoContext si) {
            Sheet.this.setDstCopy(((DrawingClientImpl)pf).getSheet3(), si);
        }

        public CopyableNode newInstance(UndoContext si) {
			return ((Sheet)Sheet.this.newInstance(CopyContext.getCopyInfo(si, (FormControlDrawing)Sheet.this.drawingRef.getObjectIfThere()))).getDrawingClient();
        }
        
        public void copy(ArrayValue sps, UndoContext si) {
            super.copy(sps, si);
            DrawingClientImpl ocd = (DrawingClientImpl) sps;
            Sheet r = ocd.getSheet3();

            Sheet.this.m_anchors.directCopy(r.m_anchors, si);
            Sheet.this.m_anchorsEx.directCopy(r.m_anchorsEx, si);
            Sheet.this.m_shapes.shallowCopy(r.m_shapes, si);
            Sheet.this.fullCountR = r.fullCountR;
        }

		/**
		 * Permission 1 must be allowed for new shapes; with protection off every permission is.
		 */
		public void checkAllowNewShapes() throws ShapeException {
            if (!Sheet.this.isAllowed(1)) {
                throw new ShapeException(LockedCellException.eSheetIsProtected);
            }
        }

        /**
         * Direction 0 allows selecting a shape that is not always locked when permission 1 is
         * allowed or the shape is enabled. Direction 5 allows text editing when permission 1 is
         * allowed or the text is not locked. Any other direction is refused.
         */
        public void checkAllowSelection(ShapeImpl si, short dir) throws ShapeException {
            boolean ret = false;
            switch (dir) {
                case 0: {
                    ShapeWrapper cd = si.m_cd;
                    if (!cd.alwaysLocked) {
                        ret = Sheet.this.isAllowed(1) || cd.enabled;
                    }
                    break;
                }
                case 5:
                    if (si.hasClientTextbox()) {
                        ClientTextbox ct = si.m_ct;
                        ret = Sheet.this.isAllowed(1) || !ct.lockText;
                    }
                    break;
                default:
                    break;
            }

            if (!ret) {
                throw new ShapeException(LockedCellException.eSheetIsProtected);
            }
        }

        public void checkAllowChanges(ShapeImpl si) throws ShapeException {
        }

        public ShapeDrawing createDrawing(DrawingGroup doc) {
            return new FormControlDrawing(this, doc);
        }

        public ShapeDrawing createDrawing(DrawingGroup doc,
                int vt, ShapeData s) {
            return new FormControlDrawing(this, doc, vt, s);
        }

        public ShapeRegion getClientAnchor(long left, long up, long right,
                long bottom) {
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            Sheet.this.emusToRange(anchor, left, up, right, bottom);
            return anchor;
        }

        public ShapeRegion getClientAnchor(ShapeRegion fillIn, ShapeAnchor sa) {
            if (fillIn == null) {
                return new ClientAnchorImpl((ShapeAnchorImpl) sa, Sheet.this);
            } else {
                ((ClientAnchorImpl) fillIn).copy((ShapeAnchorImpl) sa, Sheet.this);
                return fillIn;
            }
        }

        public ShapeAnchor getShapeAnchor(ShapeRegion a) {
            return new ShapeAnchorImpl((ClientAnchorImpl) a, Sheet.this);
        }

        public void getRectPixels(ShapeRegion ea, LongRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            // Each edge is the info chain's pixel position for the anchor's index plus the offset
            // stored with it.
            r.top = Sheet.this.m_rowInfo.getLPosPixels(ir.getRow1(), ir.m_nR1);
            r.bottom = Sheet.this.m_rowInfo.getLPosPixels(ir.getRow2(), ir.m_nR2);
            r.left = Sheet.this.m_colInfo.getLPosPixels(ir.getCol1(), ir.m_nC1);
            r.right = Sheet.this.m_colInfo.getLPosPixels(ir.getCol2(), ir.m_nC2);
        }

        public void getRectEMUs(ShapeRegion ea, LongRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            // 635 EMUs per twip
            r.top = Sheet.this.m_rowInfo.getLPosTwips(ir.getRow1(), ir.m_nR1) * 635L;
            r.bottom = Sheet.this.m_rowInfo.getLPosTwips(ir.getRow2(), ir.m_nR2) * 635L;
            r.left = Sheet.this.m_colInfo.getLPosTwips(ir.getCol1(), ir.m_nC1) * 635L;
            r.right = Sheet.this.m_colInfo.getLPosTwips(ir.getCol2(), ir.m_nC2) * 635L;
        }

        public void getSizePixels(ShapeRegion ea, LongSize size) {
            // Uses the sheet's shared m_tmpLRect as scratch.
            getRectPixels(ea, Sheet.this.m_tmpLRect);
            size.cx = Sheet.this.m_tmpLRect.getWidth();
            size.cy = Sheet.this.m_tmpLRect.getHeight();
        }

        public void getSizeEMUs(ShapeRegion ea, LongSize size) {
            getRectEMUs(ea, Sheet.this.m_tmpLRect);
            size.cx = Sheet.this.m_tmpLRect.getWidth();
            size.cy = Sheet.this.m_tmpLRect.getHeight();
        }

        public void setRectPixels(ShapeRegion ea, LongRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            Sheet.this.pixelsToRange(ir, r.left, r.top, r.right, r.bottom);
        }

        public void setRectEMUs(ShapeRegion ea, LongRect r) {
            ClientAnchorImpl ir = (ClientAnchorImpl) ea;
            Sheet.this.emusToRange(ir, r.left, r.top, r.right, r.bottom);
        }

        /**
         * Keeps the top-left corner, puts the far corner at left + cx and top + cy, then converts
         * back into the anchor.
         */
        public void setSizePixels(ShapeRegion ea, long cx, long cy) {
            getRectPixels(ea, Sheet.this.m_tmpLRect);
            Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
            Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
            setRectPixels(ea, Sheet.this.m_tmpLRect);
        }

        public void setSizeEMUs(ShapeRegion ea, long cx, long cy) {
            getRectEMUs(ea, Sheet.this.m_tmpLRect);
            Sheet.this.m_tmpLRect.right = Sheet.this.m_tmpLRect.left + cx;
            Sheet.this.m_tmpLRect.bottom = Sheet.this.m_tmpLRect.top + cy;
            setRectEMUs(ea, Sheet.this.m_tmpLRect);
        }

        public void initNewShape(ShapeImpl si) {
            ShapeWrapper cd = si.m_cd;
            if (cd == null) {
                si.m_cd = cd = new ShapeWrapper(si);
            }
            // Ids come from incrementing fullCountR, which onAddShape also raises to any larger id
            // it sees.
            cd.m_nID = ++Sheet.this.fullCountR;
        }

        public void onAddShape(ShapeImpl si) {

            // Only shapes of this sheet's drawing are tracked; top-level shapes also have their
            // anchor inserted into the index.
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
                // m_shapes is indexed by m_nID, so it is grown to hold slot m_nID.
                Sheet.this.m_shapes.growSize(cd.m_nID + 1);
                Sheet.this.m_shapes.setObject(cd.m_nID, si);
                if (cd.m_nID > Sheet.this.fullCountR) {
                    Sheet.this.fullCountR = cd.m_nID;
                }
                if (si.isTopLevel()) {
                    Sheet.this.m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onDeleteShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
				Sheet.this.m_shapes.setObject(cd.m_nID, null);
                if (si.isTopLevel()) {
                    Sheet.this.m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onGroupShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
                Sheet.this.m_anchors.delete(cd.getAnchor());
            }
        }

        /**
         * Placing removes the anchor from the index and onPlacedShape inserts it again once the
         * shape has its new position.
         */
        public void onPlacingShape(ShapeImpl si) {
            if (si.isTopLevel() && si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
                if (cd != null) {
                    Sheet.this.m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onPlacedShape(ShapeImpl si) {
            if (si.isTopLevel() && si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
                if (cd != null) {
                    Sheet.this.m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onUngroupShape(ShapeImpl si) {
            if (si.m_dg == Sheet.this.drawingRef.getObjectIfThere()) {
                ShapeWrapper cd = si.m_cd;
                Sheet.this.m_anchors.insert(cd.getAnchor());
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

        public ShapeFormatBase createShapeFormat(DrawingGroup doc) {
            return new ShapeFormatImpl(Sheet.this, doc);
        }

        private DrawingClientImpl() {
            super();
        }
    }


	/**
	 * Throws any Throwable unwrapped; the unchecked cast lets a method rethrow checked exceptions
	 * it does not declare.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}
}
