package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.RichTextBuffer;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DateTimeUtil;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.ValueFormat;

/**
 * A worksheet of a book.
 */
public class Sheet extends CopyableObject implements RangeSource {
	// Convenient methods

	/**
	 * Enters the given text into a cell and checks it against the cell's
	 * validation rule.
	 * 
	 * @return the change flags
	 */
	public int enter(BookListener grid, LocaleInfo tools, int row, int col,
			CharBuffer value) throws CellException {

		final boolean protect = true;
		final boolean protectFill = true;
		checkLocked(row, col, row, col, (short) 8);

		int flagsEx = 0;
		final Book book = m_book;
		boolean dateTel = getValueFormatType(row, col) == 8;
		// The 0x10000000 bit makes parseEntry treat the input as text and also turns off its
		// formula branch. The bits in 0xC0003000 & 0x1F are all clear, so the array-formula retry
		// never runs here.
		FormatHolder ph = parseEntry(value, row, col, 0xC0003000
				| (dateTel ? 0x10000000 : 0), borrowedFinal, tools);
		borrowedFinal = ph;

		// Entry handlers registered over this cell run first, and if one takes the entry nothing
		// is stored and no change flags are returned.
		if (abs(row, col, ph, false))
			return 0;

		if (flagsEx == 0) {
			ValidationRule format = getTmpFormat(getCell(row, col), row, col, 0).m_validation;

			// A formula can never be entered into a cell that has a validation formula; the
			// exception code depends only on whether the rule has a message.
			if (ph.isFormula()) {
				if (format.m_formula != null) {

					if (format.m_message != null
							&& format.m_message.length() != 0)
						throw new ValidationException(
								ValidationException.eBadValidationRule);
					throw new ValidationException(
							ValidationException.eNoFormulaWithRule);
				}
				flagsEx |= addAutoShape(row, col, ph.getFormula(), ph
						.getValueFormatIndex());
				m_rows.get(row).m_cells[col]
						.setTextRuns(null);
			} else {
				boolean valid_b = true;
				Cell xz;
				// Each pass stores the parsed entry into a fresh cell and then checks it against
				// the rule. The cell that was there before is kept in xzOld so that a failed check
				// can put it back.
				retry: for (;;) {
					int flags = flagsEx | 0x40;
					xz = newCell(row, col, protect, protectFill, protect);
					Cell xzOld = addFormControl;
					addFormControl = null;

					ValueFormat pFormatOld = xz.m_format.m_valueFormat;
					ph.moveValue(xz);
					if (ph.isWordWrap()) {
						CellFormat2 wj = (CellFormat2) xz.m_format
								.clone(m_book.getNullCopyInfo());
						wj.m_bWrap = true;
						xz.m_format = book.newFormat(wj);
						flags |= 0x20;
					} else {
						short formatIndex = ph.getValueFormatIndex();
						if (formatIndex >= 0) {
							ValueFormat fmt = book
									.getValueFormat(formatIndex);
							// The entry's value format is applied only when its type differs from
							// the cell's current one and the current type is not 1.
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

					// Once the client has accepted an invalid value (case 2), later passes skip
					// the check.
					if (!valid_b || format.m_formula == null)
						break;

					// get optional error string
					CharBuffer errorStr = new CharBuffer(
							format.m_message);

					// get value
					RangeValue v = book.getCalcEngine().evaluate(
							format.m_formula, this, row, col, true);
					boolean cond = false;
					// A text result from the validation formula becomes the error message and
					// leaves cond false, so such a result always fails the check.
					if (v.isText())
						v.getText(errorStr);
					else
						cond = v.isTrue();

					// check for failed condition
					if (!cond) {
						// restore the previous cell
						Row rowPtr = getRow(row);
						rowPtr.clear(col);
						rowPtr.setCell(col, xzOld);

						RichTextBuffer newValue = new RichTextBuffer(
								value, RichTextBuffer.getTextRuns(value));

						// eventually call back client
						short info = book.onValidationError(this, row,
								col, (short) 1, value, errorStr);
						// The listener may rewrite the entered text. The new text is reparsed
						// without the 0x40000000 bit, so parseEntry takes its non-formula path.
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

						// Codes 0 and 1 end in a ValidationException, and 1 also shows a message.
						// Code 2 stores the value anyway, code 3 checks the possibly rewritten
						// value again, and any other code leaves the previous cell in place
						// without an exception.
						switch (info) {
						case 0:
							break;
						case 1:
							if (errorStr.getLength() == 0) {
								errorStr.init(Resources.Loader
										.getResources(getBook()
												.getGroup(), tools.m_lcidUI)
										.formatString(
												1073741857,
												format.getDescription(
														book,
														row,
														col,
														book
																.getGroup()
																.getBasicLocaleInfo())));
							}

							if (grid != null) {
								grid.showError(errorStr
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
						if (format.m_message != null
								&& format.m_message.length() != 0)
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
	public void enterArrayFormula(BookListener Aux, int row1, int col1, int row2,
			int col2, CharBuffer value) throws CellException {
		com.mirafen.util.StringParser p = getGroup().getStringParser(value);

		// Text that does not start with '=' is ignored. The parser is released in both cases.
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
		// The first bounds start high and the last bounds start at -1, so the first anchor or cell
		// found sets each bound. If nothing is found, col1 stays above col2 and the whole area
		// becomes -1.
		a.set(1073741824, 32768, -1, -1);

		// scan anchors
		com.mirafen.paint.AreaIndex.Iterator it = m_anchors.getIterator();
		while (it.next()) {
			CellAnchor bc = (CellAnchor) it.get();
			// Only anchors whose type occupies cells widen the area.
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
					Row rowP = m_rows.get(row);

					if (rowP != null) {
						int col2;
						int col;
						if (!extended) {
							col2 = rowP.getCell2();
							if (col2 == -1)
								continue; // empty row

							col = rowP.getCell1();
						} else {
							col2 = rowP.getCell2Ex();
							if (col2 == -1)
								continue; // empty row

							col = rowP.getCell1Ex();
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
	public Cell getCell(int row, int col) {
		// The result is null outside the allocated rows or the row's cells.
		if (row < m_rows.getSize()) {
			Row rowP = m_rows.get(row);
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
	public void setFormat(int row, int col, CellFormat2 format)
			throws CellException {

		Cell cell = getCell(row, col);
		// With no existing cell, the row is created and grown to reach col before the new cell is
		// placed.
		if (cell == null) {
			Row row_ptr = initRow(row);
			row_ptr.ensureSize(col);
			row_ptr.setCell(col, new Cell(this, format));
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
		// Lotus evaluation is switched off while the text is built and restored at the end.
		boolean fModify = m_bLotusEvaluation;
		m_bLotusEvaluation = false;

		Cell cell = getCell(row, col);
		v.clear(); // default

		if (cell != null) {
			CellFormat2 format = cell.m_format;
			// Content is hidden only when the format's hidden flag is set and the sheet is
			// protected.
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
					if (format.is123Prefix())
						v.append('\'');
					v.append(cell.m_text);
				} else {
					if (cell.isNumber()) {
						ValueFormat pFormat = format.m_valueFormat;
						// Dates are shown with value format 14 and times with the locale's
						// preferred time format. When both parts are present they are joined by a
						// space.
						if (pFormat.isDateOrTime()) {
							// convert to default format
							NumberFormatBuffer nz = new NumberFormatBuffer();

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
					// Any case that produced no text falls back to the cell's own text.
					if (v.getLength() == 0) {
						cell.getText(v, getGroup());
					}

				}
			}
		}
		m_bLotusEvaluation = fModify;
	}

	private _CopyRange COPY_SUBSET;

	CellFormat2[] rowFormats;

	TArea ROWS;

	boolean abs;

	int addAutoShape;

	private Cell addFormControl;

	int assign;

	private int borrowed;

	public final Book m_book;

	int activeAnchorRow;

	int activeAnchorCol;

	FormatHolder borrowedFinal;

	int sheetIndex;

	public boolean m_bLotusEvaluation;

	boolean autoFilterDirty;

	int protectionFlags;

	boolean fullFlagK;

	short protectionPassword;

	private int calcRCFromLPosTwips = 0xFF;

	short defaultFlags2;

	public short m_eSheetType;

	String cancel;

	ColumnTextStore auxListA = new ColumnTextStore();

	ColumnTextStore auxListB = new ColumnTextStore();

	String sheetName;

	String codeName;

	public RowColInfoList m_rowInfo;

	public RowColInfoList m_colInfo;

	public Row.Array m_rows = new Row.Array();

	int fullCountR;

	public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();

	private com.mirafen.util.ObjectCollection checkAnchors;

	private com.mirafen.util.Array checkCodeName;

	private com.mirafen.util.Array checkEditCopy;

	private com.mirafen.util.Array checkEditCut;

	PrintInfo printInfo;

	private com.mirafen.util.ObjectCollection checkForInterrupt;

	private boolean checkInvalidSheetName;

	private final SheetViewInfoCollection checkLocked;

	CellFormat2 blankFormat;

	CellFormat2 blankRowFormat;

	CellFormat2 blankColFormat;

	CellFormat checkMultiSheetCellEdit;

	public final com.mirafen.util.Array m_shapes;

	public final AnchorIndex m_anchors;

	public final AnchorIndex m_anchorsEx;

	public final DVRecord.Array m_datavValidations = new DVRecord.Array();

	/**
	 * Copies all sheet properties.
	 */
	protected void copyEx(
			com.mirafen.util.ArrayValue value,
			com.mirafen.util.UndoContext undoInfo, com.mirafen.util.CopyStrategy xis) {
		Sheet from_p = (Sheet) value;
		CopyContext tmp = undoInfo instanceof CopyContext ? (CopyContext) undoInfo : new CopyContext(undoInfo);
		tmp.setSheets(this, from_p);

		final boolean fullB = !tmp.isUndoNonCell();
		final boolean listModifiedB = tmp.isUndoRegion();
		// A null subset means a full copy. Anchors and shapes are also copied when the subset is
		// DrawingSubset.COPY_SUBSET.
		boolean copyAll = undoInfo.getSubset() == null ? true : false;
		boolean moveQuick = copyAll
				|| undoInfo.getSubset() == com.mirafen.drawing.DrawingSubset.COPY_SUBSET;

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

		sheetIndex = xis.identity(undoInfo).assign(from_p.sheetIndex,
				sheetIndex, undoInfo);

		com.mirafen.util.CopyStrategy.CopyMethod copyFull = xis.full();
		if (copyAll) {
			m_bLotusEvaluation = copyFull.assign(
					from_p.m_bLotusEvaluation, m_bLotusEvaluation, undoInfo);
			autoFilterDirty = copyFull.assign(from_p.autoFilterDirty,
					autoFilterDirty, undoInfo);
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
			auxListA = (ColumnTextStore) copyFull.clone(from_p.auxListA,
					auxListA, undoInfo);
			auxListB = (ColumnTextStore) copyFull.clone(from_p.auxListB,
					auxListB, undoInfo);
			sheetName = (String) copyFull.assign(from_p.sheetName, sheetName,
					undoInfo);
			codeName = (String) copyFull.assign(from_p.codeName, codeName,
					undoInfo);
			if (fullB) {
				m_rowInfo = (RowColInfoList) copyFull.clone(
						from_p.m_rowInfo, m_rowInfo, undoInfo);
				m_colInfo = (RowColInfoList) copyFull.clone(
						from_p.m_colInfo, m_colInfo, undoInfo);
			}

			if (listModifiedB && xis.isCopy()) {
				int toRows = from_p.getRowCount();
				m_rows.setSize(toRows, true);
				Row.Array fromList = from_p.m_rows;
				Row.Array toList = this.m_rows;

				// On rollback, every row in the undo region is overwritten from the source, and
				// rows missing there are cleared. Otherwise only rows that are empty in this sheet
				// are filled.
				if (tmp.isUndoRollback()) {
					RangeSelection areas = tmp.getUndoRegion();
					for (int i = 0; i < areas.getAreaCount(); i++) {
						TAreaConst area = areas.getAreaConst(i);
						// Rows beyond the source row count are skipped.
						for (int j = area.getRow1(); j <= area.getRow2()
								&& j < toRows; j++) {
							Row from = fromList.get(j);
							if (from != null)
								initRow(j).copy(from, undoInfo);
							else
								toList.setObject(j, null);
						}
					}
				} else {
					RangeSelection areas = tmp.getUndoRegion();
					for (int i = 0; i < areas.getAreaCount(); i++) {
						TAreaConst area = areas.getAreaConst(i);
						for (int j = area.getRow1(); j <= area.getRow2()
								&& j < toRows; j++) {
							Row from = fromList.get(j);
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

		// The base class copy runs after the cell data and before the borrowed formats and drawing
		// objects are copied.
		super.copyEx(value, undoInfo, xis);

		com.mirafen.util.CopyStrategy.CopyMethod copyBorrowed = xis.borrowed();
		if (copyAll) {
			blankFormat = (CellFormat2) copyBorrowed.clone(
					from_p.blankFormat, blankFormat, undoInfo);
			blankRowFormat = (CellFormat2) copyBorrowed.clone(
					from_p.blankRowFormat, blankRowFormat, undoInfo);
			blankColFormat = (CellFormat2) copyBorrowed.clone(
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
		// Bounds are inclusive, so rows 2..4 give 3 matrix rows.
		int rowCount = (row2 - row1) + 1;
		int colCount = (col2 - col1) + 1;

		t.setSize(rowCount, colCount);

		for (int i = 0; i < rowCount; i++) {
			Row rowP = getRow(row1 + i);

			com.mirafen.util.CellValue[] v = t.getRow(i);

			for (int n = 0; n < colCount; n++) {
				// Missing rows or cells become empty values in the matrix.
				Cell cell = rowP == null ? null : rowP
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
			throws ChartException {
		com.mirafen.util.StringParser p = getGroup().getStringParser(value);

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
		// This is true only when 0x40000000 is set and the force-text bit 0x10000000 is clear.
		boolean fFilterMode = (flags & 0x50000000) == 0x40000000;
		boolean fChartMode = (flags & 0x20000000) != 0;

		// In this mode the text is parsed as a formula when it starts with '=', which is then
		// consumed, or when fForce123 is clear.
		if (fFilterMode && !fForceText
				&& (p.clipChar((short) '=') || !fForce123)) {
			ph.setFormula(m_book.getCalcEngine().parse(p, book, this, row,
					col, flags, ph.m_valueFormatIndex, i));
		} else {
			// The text is retried as an array formula wrapped in braces. A parse failure is
			// swallowed, and the parser goes back to the unwrapped text.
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
				// Text that had to be a formula is rejected unless the relax bit 8 is set.
				if (fParseFormula && !relax)
					throw new ChartException(ChartException.eBadFormula);

				ph.m_b123Prefix = p.clipChar((short) '\'');

				// The limit is counted after a leading apostrophe has been removed, so 32767
				// characters are allowed but 32768 are not.
				if (p.getNrCharsLeft() > 32767) {
					throw new ChartException(ChartException.eStringTooLong);
				}

				// The entry is stored as text when it has a leading apostrophe, when text is
				// forced, or when number conversion fails. The text keeps its rich runs, turns on
				// word wrap if it holds a newline, and gets value format index -1.
				if (ph.m_b123Prefix || fForceText
						|| !ph.m_value.stringToNumber(book.group, p,
								ph.m_valueFormatIndex)) {
					ph.m_value.setValue(p);
					ph.m_runs = RichTextBuffer.getTextRuns(value);

					p.restart();
					ph.m_bWordWrap = p.findChar((short) '\n') >= 0;
					ph.m_valueFormatIndex[0] = -1;
				}
			}

			// In chart mode a plain non-empty value is also turned into a constant formula.
			if (fChartMode && ph.m_formula == null
					&& !ph.m_value.isEmpty()) {
				ph.setFormula(m_book.getCalcEngine().valueToFormula(ph.m_value));
			}

		}

		// The parser taken from the group pool is handed back before returning.
		book.group.release(p);
		return ph;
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

		final int row2 = row;
		final int col2 = col;
		com.mirafen.paint.AreaIndex.Iterator it = m_anchorsEx.getIterator(null,
				row, col, row2, col2);
		// The first listener covering this cell that accepts the entry stops the search, and the
		// iterator is released on both exit paths.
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

}
