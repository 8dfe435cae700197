package com.mirafen.ss;

import io.ByteOutput;

import links.CellLinks;
import links.LinkEntry;

import app.formula.CircularRefFinder;
import app.formula.FormulaCell;
import com.mirafen.CellException;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.LPoint;
import com.mirafen.paint.LRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.LazyReference;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.ReferenceOwner;
import com.mirafen.util.ReferencedObject;
import com.mirafen.util.StringParser;
import com.mirafen.util.TextConverter;
import com.mirafen.util.ValueFormat;
import extension.SheetExtension;
import java.util.HashMap;
import objects.EmbeddedObject;

public class Sheet extends CopyableObject implements ChartAccess
{
	public TArea m_tmpArea = new TArea();
	public FormatOutput m_tmpBuffer = new FormatOutput();
	public StringParser m_tmpStringParser;
	public LRect m_tmpLRect = new LRect();
	public LPoint m_tmpLPoint = new LPoint();
	CellFormat2[] cellStyles;
	CellFormat2[] CTRL_V;
	CellFormat2[] CTRL_X_CTRL_V;
	TArea dirtyArea;
	boolean dirtyFlag;
	int[] ROWS;
	int[] SetPicture;
	int abs;
	short[] add = new short[1];
	private TArea addAutoShape = new TArea();
	private TArea addFormControl = new TArea();
	int addOldPicture;
	private int append;
	int viewState;
	public final Book m_book;
	int layoutState;
	int baseCharWidth = 7;
	int screenDpiX = 96;
	int screenDpiY = 96;
	private final DrawingClientImpl assign = new DrawingClientImpl();
	int sheetIndex;
	private int beginIteration = 255;
	short sheetFlags;
	ShrinkableList cellNames = new ShrinkableList();
	ShrinkableList cellStyles2 = new ShrinkableList();
	String sheetName;
	String codeName;
	public RowColInfo2 m_rowInfo;
	public RowColInfo2 m_colInfo;
	public CellArray.Array m_rows = new CellArray.Array();
	private final SheetCell.Factory borrowedFinal = new SheetCell.Factory();
	public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();

	// Drawing of the sheet itself, created on first use
	private LazyReference calcRCFromLPosPixels = new LazyReference()
	{
		@Override
		protected ReferencedObject createObject()
		{
			DrawingGroup drawingGroupImpl = Sheet.this.m_book.getDrawingGroupImpl();
			SheetDrawing v = new SheetDrawing(Sheet.this.getDrawingClient(), drawingGroupImpl);
			// Drawings of chart sheets are marked transient; the drawing joins the book's drawing
			// group as soon as it is created.
			if (Sheet.this.isChartSheet())
			{
				v.setTransient(true);
			}
			drawingGroupImpl.addDrawing(v);
			return v;
		}

		@Override
		protected ReferenceOwner getOwner()
		{
			return Sheet.this.getDrawingClient();
		}
	};

	// Header/footer drawing, created on first use
	private LazyReference calcRCFromLPosTwips = new LazyReference()
	{
		@Override
		protected ReferencedObject createObject()
		{
			DrawingGroup hfGroupImpl = Sheet.this.m_book.getHFGroupImpl();
			SheetDrawing v = new SheetDrawing(Sheet.this.getDrawingClient(), hfGroupImpl);
			// Same as the sheet drawing, but registered in the header/footer group.
			if (Sheet.this.isChartSheet())
			{
				v.setTransient(true);
			}
			hfGroupImpl.addDrawing(v);
			return v;
		}

		@Override
		protected ReferenceOwner getOwner()
		{
			return Sheet.this.getDrawingClient();
		}
	};

	private com.mirafen.util.Array cancel = new LinkEntry.Array();
	private com.mirafen.util.Array charAt;
	private com.mirafen.util.Array checkAnchors = new com.mirafen.util.Array(EmbeddedObject.class);
	PrintInfo printInfo;

	private LazyReference checkCodeName = new LazyReference()
	{
		@Override
		protected ReferencedObject createObject()
		{
			return new SheetExtension(Sheet.this);
		}
	};

	private final SheetViewInfoCollection checkEditCut;
	public final com.mirafen.util.Array m_shapes = new com.mirafen.util.Array(ShapeImpl.class);
	public final AnchorList m_anchors = new AnchorList();
	public final AnchorList m_anchorsEx = new AnchorList();
	boolean checkInvalidSheetName;
	public final DVRecord.Array m_datavValidations = new DVRecord.Array();
	boolean checkLocked = false;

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
			CellEntry fm = append();
			fm.setFormula(formula);
			// A nonzero result from ROWS means the formula was fully handled and nothing more is
			// applied.
			if (ROWS(row, col, fm, true))
				return 0;
		}

		return applyFormula(row, col, formula, getNumRefs ? add[0]
				: -1);

	}

	public final void setText(int nRow, int nCol, CharBuffer tsValue)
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
			CellFormat2 format, boolean assignHyperlink)
	{
		SheetCell cell = newCell(nRow, nCol, false, false, assignHyperlink);
		if (tsValue != null)
			cell.setValue(tsValue);
		cell.setFormat(format);
	}

	public void setNumberAndFormat(int nRow, int nCol, double value,
			CellFormat2 format, boolean assignHyperlink)
	{
		SheetCell cell = newCell(nRow, nCol, false, false, assignHyperlink);
		cell.setValue(value);
		cell.setFormat(format);
	}

	public void setErrorAndFormat(int nRow, int nCol, short error,
			CellFormat2 format, boolean assignHyperlink)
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

		// Stored before the empty check, so abs still holds the key count even when nothing is
		// sorted.
		abs = rcsLength;

		if (rcsLength <= 0)
			return;

		checkAnchors(nTop, nLeft, nBottom, nRight);
		ROWS = rcs;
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
				calcRCFromLPosTwips(sortIndices, SetPicture, 0, toInc);
			}

			RelatedBooks bi = m_book.m_relatedBooks;
			CellLinks sl = CellLinks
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

								addOldPicture(start_rows + i, col, cell);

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

								addOldPicture(start_rows + i, col, cell);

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
			ROWS = null;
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

		BorderCache BDJ = new BorderCache(3, this, vi, vi,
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
		TextConverter cvt = text != null ? null : LocaleUtils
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
		cellStyles = new CellFormat2[size];
		CTRL_V = new CellFormat2[size];
		CTRL_X_CTRL_V = new CellFormat2[size];

		// Only cellStyles gets objects; the other two arrays keep null entries.
		for (int i = 0; i < size; i++)
		{
			cellStyles[i] = new CellFormat2();
		}

	}

	protected Sheet(Book BO, int sheetIndex, boolean hasInvalidSheetName)
	{
		this.m_book = BO;
		this.checkEditCut = new SheetViewInfoCollection();

		addAutoShape();

		checkInvalidSheetName = hasInvalidSheetName;
		this.sheetIndex = sheetIndex;
		codeName = "";
		sheetName = "";
		m_rowInfo = new RowColInfo2(this, false);
		m_colInfo = new RowColInfo2(this, true);

		addFormControl();

		printInfo = new PrintInfo(this);
		charAt();
		refreshLayout();
	}

	protected Sheet(Sheet src, ComputeContext cc)
	{
		super(src, cc);
		m_book = (Book) src.m_book.getDstCopy(cc);
		this.checkEditCut = new SheetViewInfoCollection();

		addAutoShape();

		if (!cc.isUndo())
		{
			checkInvalidSheetName = m_book.m_bNeverRecalc;
			sheetName = src.sheetName;
			this.codeName = src.codeName;
		}

	}
}
