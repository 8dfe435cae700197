package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.PooledObject;
import com.mirafen.util.ValueFormat;
import app.filter.SheetAutoFilter;
import sheet.hyperlink.Hyperlink;
import sheet.hyperlink.SingleCellLinks;
import io.ByteSink;

public class Sheet extends CopyableObject implements RangeSource {
	public com.mirafen.util.StringParser m_tmpStringParser;
	CellFormat2[] rowFormats;
	CellFormat2[] cachedFormatSources;
	CellFormat2[] cacheCols;
	TArea sortRange;
	boolean sortAbs;
	int[] sortIndexes;
	int[] sortOrder;
	int sortKeyCount;
	private Cell scratchCell;
	short[] parseResultId = new short[1];
	private TArea scratchArea = new TArea();
	Sheet relatedSheet;
	int anchorUpdateCount, changeCount;
	public final Book m_book;
	int sheetIndex;
	private int upperLimit = 0xff;
	short defaultFlags2;
	ShrinkableList auxListA = new ShrinkableList();
	ShrinkableList auxListB = new ShrinkableList();
	String sheetName;
	String codeName;
	public RowColInfoList m_rowInfo, m_colInfo;
	public Row.Array m_rows = new Row.Array();
	private final Cell.Factory cellFactory = new Cell.Factory();
	private com.mirafen.util.ObjectPool drawingPool;
	private com.mirafen.util.Array hyperlinks;
	private com.mirafen.util.Array pivotRanges;
	PrintInfo printInfo;
	private com.mirafen.util.ObjectPool autoFilterPool;
	private final SheetViewInfoCollection viewInfos;
	public final com.mirafen.util.Array m_shapes;
	public final AnchorIndex m_anchors;
	public final AnchorIndex m_anchorsEx;
	boolean neverRecalc;
	private SheetState sheetState;
	static Class pivotRangeImplClass;
	static Class shapeImplClass;

	public int setFormula(int r, int c, boolean isArrayFormula,
			com.mirafen.util.StringParser s, boolean fixId,
			com.mirafen.util.ParseCallback pc) throws CellException {

		// The lock check runs before parsing, so a locked cell is rejected without any parse work.
		checkLocked(r, c, r, c, (short) 8);

		// Reset so that an id left over from an earlier parse is never handed to storeFormula.
		parseResultId[0] = -1;
		CompiledFormula formula = m_book.getCalcEngine().parse(
				s,
				m_book,
				this,
				r,
				c,
				0x3000 | (isArrayFormula ? 16384 : 0), parseResultId, pc);
		// Only non-array formulas may be deferred. Array formulas always go straight to
		// storeFormula. A deferred formula returns 0 without being stored here.
		if (!isArrayFormula && isDeferringValues()) {
			FormatHolder fmt = createFormatHolder();
			fmt.setFormula(formula);
			if (deferFormatHolder(r, c, fmt, true))
				return 0;
		}

		return storeFormula(r, c, formula, fixId ? parseResultId[0] : -1);
	}

	public final void setText(int nRow, int nCol, CharBuffer charBuffer)
			throws CellException {
		// Text longer than 32767 characters is rejected; exactly 32767 is accepted.
		// setTextWithoutException skips this check.
		if (charBuffer.getLength() > 32767)
			throwSXException((short) 25);

		setTextWithoutException(nRow, nCol, charBuffer);
	}

	public void setTextWithoutException(int r, int c, CharBuffer s) {
		newCell(r, c, false, true, true).setValue(s);
	}

	public void setTextAndFormat(int r, int c, CharBuffer s,
			CellFormat2 baseFormat, boolean async) {
		final Cell cell = newCell(r, c, false, false, async);
		// A null buffer keeps the existing value, but the format is still applied.
		if (s != null)
			cell.setValue(s);
		cell.setFormat(baseFormat);
	}

	public void setNumberAndFormat(int r, int c, double s,
			CellFormat2 baseFormat, boolean async) {
		final Cell cell = newCell(r, c, false, false, async);
		cell.setValue(s);
		cell.setFormat(baseFormat);
	}

	public void setErrorAndFormat(int r, int c, short s,
			CellFormat2 baseFormat, boolean async) {
		final Cell cell = newCell(r, c, false, false, async);
		cell.setError(s);
		cell.setFormat(baseFormat);
	}

	public void setValFormat(TArea area, ValueFormat format) {
		ValueFormatter valueFormatter = new ValueFormatter(this, area, format);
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

	public void sort(int nRow11, int nCol11, int nRow12, int nCol12,
			boolean sortAbs, int[] tsort, int nNrSortColumns) throws CellException {
		// checked exceptions not declared here are passed on unchanged
		try {
			sortKeyCount = nNrSortColumns;
			// Zero or negative key counts return before any state is touched.
			if (sortKeyCount <= 0)
				return;

			checkAnchors(nRow11, nCol11, nRow12, nCol12);

			// The keys, range and direction are kept in fields rather than passed to mergeSort.
			// The finally block clears them again.
			sortIndexes = tsort;
			TArea sortRange = this.sortRange = new TArea(nRow11, nCol11, nRow12, nCol12);
			this.sortAbs = sortAbs;

			boolean sortRows = sortRange.isWholeRows();
			// With sortAbs, keys are 1-based column positions and whole rows are reordered.
			// Otherwise keys are row positions and columns are reordered.
			int fillSize = sortAbs ? sortRange.getNrCols() : sortRange.getNrRows();
			int maxIndex = 1;
			for (int i = 0; i < nNrSortColumns; i++) {
				int tsorti = tsort[i];
				// The sign of a key is ignored for the range check. Its magnitude must be
				// 1..fillSize; 0 or a value beyond fillSize throws.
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
				// Whole-row ranges are cut to the active columns but widened to cover the furthest
				// key. For example, a largest key of 6 makes col2 at least 5.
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

			// This scan runs before anything moves, so merged cells and array formulas abort the
			// sort with the sheet unchanged.
			boolean bCalcNecessary = false;

			RowCellIterator ci = new RowCellIterator(this, sortRange);
			if (ci.getFirst()) {
				do {
					if (ci.m_cell.m_format.m_bMergeCells)
						throw new CellException((short) 62);
					if (ci.m_cell.isFormula()) {
						if (ci.m_cell.isArrayFormula()) {
							throw new CellException((short) 63);
						}
						if (!bCalcNecessary) {
							// 1-based position of this cell along the key axis. A formula sitting
							// in a key row or column forces a recalc, so keys compare current
							// values.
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
				sortOrder = new int[nSortMax];
				Cell[] temprow = new Cell[nSortMax];
				// Rows and cell slots are grown up front so putCell and setCell can write to any
				// position in the range.
				growRows(sortRange.getRow2());
				for (int nRow = sortRange.getRow1(); nRow <= sortRange.getRow2(); nRow++) {
					initRow(nRow).growCells(sortRange.getCol2());
				}
				int p0 = sortAbs ? sortRange.getRow1() : sortRange.getCol1();
				// Start from identity positions. mergeSort uses the clone as scratch and leaves
				// the permuted positions in sortOrder.
				for (int i = 0; i < nSortMax; i++)
					sortOrder[i] = p0 + i;
				// reorder the positions by the sort keys
				if (nSortMax > 1)
					mergeSort((int[]) sortOrder.clone(), sortOrder, 0, nSortMax);

				BookChangeTracker bookChangeTracker = m_book.m_relatedBooks;
				SingleCellLinks singleCellLinks = SingleCellLinks
						.getSingleCellLinks(this, sortRange);

				int changeCount = bookChangeTracker.getNewChangeCount();

				boolean bClearCells = false;
				boolean stableCells = false;
				boolean clearsStable = bookChangeTracker.m_iCellsClearedChangeCount <= 1;

				if (sortAbs) {
					for (int c = sortRange.getCol1(); c <= sortRange.getCol2(); c++) {
						// Snapshot every cell of the line before writing, because writes overwrite
						// slots that later iterations still need to read.
						for (int i = 0; i < nCnt1; i++)
							temprow[i] = getCell(sortOrder[i], c);
						if (c < sortRange.getCol2()) {
							for (int i = 0; i < nCnt1; i++) {
								// Only positions whose source differs are written. Moved cells get
								// their new coordinates and the fresh change count.
								if (p0 + i != sortOrder[i]) {
									Cell obj = temprow[i];
									if (obj != null) {
										if (obj.getLastChangeCount() <= 1)
											stableCells = true;
										obj.setRC(p0 + i, c);
										obj.setLastChangeCount(changeCount );
									} else {
										// A null source empties the target slot, which is reported
										// to the tracker after the loop.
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
									Cell obj = temprow[i];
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
									// Rows are shrunk only while handling the last column, so
									// slots grown by growCells stay in place while earlier columns
									// are written.
									if (obj == null) {
										Row r = getRow(p0 + i);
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
						Row rowData = getRow(r);
						for (int i = 0; i < nCnt2; i++) {
							temprow[i] = rowData.getCell(sortOrder[i]);
						}
						for (int i = 0; i < nCnt2; i++) {
							if (p0 + i != sortOrder[i]) {
								Cell obj = temprow[i];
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
				// The book is told about the memory failure, and the error is still rethrown.
				m_book.onOutOfMemory();
				throw e;
			} finally {
				this.sortRange = null;
				sortIndexes = null;
				sortOrder = null;
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	public CharBuffer unparse(Cell cell, int nRow, int nCol,
			com.mirafen.util.ParseCallback pc) {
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

	public void updateRows(int r1, int r2, int one, int two,
			boolean bSortOfClearRows, boolean bSetModified, boolean bInAction) {
		if (bSetModified) {
			extendDirtyRange(r1, r2);
		}

		if (bInAction)
			m_book.modified(false);

		if (sheetIndex >= 0) {
			if (bSortOfClearRows) {
				// Bit 0x10 marks a sort-or-clear change. The notified range covers columns
				// 0..32767 of every affected row.
				two |= 0x10;
			}
			m_book.notifyModified(one, two, sheetIndex, r1, 0, sheetIndex, r2,
					32767);
		}
	}

	public void writeTabbedText(int r1, int c1, int r2, int c2, boolean useCellText,
			ByteSink stream, CharBuffer charBuffer, short type) throws Exception {
		// Output goes to charBuffer when one is given. Otherwise it is encoded through a converter
		// into the stream.
		com.mirafen.util.TextConverter converter = charBuffer != null ? null
				: com.mirafen.util.LocaleUtil.getTextConverter(type);
		TArea a = new TArea(r1, c1, r2, c2);
		com.mirafen.util.NumberFormatBuffer buf = new com.mirafen.util.NumberFormatBuffer();
		byte[] bz = new byte[48];
		boolean wholeRows = a.isWholeRows();
		boolean wholeCols = a.isWholeCols();
		// Rows beyond the last stored row are never visited.
		int lastRow = m_rows.getSize() - 1;
		if (lastRow > a.getRow2())
			lastRow = a.getRow2();
		if (wholeRows) {
			if (wholeCols) {
				getActiveRange(a);
			} else {
				// Columns start as (0,-1) and widen to the last cell of any row. If no row has
				// cells the area stays invalid and is reset below.
				a.setCols(0, -1);
				for (int r = a.getRow1(); r <= lastRow; r++) {
					Row rowData = getRow(r);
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
				Row rowData = getRow(lastRow);
				if (rowData != null) {
					Cell cell = null;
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
		// An invalid area becomes 0,0,-1,-1, so the row loop writes nothing.
		if (a.isInvalid())
			a.set(0, 0, -1, -1);
		int off = 0;
		// Writes whatever the converter emits for empty input before any cell. A negative result
		// means bz is too small; the null call returns the size needed and the call is then
		// retried.
		if (converter != null)
			off += converter.fromUnicode(bz, buf, 0, 0);
		if (off < 0) {
			bz = new byte[converter.fromUnicode(null, buf, 0, 0)];
			off = converter.fromUnicode(bz, buf, 0, 0);
		}
		if (off > 0)
			stream.write(bz, 0, off);
		for (int r = a.getRow1(); r <= a.getRow2(); r++) {
			Row rowData = getRow(r);
			for (int c = a.getCol1();; c++) {
				if (rowData != null) {
					Cell cell = rowData.getCell(c);
					if (cell != null) {
						if (useCellText)
							cell.getText(buf, getGroup());
						else
							cell.m_format.m_valueFormat.format(getGroup(),
									cell,
									buf);
						// double embedded quotes, quote values containing commas
						int n = 0;
						for (;;) {
							// n++ steps past the quote that was found, and the insert doubles it.
							// For example, a"b becomes a""b. findChar returns -1 when no quote is
							// left.
							n = buf.findChar(n, '"');
							if (n++ == -1)
								break;
							buf.insert("\"", n++);
						}
						// Only values containing a comma are wrapped in quotes.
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
				// The break comes before the separator, so no comma follows the last column. Empty
				// cells still get their commas.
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
				// Stream output ends rows with CR LF; charBuffer output uses a bare '\n'.
				buf.append('\r');
				buf.append('\n');
				stream.write(bz, 0, converter.continueFromUnicode(bz, buf, 0, 2));
			}
		}
	}

	public void copyRowInfo(Sheet src, int deltaRow, int deltaCol)
			throws CellException {
		m_rowInfo.copy(src.m_rowInfo, m_book.getNullCopyInfo());
	}

	public void copyColumnInfo(Sheet src, int deltaRow, int deltaCol)
			throws CellException {
		m_colInfo.copy(src.m_colInfo, m_book.getNullCopyInfo());
	}

	private void initFormats() {
		m_tmpStringParser = new com.mirafen.util.StringParser(m_book.getGroup());
		rowFormats = new CellFormat2[3];
		cachedFormatSources = new CellFormat2[3];
		cacheCols = new CellFormat2[3];
		for (int i = 0; i < 3; i++)
			rowFormats[i] = new CellFormat2();
	}

	protected Sheet(Book wb, int sheetIndex, boolean neverRecalc) {
		super();
		// Drawings are created lazily when first requested. Drawings on a chart sheet are marked
		// transient.
		drawingPool = new com.mirafen.util.ObjectPool() {
			protected PooledObject createObject() {
				com.mirafen.drawing.DrawingGroup drawingGroupImpl = m_book.getDrawingGroupImpl();
				ControlContext action = new ControlContext(getDrawingClient(),
						drawingGroupImpl);
				if (isChartSheet())
					action.setTransient(true);
				drawingGroupImpl.addDrawing(action);
				return action;
			}

			protected com.mirafen.util.Persistable getOwner() {
				return getDrawingClient();
			}
		};
		hyperlinks = new Hyperlink.Array();
		pivotRanges = new com.mirafen.util.Array(pivotRangeImplClass == null ? (pivotRangeImplClass = class$("O.BJ"))
				: pivotRangeImplClass);
		autoFilterPool = new com.mirafen.util.ObjectPool() {
			protected com.mirafen.util.PooledObject createObject() {
				return new SheetAutoFilter(Sheet.this);
			}
		};
		m_shapes = new com.mirafen.util.Array(shapeImplClass == null ? (shapeImplClass = class$("com.mirafen.drawing.ShapeImpl"))
				: shapeImplClass);
		m_anchors = new AnchorIndex();
		m_anchorsEx = new AnchorIndex();
		this.m_book = wb;
		viewInfos = new SheetViewInfoCollection();
		// Must follow the m_book assignment, since initFormats reads the book's group.
		initFormats();
		this.neverRecalc = neverRecalc;
		this.sheetIndex = sheetIndex;
		codeName = sheetName = "";
		m_rowInfo = new RowColInfoList(this, false);
		m_colInfo = new RowColInfoList(this, true);
		initDefaults();
		printInfo = new PrintInfo(this);
		initState();
		invalidateCalcChain();
	}

	protected Sheet(Sheet clones, com.mirafen.util.UndoContext context) {
		super(clones, context);
		drawingPool = new com.mirafen.util.ObjectPool() {
			protected PooledObject createObject() {
				com.mirafen.drawing.DrawingGroup drawingGroupImpl = m_book.getDrawingGroupImpl();
				ControlContext action = new ControlContext(getDrawingClient(),
						drawingGroupImpl);
				if (isChartSheet())
					action.setTransient(true);
				drawingGroupImpl.addDrawing(action);
				return action;
			}

			protected com.mirafen.util.Persistable getOwner() {
				return getDrawingClient();
			}
		};
		hyperlinks = new Hyperlink.Array();
		pivotRanges = new com.mirafen.util.Array(pivotRangeImplClass == null ? (pivotRangeImplClass = class$("O.BJ"))
				: pivotRangeImplClass);
		autoFilterPool = new com.mirafen.util.ObjectPool() {
			protected com.mirafen.util.PooledObject createObject() {
				return new SheetAutoFilter(Sheet.this);
			}
		};
		m_shapes = new com.mirafen.util.Array(shapeImplClass == null ? (shapeImplClass = class$("com.mirafen.drawing.ShapeImpl"))
				: shapeImplClass);
		m_anchors = new AnchorIndex();
		m_anchorsEx = new AnchorIndex();
		m_book = (Book) clones.m_book.getDstCopy(context);
		viewInfos = new SheetViewInfoCollection();
		initFormats();
		// Under an undo context the name, code name and neverRecalc are not copied from the
		// source.
		if (!context.isUndo()) {
			neverRecalc = m_book.m_bNeverRecalc;
			sheetName = clones.sheetName;
			codeName = clones.codeName;
		}
	}

}
