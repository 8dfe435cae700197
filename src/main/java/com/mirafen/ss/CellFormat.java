/*
 * Collects the common formatting of a set of cells, header formats or a run of edited text into
 * one object, and writes the settings it has defined back onto cell ranges. The constructors and
 * getCellFormats read through the inner FmtIter. It loads the first cell fully, then compares
 * every other cell with clearDifferingProps, which marks as undefined each property on which a
 * cell disagrees. The setCellFormats methods write through FmtIter: values2Indexes prepares table
 * indexes, formatRange walks each range, and changeFormat copies the defined settings into each
 * shared format. Both directions share the cursor fields (currentRow, currentCol, currentCell,
 * currentFormat) and the range bounds, so setSheet must come before any walk.
 */
package com.mirafen.ss;

import com.mirafen.ss.Book;
import com.mirafen.ss.BookHolder;
import com.mirafen.ss.BorderFormat;
import com.mirafen.ss.BorderSettings;
import com.mirafen.ss.Formula;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.RowColInfo;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.ShapeProtection;
import com.mirafen.ss.ProtectionProperties;
import com.mirafen.ss.Action;
import com.mirafen.ss.Selection;
import com.mirafen.ss.CellRangeIterator;
import com.mirafen.ss.MergedCellShape;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.ValidationRule;
import com.mirafen.CellException;
import com.mirafen.paint.AnchorTree;
import com.mirafen.paint.BaseFormat;
import com.mirafen.paint.CellBorder;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.FillFormat;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontFormat;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.FontRuns;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellFormatProperties;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CellGroup;
import com.mirafen.util.NumberFormatSettings;
import com.mirafen.util.NumberProperty;
import com.mirafen.util.PropertyException;
import com.mirafen.util.PropertyGroup;
import com.mirafen.util.PropertySet;
import com.mirafen.util.UndoContext;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.spreadsheet.AlignmentSettings;
import com.mirafen.spreadsheet.CellEditListener;
import com.mirafen.spreadsheet.CellFormatSpec;
import com.mirafen.spreadsheet.ChartAttributes;
import com.mirafen.spreadsheet.EditException;
import com.mirafen.spreadsheet.FillProperty;
import com.mirafen.spreadsheet.FillSettings;
import com.mirafen.spreadsheet.FormatSource;
import com.mirafen.spreadsheet.SheetErrorTypes;
import com.mirafen.spreadsheet.UnderlineStyles;
import com.mirafen.spreadsheet.ValidationProperty;
import com.mirafen.spreadsheet.ValidationSettings;
public class CellFormat extends BaseFormat implements FormatSource, CellFormatProperties, BookHolder {
	/**
	 * Border style codes, from 0 for no line up to 13; eBorderLast equals the highest code.
	 */
	public static final short eBorderNone = 0;
	public static final short eBorderThin = 1;
	public static final short eBorderMedium = 2;
	public static final short eBorderDashed = 3;
	public static final short eBorderDotted = 4;
	public static final short eBorderThick = 5;
	public static final short eBorderDouble = 6;
	public static final short eBorderHair = 7;
	public static final short eBorderMediumDash = 8;
	public static final short eBorderDashDot = 9;
	public static final short eBorderMediumDashDot = 10;
	public static final short eBorderDashDotDot = 11;
	public static final short eBorderMediumDashDotDot = 12;
	public static final short eBorderSlantedDashDot = 13;
	public static final short eBorderLast = 13;
	/**
	 * Property ids for the cell-specific settings. getProperty and getPropertyGroup map each id to
	 * its property object and group. Each border colour id maps to the same property as the style
	 * id of that side; for example, 26 and 20 both map to the top border.
	 */
	public static final short eMergeCells = 34;
	public static final short eValidationRule = 18;
	public static final short eValidationText = 19;
	public static final short eTopBorder = 20;
	public static final short eLeftBorder = 21;
	public static final short eBottomBorder = 22;
	public static final short eRightBorder = 23;
	public static final short eVerticalInsideBorder = 24;
	public static final short eHorizontalInsideBorder = 25;
	public static final short eDiagonalUpBorder = 35;
	public static final short eDiagonalDownBorder = 36;
	public static final short eTopBorderColor = 26;
	public static final short eLeftBorderColor = 27;
	public static final short eBottomBorderColor = 28;
	public static final short eRightBorderColor = 29;
	public static final short eVerticalInsideBorderColor = 30;
	public static final short eHorizontalInsideBorderColor = 31;
	public static final short eDiagonalUpBorderColor = 37;
	public static final short eDiagonalDownBorderColor = 38;
	public static final short ePivotRangeButton = 39;
	public static final short eHidden = 32;
	public static final short eLocked = 33;
	/**
	 * Book whose font, validation and value-format tables the indexes refer to; setSheet replaces
	 * it with the book of the sheet it is given.
	 */
	protected Book book;
	/**
	 * Sheet being read or written; setRow, setColumn and getFormatAt read from it, so it must be
	 * set before a walk starts.
	 */
	Sheet sheet;
	/**
	 * Active cell; when a read starts with a full load, the format of this cell seeds every
	 * property except the borders.
	 */
	int activeRow;
	int activeCol;
	/**
	 * Inclusive bounds of the range being read or written; the border logic tests the cursor
	 * against them to tell edge cells from inner cells.
	 */
	int startRow;
	int startCol;
	int endRow;
	int endCol;
	/**
	 * Cursor of the walk, moved by setRow and setColumn and reset to zero before header formats
	 * are handled.
	 */
	int currentRow;
	int currentCol;
	/**
	 * Stored cells of currentRow, or null when the sheet keeps no row object for it.
	 */
	CellArray currentRowObject;
	/**
	 * Cell at the cursor, or null for an empty position, in which case currentFormat comes from
	 * sheet.getTmpFormat.
	 */
	SheetCell currentCell;
	/**
	 * Shared format at the cursor, read by setFormatFromCell, clearDifferingProps and the border
	 * loaders.
	 */
	SharedCellFormat currentFormat;
	/**
	 * Scratch font reused by mapFont across calls; it is set to null once it has been stored as a
	 * new font table entry, so a stored entry is never overwritten.
	 */
	Font tmpFont;
	/**
	 * Scratch validation rule used by changeFormat in the same way as tmpFont.
	 */
	ValidationRule tmpValidation;
	/**
	 * Computed by values2Indexes and passed on to applyFormat for header formats and to applyRange
	 * in formatRange.
	 */
	boolean checkEveryFormat;
	// border sides to reset on neighbouring cells: 1 top, 2 left, 4 bottom, 8 right
	int changeMask;
	/**
	 * Property groups, created by initFormats with this object as owner and replaced with clones
	 * in copyFrom.
	 */
	private AlignmentSettings alignmentFormat;
	private BorderFormat borderFormat;
	private FillSettings fillFormat;
	private ChartAttributes fontFormat;
	private NumberFormatSettings numberFormat;
	private ShapeProtection protectionFormat;
	private ValidationSettings validationFormat;
	/**
	 * Walker holding the read and write logic; as an inner class it reads and changes the fields
	 * of this object directly.
	 */
	FmtIter fmtIter = new FmtIter();
	/**
	 * Colours held only for setFG/getFG and setBG/getBG; no other method in this class reads them.
	 */
	private ColorRef fgColor;
	private ColorRef bgColor;

	/**
	 * Returns true only when all nine font attributes match. The chained test becomes true at the
	 * first difference, and the ternary turns that into false. The name is compared with equals
	 * and the other attributes with !=.
	 */
	private static boolean sameFontAs(CellFormat cellformat, CellFormat cellformat1) {
		return !cellformat.getFontName().equals(cellformat1.getFontName())
				|| cellformat.getFontColor() != cellformat1.getFontColor()
				|| cellformat.getFontSize() != cellformat1.getFontSize()
				|| cellformat.isFontBold() != cellformat1.isFontBold()
				|| cellformat.isFontItalic() != cellformat1.isFontItalic()
				|| cellformat.isFontOutline() != cellformat1.isFontOutline()
				|| cellformat.isFontShadow() != cellformat1.isFontShadow()
				|| cellformat.isFontStrikeout() != cellformat1.isFontStrikeout()
				|| cellformat.isFontUnderline() != cellformat1.isFontUnderline() ? false : true;
	}

	/**
	 * Splits a text range into runs of equal font and returns one format per run. The range is the
	 * current text selection or, when there is none and the edit mode is 0, positions 0 to i. The
	 * caret is moved onto each position in turn, and a CellFormat is built from the action, which
	 * reads only the font at that spot.
	 */
	public static CellFormat[] getTextFormats(Action action, int i) throws CellException {
		if (i < 0)
			return null;
		action.start();
		Selection selection = action.getSelection();
		Sheet sheet = selection.view.getSheet();
		int savedStart = selection.textSelStart;
		int savedEnd = selection.textSelEnd;
		int first;
		int last;
		if (selection.hasTextSelection(sheet)) {
			first = selection.textSelStart;
			last = selection.textSelEnd;
		} else {
			if (selection.getEditMode(sheet) != 0)
				return null;
			first = 0;
			last = i;
		}
		// The array grows by one slot per new run. Example: with normal text at positions 0 and 1
		// and bold text at 2 and 3, the positions give normal, same, bold (added) and same, so two
		// formats come back.
		CellFormat acellformat[] = new CellFormat[1];
		// The caret is collapsed onto one position so that the CellFormat built from the action
		// reads the font at just that position.
		selection.textSelEnd = first;
		selection.textSelStart = first;
		acellformat[0] = new CellFormat(action);
		for (int pos = first + 1; pos <= last; pos++) {
			selection.textSelEnd = pos;
			selection.textSelStart = pos;
			CellFormat cellformat1 = new CellFormat(action);
			// Each position is compared with the last format appended, which is the first format
			// of the current run.
			if (!sameFontAs(cellformat1, acellformat[acellformat.length - 1])) {
				CellFormat acellformat1[] = new CellFormat[acellformat.length + 1];
				for (int run = 0; run < acellformat.length; run++)
					acellformat1[run] = acellformat[run];

				acellformat1[acellformat.length] = cellformat1;
				acellformat = acellformat1;
			}
		}

		// The caret is restored so that the caller's text selection is unchanged after the scan.
		selection.textSelStart = savedStart;
		selection.textSelEnd = savedEnd;
		return acellformat;
	}

	/**
	 * Returns the start position of each run, found by the same caret scan as getTextFormats.
	 * Entry n here is the position whose font is format n there. For the example in
	 * getTextFormats, the result is 0 and 2.
	 */
	public static int[] getTextFormatPositions(Action action, int i) throws CellException {
		if (i < 0)
			return null;
		action.start();
		Selection selection = action.getSelection();
		Sheet sheet = selection.view.getSheet();
		int savedStart = selection.textSelStart;
		int savedEnd = selection.textSelEnd;
		int first;
		int last;
		if (selection.hasTextSelection(sheet)) {
			first = selection.textSelStart;
			last = selection.textSelEnd;
		} else {
			if (selection.getEditMode(sheet) != 0)
				return null;
			first = 0;
			last = i;
		}
		int ai[] = new int[1];
		selection.textSelEnd = first;
		selection.textSelStart = first;
		CellFormat cellformat = new CellFormat(action);
		// The first run always starts at the first scanned position, even when a text selection
		// begins later.
		ai[0] = first;
		for (int pos = first + 1; pos <= last; pos++) {
			selection.textSelEnd = pos;
			selection.textSelStart = pos;
			CellFormat cellformat1 = new CellFormat(action);
			// On a change of font, the new position opens a run, and later positions are compared
			// with the font of that position.
			if (!sameFontAs(cellformat, cellformat1)) {
				int ai1[] = new int[ai.length + 1];
				for (int run = 0; run < ai.length; run++)
					ai1[run] = ai[run];

				ai1[ai.length] = pos;
				cellformat = cellformat1;
				ai = ai1;
			}
		}

		selection.textSelStart = savedStart;
		selection.textSelEnd = savedEnd;
		return ai;
	}

	/**
	 * Copy constructor used by createCopy for undo copies; the base part is built from the source
	 * through BaseFormat.
	 */
	protected CellFormat(CellFormat cellformat, UndoContext undocontext) {
		super(cellformat, undocontext);
	}

	/**
	 * Each reading constructor builds the property groups before getCellFormats, because the read
	 * fills those groups.
	 */
	public CellFormat(Action action) throws CellException {
		super();
		initFormats();
		getCellFormats(action);
	}

	public CellFormat(LockResult rangeselection) throws CellException {
		super();
		initFormats();
		getCellFormats(rangeselection);
	}

	public CellFormat(LockResult rangeselection, int i, int j) throws CellException {
		super();
		initFormats();
		getCellFormats(rangeselection, i, j);
	}

	public CellFormat(Sheet sheet, int i, int j, int k, int l) throws CellException {
		super();
		initFormats();
		getCellFormats(sheet, i, j, k, l);
	}

	public CellFormat(Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
		super();
		initFormats();
		getCellFormats(book, sheet1, row1, col1, sheet2, row2, col2);
	}

	/**
	 * Starts from an empty format for the given book, with every group reset by init; setting
	 * properties on it and calling setCellFormats writes them out.
	 */
	public CellFormat(Book book) {
		super();
		initFormats();
		this.book = book;
		init();
	}

	/**
	 * Each group receives this object as owner.
	 */
	private void initFormats() {
		alignmentFormat = new AlignmentSettings(this);
		fillFormat = new FillSettings(this);
		fontFormat = new ChartAttributes(this);
		numberFormat = new NumberFormatSettings(this);
		borderFormat = new BorderFormat(this);
		protectionFormat = new ShapeProtection(this, false);
		validationFormat = new ValidationSettings(this);
	}

	/**
	 * The border getters return the style code of one side; the colour getters return the stored
	 * colour passed through Palette.stripAValue.
	 */
	public short getBottomBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderBottom).getValue();
	}

	public int getBottomBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderBottom));
	}

	public void getCellFormats(Sheet sheet, int i, int j, int k, int l) throws CellException {
		fmtIter.applyToSheet(sheet, i, j, k, l);
	}

	public void getCellFormats(Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
		fmtIter.applyToBook(book, sheet1, row1, col1, sheet2, row2, col2);
	}

	public void getCellFormats(Action action) throws CellException {
		fmtIter.applyToActions(action);
	}

	public void getCellFormats(LockResult rangeselection) throws CellException {
		fmtIter.applyToSelection(rangeselection);
	}

	public void getCellFormats(LockResult rangeselection, int i, int j) throws CellException {
		fmtIter.applyToSheets(rangeselection, i, j);
	}

	/**
	 * With flag true the active cell is loaded fully before the walk; with false the range only
	 * narrows what is already defined, which is how a second area joins the first.
	 */
	public void getCellFormats(int row1, int col1, int row2, int col2, int activeCellRow, int activeCellCol, boolean flag) throws CellException {
		fmtIter.applyRange(row1, col1, row2, col2, activeCellRow, activeCellCol, flag);
	}

	public CellGroup getGroup() {
		return book.getGroup();
	}

	public short getHorizontalInsideBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderInsideHoriz).getValue();
	}

	public int getHorizontalInsideBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderInsideHoriz));
	}

	public short getLeftBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderLeft).getValue();
	}

	public int getLeftBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderLeft));
	}

	public Palette getPalette() {
		return book.getPalette();
	}

	public short getRightBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderRight).getValue();
	}

	public int getRightBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderRight));
	}

	public short getTopBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderTop).getValue();
	}

	public int getTopBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderTop));
	}

	public String getValidationRule() {
		return validationFormat.getRule();
	}

	public String getValidationRuleLocal() {
		return validationFormat.getRuleLocal();
	}

	public Formula getValidationRuleFormula() {
		return validationFormat.getRuleFormula();
	}

	public String getValidationText() {
		return validationFormat.getText();
	}

	public short getVerticalInsideBorder() {
		return borderFormat.getStyle(BorderSettings.eBorderInsideVert).getValue();
	}

	public int getVerticalInsideBorderColor() {
		return Palette.stripAValue(borderFormat.getColor(BorderSettings.eBorderInsideVert));
	}

	/**
	 * Each group is reset before BaseFormat.init.
	 */
	public void init() {
		alignmentFormat.init();
		fillFormat.init();
		fontFormat.init();
		numberFormat.init();
		borderFormat.init();
		protectionFormat.init();
		validationFormat.init();
		super.init();
	}

	public boolean isHidden() {
		return protectionFormat.isHidden();
	}

	public boolean isLocked() {
		return protectionFormat.isLocked();
	}

	public boolean isMergeCells() {
		return alignmentFormat.isMergeCells();
	}

	public boolean isPivotRangeButton() {
		return fillFormat.isPivotRangeButton();
	}

	public boolean isUndefined(short word0) throws CellException {
		return super.isUndefined(word0);
	}

	/**
	 * Besides the base part, only the border, protection and validation groups are combined here.
	 */
	public void combine(CellFormat cellformat) throws CellException {
		super.combine(cellformat);
		borderFormat.combine(cellformat.getBorderFormat());
		protectionFormat.combine(cellformat.getProtectionFormat());
		validationFormat.combine(cellformat.getValidationFormat());
	}

	/**
	 * Orders formats by the base part, then border, protection and validation, and returns the
	 * first non-zero result. A value that is not a CellFormat fails the cast with a
	 * ClassCastException.
	 */
	public int compare(ArrayValue arrayvalue, UndoContext undocontext) {
		int i = super.compare(arrayvalue, undocontext);
		if (i != 0)
			return i;
		CellFormat cellformat = (CellFormat) arrayvalue;
		i = borderFormat.compare(cellformat.borderFormat, undocontext);
		if (i != 0)
			return i;
		i = protectionFormat.compare(cellformat.protectionFormat, undocontext);
		if (i == 0)
			i = validationFormat.compare(cellformat.validationFormat, undocontext);
		return i;
	}

	protected CopyableNode createCopy(UndoContext undocontext) {
		return new CellFormat(this, undocontext);
	}

	/**
	 * Clones each of the seven groups through the undo context before copying the base part.
	 */
	protected void copyFrom(ArrayValue arrayvalue, UndoContext undocontext) {
		CellFormat cellformat = (CellFormat) arrayvalue;
		borderFormat = (BorderFormat) Helpers.clone(cellformat.borderFormat, undocontext);
		protectionFormat = (ShapeProtection) Helpers.clone(cellformat.protectionFormat, undocontext);
		validationFormat = (ValidationSettings) Helpers.clone(cellformat.validationFormat, undocontext);
		numberFormat = (NumberFormatSettings) Helpers.clone(cellformat.numberFormat, undocontext);
		fontFormat = (ChartAttributes) Helpers.clone(cellformat.fontFormat, undocontext);
		fillFormat = (FillSettings) Helpers.clone(cellformat.fillFormat, undocontext);
		alignmentFormat = (AlignmentSettings) Helpers.clone(cellformat.alignmentFormat, undocontext);
		super.copyFrom(arrayvalue, undocontext);
		// Points the copy at the book that the undo context maps the source book to.
		book = (Book) Helpers.getDstCopy(cellformat.book, undocontext);
	}

	public void setAllDefined(boolean flag) {
		super.setAllDefined(flag);
		alignmentFormat.setAllDefined(flag);
		fillFormat.setAllDefined(flag);
		fontFormat.setAllDefined(flag);
		numberFormat.setAllDefined(flag);
		borderFormat.setAllDefined(flag);
		protectionFormat.setAllDefined(flag);
		validationFormat.setAllDefined(flag);
	}

	/**
	 * Besides the base part, only the border, protection and validation groups are consulted.
	 */
	public boolean isAnythingDefined() {
		return super.isAnythingDefined() || borderFormat.isDefined() || protectionFormat.isDefined()
				|| validationFormat.isDefined();
	}

	/**
	 * Each border style and colour setter that declares CellException wraps any exception from the
	 * border group in one.
	 */
	public void setBottomBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderBottom, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setBottomBorderColor(int i) throws CellException {
		try {
			borderFormat.setColor(BorderSettings.eBorderBottom, i);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setCellFormats(Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
		fmtIter.setRangeFromBook(book, sheet1, row1, col1, sheet2, row2, col2);
	}

	public void setCellFormats(Sheet sheet, int i, int j, int k, int l) throws CellException {
		fmtIter.setRangeFromSheet(sheet, i, j, k, l);
	}

	public void setCellFormats(Sheet sheet, TAreaConst tareaconst) throws CellException {
		fmtIter.setRangeFromSheet(sheet, tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(),
				tareaconst.getCol2());
	}

	public void setCellFormats(Action action) throws CellException {
		fmtIter.setFromActions(action);
	}

	public void setCellFormats(LockResult rangeselection) throws CellException {
		fmtIter.setFromSelection(rangeselection);
	}

	/**
	 * A PropertyException from the fill group is ignored, so the caller gets no error.
	 */
	public void setPattern(short word0) {
		try {
			fillFormat.setPattern(word0);
		} catch (PropertyException _ex) {
		}
	}

	/**
	 * Returns true only when this format turns merging on and some selected area holds a non-empty
	 * cell other than its top-left cell. Every sheet of the action and every area is scanned.
	 * Example: merging a 2 by 2 area with a value only in its top-left cell gives false, while a
	 * value in its lower-right cell gives true.
	 */
	public boolean wouldMergedCellsLoseData(Action action) {
		if (isAlignmentUsed() && isMergeCellsDefined() && align().isMergeCells()) {
			action.start();
			Selection selection;
			do {
				if (!action.getNext())
					break;
				selection = action.getSelection();
				for (int i = 0; i < selection.getAreaCount(); i++) {
					TAreaConst tareaconst = selection.getAreaConst(i);
					CellRangeIterator rowcelliterator = new CellRangeIterator(action.getSheet(), tareaconst.getRow1(),
							tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2());
					if (rowcelliterator.getFirst()) {
						do {
							// The top-left cell is exempt because it is the one cell whose content
							// survives a merge.
							if (!rowcelliterator.m_cell.isEmpty() && (rowcelliterator.m_nRow != tareaconst.getRow1()
									|| rowcelliterator.m_nCol != tareaconst.getCol1()))
								return true;
						} while (rowcelliterator.getNext());
					}
				}

			} while (true);
		}
		return false;
	}

	/**
	 * A CellException from the protection group is ignored.
	 */
	public void setHidden(boolean flag) {
		try {
			protectionFormat.setHidden(flag);
		} catch (CellException _ex) {
		}
	}

	public void setHorizontalInsideBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderInsideHoriz, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setHorizontalInsideBorderColor(int i) {
		borderFormat.setColor(BorderSettings.eBorderInsideHoriz, i);
	}

	public void setLeftBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderLeft, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setLeftBorderColor(int i) {
		borderFormat.setColor(BorderSettings.eBorderLeft, i);
	}

	public void setLocked(boolean flag) {
		protectionFormat.setLocked(flag);
	}

	public void setMergeCells(boolean flag) {
		alignmentFormat.setMergeCells(flag);
	}

	public void setPivotRangeButton(boolean flag) {
		fillFormat.setPivotRangeButton(flag);
	}

	public void setRightBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderRight, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setRightBorderColor(int i) throws CellException {
		try {
			borderFormat.setColor(BorderSettings.eBorderRight, i);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setTopBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderTop, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setTopBorderColor(int i) throws CellException {
		try {
			borderFormat.setColor(BorderSettings.eBorderTop, i);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setUndefined(short word0, boolean flag) throws CellException {
		super.setUndefined(word0, flag);
	}

	/**
	 * The book argument is not used. The rule string goes to the validation group together with i
	 * and j, the same way setFormatFromCell passes the row and column of the cell the rule came
	 * from.
	 */
	public void setValidationRule(Book book, String s, int i, int j) throws CellException {
		try {
			validationFormat.setRule(s, i, j);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setValidationRule(Book book, Formula compiledformula, int i, int j) {
		validationFormat.setRule(compiledformula, i, j);
	}

	public void setValidationRuleLocal(Book book, String s, int i, int j) throws CellException {
		try {
			validationFormat.setRuleLocal(s, i, j);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setValidationText(String s) {
		validationFormat.setText(s);
	}

	public void setValidationErrorTitle(String s) {
		validationFormat.setTitle(s);
	}

	public void setVerticalInsideBorder(short word0) throws CellException {
		try {
			borderFormat.setStyle(BorderSettings.eBorderInsideVert, word0);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public void setVerticalInsideBorderColor(int i) throws CellException {
		try {
			borderFormat.setColor(BorderSettings.eBorderInsideVert, i);
		} catch (Exception exception) {
			throw new CellException(exception);
		}
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Marks every group as used, so that a write considers all of them.
	 */
	public void useAllFormats() {
		alignmentFormat.useAll();
		fillFormat.useAll();
		fontFormat.useAll();
		numberFormat.useAll();
		borderFormat.useAll();
		protectionFormat.useAll();
		validationFormat.useAll();
	}

	/**
	 * Prepares this format for a write. checkEveryFormat becomes true when fonts or alignment are
	 * used, or when the hidden flag is used and defined. The font and validation tables are marked
	 * unused so that mapFont and changeFormat assign one new index per source entry. A defined
	 * value format is replaced by the book's own object for it.
	 */
	public void values2Indexes() {
		super.values2Indexes();
		checkEveryFormat = isFontUsed() || isAlignmentUsed()
				|| protectionFormat.isUsed() && protectionFormat.isDefined(ProtectionProperties.eHidden);
		borderFormat.values2Indexes();
		// Marking fonts unused is what makes mapFont compute a mapped font on the first use of
		// each source font.
		if (isFontUsed())
			book.m_fonts.setNewIndexToUnused();
		if (validationFormat.isUsed())
			book.m_validationRules.setNewIndexToUnused();
		// The value format is swapped for the instance the book returns from newValueFormat, so
		// the cells written later refer to that book's object.
		if (numberFormat.isDefineProp(NumberProperty.eFormat))
			numberFormat.setValueFormatObject(book.newValueFormat(numberFormat.getValueFormatObject()));
	}

	/**
	 * These accessors return the group objects themselves under their interface types, so changes
	 * through them change this format.
	 */
	public CellFormatSpec align() {
		return alignmentFormat;
	}

	public BorderSettings border() {
		return borderFormat;
	}

	public FillProperty fill() {
		return fillFormat;
	}

	public UnderlineStyles font() {
		return fontFormat;
	}

	public NumberProperty number() {
		return numberFormat;
	}

	public ShapeProtection protection() {
		return protectionFormat;
	}

	public ValidationProperty validation() {
		return validationFormat;
	}

	public com.mirafen.paint.AlignmentFormat getAlignFormat() {
		return alignmentFormat;
	}

	public BorderFormat getBorderFormat() {
		return borderFormat;
	}

	protected FillFormat getFillFormat() {
		return fillFormat;
	}

	public FontFormat getFontFormat() {
		return fontFormat;
	}

	public NumberFormatSettings getNumberFormat() {
		return numberFormat;
	}

	public ShapeProtection getProtectionFormat() {
		return protectionFormat;
	}

	public ValidationSettings getValidationFormat() {
		return validationFormat;
	}

	/**
	 * Used for the header formats. With flag true, the header format becomes the starting point,
	 * including its borders. Otherwise it only narrows the properties already collected.
	 */
	void loadFormat(SharedCellFormat cellformat2, boolean flag) {
		currentFormat = cellformat2;
		if (flag) {
			setFormatFromCell();
			setBorderFromCell();
			setBottomRightBorder();
		} else {
			clearDifferingProps();
		}
	}

	/**
	 * Loads every non-border property from currentFormat after marking all of them defined. A
	 * CellException stops the load quietly, leaving the remaining properties as they were.
	 */
	void setFormatFromCell() {
		try {
			setAllDefined(true);
			// The text runs of the cell, when present, go along with the cell font.
			setFont(currentFormat.m_font, currentCell == null ? null : currentCell.getTextRuns());
			setAlignment(currentFormat.getHorizontalAlignment(), currentFormat.m_eVAlignment,
					currentFormat.m_eOrientation, currentFormat.m_bWrap, currentFormat.m_eReadingOrder);
			alignmentFormat.setMergeCells(currentFormat.m_bMergeCells);
			alignmentFormat.setIndent(currentFormat.getIndent());
			fillFormat.setPivotRangeButton(currentFormat.m_isPivotRangeButton);
			setPattern((short) currentFormat.m_nFillPattern, currentFormat.m_nFGColor.getIndex(),
					currentFormat.m_nBGColor.getIndex());
			setValueFormat(currentFormat.m_valueFormat);
			setValueFormatSampleValue(currentCell);
			ValidationRule validationruledata = currentFormat.getValidationRule();
			// The rule formula is bound to the cursor position of the cell it came from.
			validationFormat.setRule(validationruledata.m_formula, currentRow, currentCol);
			validationFormat.setText(validationruledata.errorMessage);
			validationFormat.setTitle(validationruledata.errorTitle);
			protectionFormat.setHidden(currentFormat.m_bHidden);
			protectionFormat.setLocked(currentFormat.m_bLocked);
		} catch (CellException _ex) {
		}
	}

	/**
	 * Clears every used and defined flag first, so that the result carries only the font of the
	 * text between positions i and j.
	 */
	void setFontForRange(int i, int j) {
		setAllUsed(false);
		setAllDefined(false);
		setFont(currentFormat.m_font, currentCell == null ? null : currentCell.getTextRuns(), i, j);
	}

	/**
	 * Loads the top and left borders of the cell at the cursor. When a side has no line, the
	 * facing side of the neighbour above or to the left is used, because a line between two cells
	 * can be stored on either of them. The inside borders are defined only when the range spans
	 * more than one row or column, and they start from this cell's bottom and right lines.
	 */
	void setBorderFromCell() {
		try {
			borderFormat.setStyleAndColorIndex(BorderSettings.eBorderTop, (short) currentFormat.m_border.m_nTopStyle,
					currentFormat.m_border.m_nTopColor.getIndex());
			borderFormat.setStyleAndColorIndex(BorderSettings.eBorderLeft, (short) currentFormat.m_border.m_nLeftStyle,
					currentFormat.m_border.m_nLeftColor.getIndex());
			// Row 0 has no neighbour above, so its top border stays as stored.
			if (borderFormat.getStyle(BorderSettings.eBorderTop) == BorderSettings.eBorderNone && currentRow > 0) {
				SharedCellFormat cellformat2 = getFormatAt(currentRow - 1, currentCol);
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderTop, (short) cellformat2.m_border.m_nBottomStyle,
						cellformat2.m_border.m_nBottomColor.getIndex());
			}
			if (borderFormat.getStyle(BorderSettings.eBorderLeft) == BorderSettings.eBorderNone && currentCol > 0) {
				SharedCellFormat cellformat2_1 = getFormatAt(currentRow, currentCol - 1);
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderLeft,
						(short) cellformat2_1.m_border.m_nRightStyle, cellformat2_1.m_border.m_nRightColor.getIndex());
			}
			// Inside borders are cleared first so that a single-row or single-column range leaves
			// them empty and undefined. Example: for startRow equal to endRow, the horizontal
			// inside border ends up undefined.
			borderFormat.clear(BorderSettings.eBorderInsideHoriz);
			borderFormat.clear(BorderSettings.eBorderInsideVert);
			borderFormat.setDefineProp(BorderSettings.eBorderInsideHoriz, endRow > startRow);
			if (endRow > startRow) {
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderInsideHoriz,
						(short) currentFormat.m_border.m_nBottomStyle, currentFormat.m_border.m_nBottomColor.getIndex());
			}
			borderFormat.setDefineProp(BorderSettings.eBorderInsideVert, endCol > startCol);
			if (endCol > startCol) {
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderInsideVert,
						(short) currentFormat.m_border.m_nRightStyle, currentFormat.m_border.m_nRightColor.getIndex());
			}
			// Everything just read is marked unchanged, so a later write does not treat the loaded
			// borders as edits.
			borderFormat.setAllChanged(false);
		} catch (PropertyException _ex) {
		}
	}

	/**
	 * Loads the bottom and right borders from the cell at the cursor; applyRange places the cursor
	 * on the range's bottom-right cell first. When a side is empty, the facing side of the
	 * neighbour below or to the right is used. No neighbour is read past row 0x3fffffff or column
	 * 0x7fff.
	 */
	void setBottomRightBorder() {
		try {
			borderFormat.setStyleAndColorIndex(BorderSettings.eBorderBottom,
					(short) currentFormat.m_border.m_nBottomStyle, currentFormat.m_border.m_nBottomColor.getIndex());
			borderFormat.setStyleAndColorIndex(BorderSettings.eBorderRight, (short) currentFormat.m_border.m_nRightStyle,
					currentFormat.m_border.m_nRightColor.getIndex());
			// The same row and column limits guard the neighbour writes in formatRange.
			if (borderFormat.getStyle(BorderSettings.eBorderBottom) == BorderSettings.eBorderNone
					&& currentRow < 0x3fffffff) {
				SharedCellFormat cellformat2 = getFormatAt(currentRow + 1, currentCol);
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderBottom, (short) cellformat2.m_border.m_nTopStyle,
						cellformat2.m_border.m_nTopColor.getIndex());
			}
			if (borderFormat.getStyle(BorderSettings.eBorderRight) == BorderSettings.eBorderNone && currentCol < 0x7fff) {
				SharedCellFormat cellformat2_1 = getFormatAt(currentRow, currentCol + 1);
				borderFormat.setStyleAndColorIndex(BorderSettings.eBorderRight, (short) cellformat2_1.m_border.m_nLeftStyle,
						cellformat2_1.m_border.m_nLeftColor.getIndex());
			}
			borderFormat.setAllChanged(false);
		} catch (PropertyException _ex) {
		}
	}

	/**
	 * Compares the cell at the cursor with what has been collected and marks as undefined each
	 * property that differs. The add methods do this for the font, alignment, pattern and value
	 * format. The rest is tested here one property at a time. A CellException ends the comparison
	 * quietly.
	 */
	void clearDifferingProps() {
		try {
			addFont(currentFormat.m_font, currentCell == null ? null : currentCell.getTextRuns());
			addAlignment(currentFormat.getHorizontalAlignment(), currentFormat.m_eVAlignment,
					currentFormat.m_eOrientation, currentFormat.m_bWrap, currentFormat.m_eReadingOrder);
			if (alignmentFormat.isMergeCells() != currentFormat.m_bMergeCells)
				alignmentFormat.setDefineProp(CellFormatSpec.eMergeCells, false);
			if (alignmentFormat.getIndent() != currentFormat.getIndent())
				alignmentFormat.setDefineProp(CellFormatSpec.eIndent, false);
			if (fillFormat.isPivotRangeButton() != currentFormat.m_isPivotRangeButton)
				fillFormat.setDefineProp(FillProperty.ePivotRangeButton, false);
			addPattern((short) currentFormat.m_nFillPattern, currentFormat.m_nFGColor.getIndex(),
					currentFormat.m_nBGColor.getIndex());
			addValueFormat(currentFormat.m_valueFormat);
			ValidationRule validationruledata = currentFormat.getValidationRule();
			// The rule stays defined only when both formulas are null or both are equal; one null
			// against one present, or two unequal formulas, undefines it. The message text below
			// is tested the same way.
			if (validationFormat.isDefined(ValidationProperty.eRule)
					&& (validationFormat.getRuleFormula() != null != (validationruledata.m_formula != null)
							|| validationFormat.getRuleFormula() != null
									&& !validationFormat.getRuleFormula().equals(validationruledata.m_formula)))
				validationFormat.setDefineProp(ValidationProperty.eRule, false);
			if (validationFormat.isDefined(ValidationProperty.eText)
					&& (validationFormat.getText() != null != (validationruledata.errorMessage != null)
							|| validationFormat.getText() != null
									&& !validationFormat.getText().equals(validationruledata.errorMessage)))
				validationFormat.setDefineProp(ValidationProperty.eText, false);
			if (protectionFormat.isHidden() != currentFormat.m_bHidden)
				protectionFormat.setDefineProp(ProtectionProperties.eHidden, false);
			if (protectionFormat.isLocked() != currentFormat.m_bLocked)
				protectionFormat.setDefineProp(ProtectionProperties.eLocked, false);
			CellBorder borderdata = currentFormat.m_border;
			// Only the first row is compared with the top border, using the neighbour above when
			// the cell has no top line. A later row with a top line is compared with the inside
			// horizontal border, and a row with no top line is skipped there, because the row
			// above may hold the line as its bottom.
			if (currentRow == startRow) {
				short word0 = (short) borderdata.m_nTopStyle;
				short word2 = (short) borderdata.m_nTopColor.getIndex();
				if (word0 == 0 && currentRow > 0) {
					SharedCellFormat cellformat2 = getFormatAt(currentRow - 1, currentCol);
					word0 = (short) cellformat2.m_border.m_nBottomStyle;
					word2 = (short) cellformat2.m_border.m_nBottomColor.getIndex();
				}
				if (!borderFormat.isSameStyle(BorderSettings.eBorderTop, word0)
						|| borderFormat.getColorIndex(BorderSettings.eBorderTop) != word2)
					borderFormat.setDefineProp(BorderSettings.eBorderTop, false);
			} else if (borderdata.m_nTopStyle != 0
					&& (!borderFormat.isSameStyle(BorderSettings.eBorderInsideHoriz, (short) borderdata.m_nTopStyle)
							|| borderFormat.getColorIndex(BorderSettings.eBorderInsideHoriz) != borderdata.m_nTopColor.getIndex()))
				borderFormat.setDefineProp(BorderSettings.eBorderInsideHoriz, false);
			// Rows above the last row are compared by their bottom line with the inside horizontal
			// border; the last row is compared with the bottom border, falling back to the
			// neighbour below.
			if (currentRow < endRow) {
				if (!borderFormat.isSameStyle(BorderSettings.eBorderInsideHoriz, (short) borderdata.m_nBottomStyle)
						|| borderFormat.getColorIndex(BorderSettings.eBorderInsideHoriz) != borderdata.m_nBottomColor.getIndex())
					borderFormat.setDefineProp(BorderSettings.eBorderInsideHoriz, false);
			} else {
				short word1 = (short) borderdata.m_nBottomStyle;
				short word3 = (short) borderdata.m_nBottomColor.getIndex();
				if (word1 == 0 && currentRow < 0x3fffffff) {
					SharedCellFormat cellformat2_1 = getFormatAt(currentRow + 1, currentCol);
					word1 = (short) cellformat2_1.m_border.m_nTopStyle;
					word3 = (short) cellformat2_1.m_border.m_nTopColor.getIndex();
				}
				if (!borderFormat.isSameStyle(BorderSettings.eBorderBottom, word1)
						|| borderFormat.getColorIndex(BorderSettings.eBorderBottom) != word3)
					borderFormat.setDefineProp(BorderSettings.eBorderBottom, false);
			}
			// Columns are treated like rows: the first column is compared with the left border,
			// later columns by their left line with the inside vertical border, and the last
			// column with the right border.
			if (currentCol == startCol) {
				short word4 = (short) borderdata.m_nLeftStyle;
				short word6 = (short) borderdata.m_nLeftColor.getIndex();
				if (word4 == 0 && currentCol > 0) {
					SharedCellFormat cellformat2_2 = getFormatAt(currentRow, currentCol - 1);
					word4 = (short) cellformat2_2.m_border.m_nRightStyle;
					word6 = (short) cellformat2_2.m_border.m_nRightColor.getIndex();
				}
				if (!borderFormat.isSameStyle(BorderSettings.eBorderLeft, word4)
						|| borderFormat.getColorIndex(BorderSettings.eBorderLeft) != word6)
					borderFormat.setDefineProp(BorderSettings.eBorderLeft, false);
			} else if (borderdata.m_nLeftStyle != 0
					&& (!borderFormat.isSameStyle(BorderSettings.eBorderInsideVert, (short) borderdata.m_nLeftStyle)
							|| borderFormat.getColorIndex(BorderSettings.eBorderInsideVert) != borderdata.m_nLeftColor.getIndex()))
				borderFormat.setDefineProp(BorderSettings.eBorderInsideVert, false);
			if (currentCol < endCol) {
				if (!borderFormat.isSameStyle(BorderSettings.eBorderInsideVert, (short) borderdata.m_nRightStyle)
						|| borderFormat.getColorIndex(BorderSettings.eBorderInsideVert) != borderdata.m_nRightColor.getIndex())
					borderFormat.setDefineProp(BorderSettings.eBorderInsideVert, false);
			} else {
				short word5 = (short) borderdata.m_nRightStyle;
				short word7 = (short) borderdata.m_nRightColor.getIndex();
				if (word5 == 0 && currentCol < 0x7fff) {
					SharedCellFormat cellformat2_3 = getFormatAt(currentRow, currentCol + 1);
					word5 = (short) cellformat2_3.m_border.m_nLeftStyle;
					word7 = (short) cellformat2_3.m_border.m_nLeftColor.getIndex();
				}
				if (!borderFormat.isSameStyle(BorderSettings.eBorderRight, word5)
						|| borderFormat.getColorIndex(BorderSettings.eBorderRight) != word7)
					borderFormat.setDefineProp(BorderSettings.eBorderRight, false);
			}
			// A diagonal stays defined only when the style, the colour and the direction flag of
			// the cell all match.
			if (!borderFormat.isSameStyle(BorderSettings.eBorderDiagUp, (short) borderdata.m_nDiagonalStyle)
					|| !borderdata.m_bDiagonalUp
					|| borderFormat.getColorIndex(BorderSettings.eBorderDiagUp) != borderdata.m_nDiagonalColor.getIndex())
				borderFormat.setDefineProp(BorderSettings.eBorderDiagUp, false);
			if (!borderFormat.isSameStyle(BorderSettings.eBorderDiagDown, (short) borderdata.m_nDiagonalStyle)
					|| !borderdata.m_bDiagonalDown
					|| borderFormat.getColorIndex(BorderSettings.eBorderDiagDown) != borderdata.m_nDiagonalColor.getIndex())
				borderFormat.setDefineProp(BorderSettings.eBorderDiagDown, false);
		} catch (CellException _ex) {
		}
	}

	/**
	 * Moves the cursor row and fetches its stored cells, which may be null.
	 */
	void setRow(int i) {
		Sheet sheet1 = sheet;
		currentRow = i;
		currentRowObject = sheet1.getRow(i);
	}

	/**
	 * For an empty position the format comes from sheet.getTmpFormat, so positions without cells
	 * are still compared.
	 */
	void setColumn(int i) {
		currentCol = i;
		if (currentRowObject != null)
			if ((currentCell = currentRowObject.getCell(i)) != null) {
				currentFormat = currentCell.getFormat();
				return;
			}
		currentCell = null;
		currentFormat = sheet.getTmpFormat(currentRow, currentCol, 0);
	}

	/**
	 * Looks up a neighbour's format without moving the cursor; an empty neighbour goes through
	 * getTmpFormat with a different last argument from setColumn.
	 */
	SharedCellFormat getFormatAt(int i, int j) {
		SheetCell cell = sheet.getCell(i, j);
		return cell == null ? sheet.getTmpFormat(i, j, 1) : cell.getFormat();
	}

	/**
	 * Compares one row from startCol to endCol. Stored cells are visited one by one up to the last
	 * stored column or endCol, whichever is smaller. The columns beyond are compared through their
	 * column info.
	 */
	void applyRow(int i) {
		setRow(i);
		currentCol = startCol;
		if (currentRowObject != null) {
			// When the row stores fewer cells than startCol, this bound falls below startCol and
			// the first loop does not run.
			int j = currentRowObject.getSize() - 1;
			if (j > endCol)
				j = endCol;
			while (currentCol <= j) {
				setColumn(currentCol);
				clearDifferingProps();
				currentCol++;
			}
		}

		// past the stored cells, columns sharing one column info are compared once
		if (currentCol <= endCol)
			do {
				setColumn(currentCol);
				clearDifferingProps();
				if (currentCol == endCol)
					return;
				// Jumps to the last column sharing this column info. Example: an info covering
				// columns 5 to 9 with endCol 20 compares column 5, sets the cursor to 9, and the
				// loop step moves it to 10.
				currentCol = sheet.getColInfo(currentCol).getLastRC();
				if (currentCol + 1 > endCol)
					currentCol = endCol;
			} while (currentCol++ < endCol);
	}

	// Advances to the next row of the range that still needs comparing; false when none is left.
	boolean moveToNextCell() {
		// A row with no stored cells in the range has its row format marked checked, so later rows
		// sharing that row info can be skipped.
		if (currentRowObject == null || !currentRowObject.hasCellsInRange(startCol, endCol)) {
			sheet.getRowInfo(currentRow).getFormat().setRowChecked();
		}
		// The loop stops before endRow; the last row is left to applyRow in applyRange because its
		// bottom border is compared differently.
		while (++currentRow < endRow) {
			setRow(currentRow);
			if (currentRowObject != null && currentRowObject.hasCellsInRange(startCol, endCol))
				return true;
			RowColInfo rowcolinfo = sheet.getRowInfo(currentRow);
			if (!rowcolinfo.getFormat().isRowChecked())
				return true;
			// The end of the run of rows sharing this checked row info, capped at the row before
			// endRow.
			int i = rowcolinfo.getLastRC();
			if (i > endRow - 1)
				i = endRow - 1;
			int j = sheet.getRowCount();
			do {
				if (currentRow >= i)
					break;
				if (++currentRow >= j) {
					currentRow = i;
					break;
				}
				// Rows within the run are still fetched one by one, so that a row with stored
				// cells in the range stops the skip and gets compared.
				currentRowObject = sheet.getUncheckedRow(currentRow);
				if (currentRowObject != null && currentRowObject.hasCellsInRange(startCol, endCol))
					return true;
			} while (true);
		}
		return false;
	}

	/**
	 * Sets the sheet on both this object and the walker, and takes the book from the sheet.
	 */
	public void setSheet(Sheet sheet1) {
		sheet = sheet1;
		// FmtIter reads the sheet field it inherits from FormatApplier, not this one.
		fmtIter.sheet = sheet1;
		// The book follows the sheet, so a later values2Indexes or mapFont works on the tables of
		// this sheet's book.
		book = sheet1.m_book;
	}

	public boolean isAlignmentUsed() {
		return alignmentFormat.isUsed();
	}

	/**
	 * Uses id 34, eMergeCells; a PropertyException counts as not defined.
	 */
	private boolean isMergeCellsDefined() {
		try {
			return alignmentFormat.isDefineProp(getProperty((short) 34));
		} catch (PropertyException _ex) {
			return false;
		}
	}

	public Book getBook() {
		return book;
	}

	// Maps the public property ids to the property objects of the sub-formats.
	protected PropertySet.EProperty getProperty(short word0) throws PropertyException {
		// Example: id 29, the right border colour, returns the same right border property as id
		// 23.
		switch (word0) {
		case 18:
			return ValidationProperty.eRule;

		case 19:
			return ValidationProperty.eText;

		case 20:
		case 26:
			return BorderSettings.eBorderTop;

		case 21:
		case 27:
			return BorderSettings.eBorderLeft;

		case 22:
		case 28:
			return BorderSettings.eBorderBottom;

		case 23:
		case 29:
			return BorderSettings.eBorderRight;

		case 24:
		case 30:
			return BorderSettings.eBorderInsideVert;

		case 25:
		case 31:
			return BorderSettings.eBorderInsideHoriz;

		case 32:
			return ProtectionProperties.eHidden;

		case 33:
			return ProtectionProperties.eLocked;

		case 34:
			return CellFormatSpec.eMergeCells;

		case 35:
		case 37:
			return BorderSettings.eBorderDiagUp;

		case 36:
		case 38:
			return BorderSettings.eBorderDiagDown;

		case 39:
			return FillProperty.ePivotRangeButton;

		case 40:
			return CellFormatSpec.eIndent;

		}
		// Ids not listed here are handled by BaseFormat.
		return super.getProperty(word0);
	}

	/**
	 * Groups ids the same way as getProperty; merge (34) and indent (40) belong to the alignment
	 * group.
	 */
	protected PropertyGroup getPropertyGroup(short word0) {
		switch (word0) {
		case 18:
		case 19:
			return validationFormat;

		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 35:
		case 36:
		case 37:
		case 38:
			return borderFormat;

		case 32:
		case 33:
			return protectionFormat;

		case 34:
		case 40:
			return alignmentFormat;

		case 39:
			return fillFormat;

		}
		return super.getPropertyGroup(word0);
	}

	public void setFG(ColorRef colorref) {
		fgColor = colorref;
	}

	public ColorRef getFG() {
		return fgColor;
	}

	public void setBG(ColorRef colorref) {
		bgColor = colorref;
	}

	public ColorRef getBG() {
		return bgColor;
	}

	/**
	 * Walks sheets, selections and ranges for the outer format. The apply methods read, the set
	 * methods write, and changeFormat and dontChangeFormat act on one shared format at a time.
	 * Sheet, book and cursor state live in the outer object.
	 */
	class FmtIter extends FormatApplier {

		/**
		 * Reads range i,j to k,l, with the active cell at i1,j1. With flag true, the active cell
		 * seeds the properties, the top-left cell seeds the top and left borders, and the
		 * bottom-right cell seeds the bottom and right borders. Then the first row, the middle
		 * rows and the last row are compared in that order.
		 */
		void applyRange(int i, int j, int k, int l, int i1, int j1, boolean flag) throws CellException {
			// Clears the checked marks left by earlier reads so that every shared format in this
			// range is compared again.
			book.clearFormatMarks();
			startRow = i;
			startCol = j;
			endRow = k;
			endCol = l;
			activeRow = i1;
			activeCol = j1;
			if (flag) {
				setRow(i1);
				setColumn(j1);
				setFormatFromCell();
				setRow(i);
				setColumn(j);
				setBorderFromCell();
				setRow(k);
				setColumn(l);
				setBottomRightBorder();
			}
			// After the first row, currentRow is i, so the test below moves into the middle rows.
			// Example: for i 3 and k 4 there are no middle rows, and currentRow becomes 4, which
			// sends the walk straight to applyRow(k).
			applyRow(i);
			if (++currentRow < k) {
				setRow(currentRow);
				if (l > j) {
					do {
						currentCol = j;
						{
							// Without stored cells this bound is j - 1, which skips the loop over
							// stored columns.
							int k1 = currentRowObject == null ? j - 1 : currentRowObject.getSize() - 1;
							if (k1 > l)
								k1 = l;
							scan: {
								for (; currentCol <= k1; currentCol++) {
									setColumn(currentCol);
									if (currentCol == l) {
										clearDifferingProps();
										break scan;
									}
									// In the middle rows, a shared format already compared once is
									// skipped. The last column is always compared, because its
									// right border is tested against the right edge.
									if (!currentFormat.isChecked()) {
										clearDifferingProps();
										currentFormat.setChecked();
									}
								}

								do {
									setColumn(currentCol);
									if (currentCol == l) {
										clearDifferingProps();
										break;
									}
									if (!currentFormat.isChecked()) {
										clearDifferingProps();
										currentFormat.setChecked();
									}
									// Past the stored cells, the walk jumps over the columns that
									// share one column info.
									RowColInfo rowcolinfo = sheet.getColInfo(currentCol);
									if ((currentCol = rowcolinfo.getLastRC() + 1) > l)
										currentCol = l;
								} while (true);
							}
						}
					} while (moveToNextCell());
				} else {
					// A single-column range compares each middle row at column j.
					do {
						setColumn(j);
						clearDifferingProps();
					} while (moveToNextCell());
				}
			}
			// A single-row range leaves currentRow at k + 1, so its one row is not compared twice.
			if (currentRow == k)
				applyRow(k);
			// Merging stays defined only for a full load whose top-left cell starts a merged area
			// matching exactly i,j to k,l. Any later range undefines it. Example: areas 0,0 to 1,1
			// and 3,3 to 4,4 together never report merging as defined.
			if (isMergeCellsDefined() && align().isMergeCells())
				if (flag) {
					TArea tarea = sheet.getMergedCell(i, j);
					if (tarea == null || tarea.getRow1() != i || tarea.getCol1() != j || tarea.getRow2() != k
							|| tarea.getCol2() != l)
						alignmentFormat.setDefineProp(getProperty((short) 34), false);
				} else {
					alignmentFormat.setDefineProp(getProperty((short) 34), false);
				}
		}

		/**
		 * Reads the formats of an action. Without a text selection, every sheet of the action and
		 * every area is read; only the first area of the first sheet gets the full load, and the
		 * selected header formats are folded in after the areas. With a text selection, only the
		 * font of the selected text in the active cell is read.
		 */
		void applyToActions(Action action) throws CellException {
			action.start();
			book = action.getBook();
			init();
			book.clearFormatMarks();
			Selection selection = action.getSelection();
			activeRow = selection.getActiveRow();
			activeCol = selection.getActiveCol();
			Sheet sheet1 = selection.view.getSheet();
			boolean flag = true;
			if (!selection.hasTextSelection(sheet1)) {
				flag = true;
				while (action.getNext()) {
					setSheet(action.getSheet());
					for (int i = 0; i < selection.getAreaCount(); i++) {
						TAreaConst tareaconst = selection.getAreaConst(i);
						applyRange(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2(),
								activeRow, activeCol, flag);
						// After the first area, every further area and header only narrows the
						// collected properties.
						flag = false;
					}

					// The cursor and bounds are zeroed so that clearDifferingProps treats a header
					// format as a single cell at row 0, column 0.
					currentCol = currentRow = startCol = startRow = endCol = endRow = 0;
					currentCell = null;
					if (selection.isTopLeftHeaderSelected()) {
						loadFormat(sheet.getTopLeftHeaderFormat(), flag);
						flag = false;
					}
					if (selection.isRowHeaderSelected()) {
						loadFormat(sheet.getRowHeaderFormat(), flag);
						flag = false;
					}
					if (selection.isColHeaderSelected()) {
						loadFormat(sheet.getColHeaderFormat(), flag);
						flag = false;
					}
				}
			} else {
				// For text, the range collapses to the active cell.
				setSheet(sheet1);
				book.clearFormatMarks();
				startRow = endRow = activeRow;
				startCol = endCol = activeCol;
				setRow(activeRow);
				setColumn(activeCol);
				setFontForRange(selection.textSelStart, selection.textSelEnd);
				return;
			}
		}

		/**
		 * Reads every area on each sheet of the lock result, with the active cell at i,j; only the
		 * first area of the first sheet is loaded fully.
		 */
		void applyToSheets(LockResult rangeselection, int i, int j) throws CellException {
			book = rangeselection.getSheet(0).m_book;
			init();
			book.clearFormatMarks();
			boolean flag = true;
			for (int k = 0; k < rangeselection.getSheetCount(); k++) {
				setSheet(rangeselection.getSheet(k));
				for (int l = 0; l < rangeselection.getAreaCount(); l++) {
					TAreaConst tareaconst = rangeselection.getAreaConst(l);
					applyRange(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2(), i,
							j, flag);
					flag = false;
				}

				currentCol = currentRow = startCol = startRow = endCol = endRow = 0;
				currentCell = null;
				if (rangeselection.isTopLeftHeaderSelected()) {
					loadFormat(sheet.getTopLeftHeaderFormat(), flag);
					flag = false;
				}
				if (rangeselection.isRowHeaderSelected()) {
					loadFormat(sheet.getRowHeaderFormat(), flag);
					flag = false;
				}
				if (rangeselection.isColHeaderSelected()) {
					loadFormat(sheet.getColHeaderFormat(), flag);
					flag = false;
				}
			}

		}

		/**
		 * The top-left cell of the first area acts as the active cell, or 0,0 when there are no
		 * areas.
		 */
		void applyToSelection(LockResult rangeselection) throws CellException {
			if (rangeselection.getAreaCount() > 0) {
				TAreaConst tareaconst = rangeselection.getAreaConst(0);
				applyToSheets(rangeselection, tareaconst.getRow1(), tareaconst.getCol1());
			} else {
				applyToSheets(rangeselection, 0, 0);
			}
		}

		/**
		 * Checks the bounds before reading one range, with its top-left cell as the active cell.
		 */
		void applyToSheet(Sheet sheet1, int i, int j, int k, int l) throws CellException {
			setSheet(sheet1);
			Helpers.checkRowsAndCols(i, j, k, l);
			init();
			book.clearFormatMarks();
			applyRange(i, j, k, l, i, j, true);
		}

		/**
		 * Reads the same rectangle on each sheet from sheet1 to sheet2 inclusive; the first
		 * setSheet also sets the book before init runs.
		 */
		void applyToBook(Book book1, int sheet1, int j, int k, int sheet2, int row2, int col2) throws CellException {
			Book book2 = book1;
			Helpers.checkRowsAndCols(j, k, row2, col2);
			book2.checkSheets(sheet1, sheet2);
			setSheet(book2.getSheetImpl(sheet1));
			init();
			book2.clearFormatMarks();
			for (int sheetIndex = sheet1; sheetIndex <= sheet2; sheetIndex++) {
				setSheet(book2.getSheetImpl(sheetIndex));
				// Only the first sheet loads the rectangle fully; the others narrow it.
				applyRange(j, k, row2, col2, j, k, sheetIndex == sheet1);
			}

		}

		/**
		 * Writes this format to the action's selection after a lock check. Without text selected,
		 * each sheet gets values2Indexes and formatRange for each area, and any selected header
		 * formats are rebuilt through applyFormat. With text selected, only the font of the
		 * selected characters in the active cell changes.
		 */
		void setFromActions(Action action) throws CellException {
			action.checkLocked((short) 32);
			action.start();
			Selection selection = action.getSelection();
			Sheet sheet1 = selection.view.getSheet();
			if (!selection.hasTextSelection(sheet1)) {
				// Turning merging on is refused with SheetErrorTypes when headers are selected,
				// when an area spans whole rows or columns, or when two areas overlap.
				if (isAlignmentUsed() && isMergeCellsDefined() && align().isMergeCells()) {
					if (selection.isTopLeftHeaderSelected() || selection.isRowHeaderSelected()
							|| selection.isColHeaderSelected())
						throw new SheetErrorTypes();
					for (int i = 0; i < selection.getAreaCount(); i++) {
						TAreaConst tareaconst = selection.getAreaConst(i);
						if (tareaconst.isWholeRows() || tareaconst.isWholeCols())
							throw new SheetErrorTypes();
						for (int k = i + 1; k < selection.getAreaCount(); k++) {
							TArea tarea1 = new TArea();
							// The area is copied first so that intersect works on the copy and not
							// on the selection's own area.
							tarea1.copy(tareaconst);
							if (tarea1.intersect(selection.getAreaConst(k)))
								throw new SheetErrorTypes();
						}

					}

				}
				// Restarts the action because the walk of its sheets begins again here.
				action.start();
				do {
					if (!action.getNext())
						break;
					setSheet(action.getSheet());
					// Index preparation is repeated for each sheet of the action before its ranges
					// are written.
					values2Indexes();
					for (int j = 0; j < selection.getAreaCount(); j++) {
						TAreaConst tareaconst1 = selection.getAreaConst(j);
						formatRange(tareaconst1.getRow1(), tareaconst1.getCol1(), tareaconst1.getRow2(),
								tareaconst1.getCol2());
					}

					currentRow = startRow = endRow = 0;
					currentCol = startCol = endCol = 0;
					boolean flag = false;
					// Cursor and bounds are zeroed before the header formats, as in the read path.
					if (selection.isTopLeftHeaderSelected()) {
						sheet.setTopLeftHeaderFormat(applyFormat(sheet, sheet.getTopLeftHeaderFormat(), checkEveryFormat));
						flag = true;
					}
					if (selection.isRowHeaderSelected()) {
						sheet.setRowHeaderFormat(applyFormat(sheet, sheet.getRowHeaderFormat(), checkEveryFormat));
						flag = true;
					}
					if (selection.isColHeaderSelected()) {
						sheet.setColHeaderFormat(applyFormat(sheet, sheet.getColHeaderFormat(), checkEveryFormat));
						flag = true;
					}
					// The whole sheet is invalidated only when a header format was replaced.
					if (flag)
						sheet.invalidateAll(false, false);
				} while (true);
				return;
			}
			// Text path: the mapped font replaces the font of the selected characters only.
			values2Indexes();
			int cellRow = selection.getActiveRow();
			int cellCol = selection.getActiveCol();
			SheetCell cell = sheet1.getCell(cellRow, cellCol);
			int textLength = sheet1.getEntry(cellRow, cellCol).length();
			Font font = currentFormat.m_font;
			FontRunList fontruns = cell.getTextRuns();
			FontRuns fontruns1 = new FontRuns();
			// With existing runs, the font under the selection start is the one mapped; otherwise
			// one run with the cell font is made first.
			if (fontruns != null) {
				fontruns1.copy(fontruns);
				font = fontruns1.getFont(fontruns1.findFontForPos(selection.textSelStart));
			} else {
				fontruns1.setFont(font);
			}
			// The length counts both ends. Example: a selection from 2 to 4 changes 3 characters.
			fontruns1.setFont(mapFont(font), selection.textSelStart, selection.textSelEnd - selection.textSelStart + 1,
					textLength);
			fontruns1.cleanup();
			cell.setTextRuns(fontruns1);
			// Updates only the edited row.
			sheet1.updateRows(cellRow, cellRow, false, true);
		}

		/**
		 * Writes this format to every sheet and area of the lock result, using the same merge
		 * checks as setFromActions.
		 */
		void setFromSelection(LockResult rangeselection) throws CellException {
			rangeselection.checkLocked((short) 32);
			if (isAlignmentUsed() && isMergeCellsDefined() && align().isMergeCells()) {
				if (rangeselection.isTopLeftHeaderSelected() || rangeselection.isRowHeaderSelected()
						|| rangeselection.isColHeaderSelected())
					throw new SheetErrorTypes();
				for (int i = 0; i < rangeselection.getAreaCount(); i++) {
					TAreaConst tareaconst = rangeselection.getAreaConst(i);
					rangeselection.getSheetCount();
					if (tareaconst.isWholeRows() || tareaconst.isWholeCols())
						throw new SheetErrorTypes();
					for (int l = i + 1; l < rangeselection.getAreaCount(); l++) {
						TArea tarea1 = new TArea();
						tarea1.copy(tareaconst);
						if (tarea1.intersect(rangeselection.getAreaConst(l)))
							throw new SheetErrorTypes();
					}

				}

			}
			boolean flag = true;
			for (int k = 0; k < rangeselection.getSheetCount(); k++) {
				setSheet(rangeselection.getSheet(k));
				// Indexes are prepared only on the first sheet, and later sheets reuse the marks
				// set then.
				if (flag)
					values2Indexes();
				for (int areaIndex = 0; areaIndex < rangeselection.getAreaCount(); areaIndex++) {
					TAreaConst tareaconst1 = rangeselection.getAreaConst(areaIndex);
					formatRange(tareaconst1.getRow1(), tareaconst1.getCol1(), tareaconst1.getRow2(),
							tareaconst1.getCol2());
				}

				currentRow = startRow = endRow = 0;
				currentCol = startCol = endCol = 0;
				boolean flag1 = false;
				if (rangeselection.isTopLeftHeaderSelected()) {
					sheet.setTopLeftHeaderFormat(applyFormat(sheet, sheet.getTopLeftHeaderFormat(), checkEveryFormat));
					flag1 = true;
				}
				if (rangeselection.isRowHeaderSelected()) {
					sheet.setRowHeaderFormat(applyFormat(sheet, sheet.getRowHeaderFormat(), checkEveryFormat));
					flag1 = true;
				}
				if (rangeselection.isColHeaderSelected()) {
					sheet.setColHeaderFormat(applyFormat(sheet, sheet.getColHeaderFormat(), checkEveryFormat));
					flag1 = true;
				}
				if (flag1)
					sheet.invalidateAll(false, false);
				flag = false;
			}

		}

		/**
		 * Checks the bounds, prepares the indexes, then writes the one range.
		 */
		void setRangeFromSheet(Sheet sheet1, int i, int j, int k, int l) throws CellException {
			setSheet(sheet1);
			Helpers.checkRowsAndCols(i, j, k, l);
			values2Indexes();
			formatRange(i, j, k, l);
		}

		/**
		 * Writes the same rectangle on each sheet from sheet1 to sheet2 inclusive, preparing the
		 * indexes only on the first sheet.
		 */
		void setRangeFromBook(Book book1, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
			Helpers.checkRowsAndCols(row1, col1, row2, col2);
			for (int sheetIndex = sheet1; sheetIndex <= sheet2; sheetIndex++) {
				setSheet(book1.getSheet(sheetIndex));
				if (sheetIndex == sheet1)
					values2Indexes();
				formatRange(row1, col1, row2, col2);
			}

		}

		/**
		 * Returns the font a cell should get in place of the given one. The first time a source
		 * font is seen after values2Indexes, a copy of it receives this format's font settings and
		 * is stored in the book's font table. Its index is kept on the source font so that later
		 * cells with the same font reuse it.
		 */
		Font mapFont(Font font) {
			if (font.isUnusedIndexFlag()) {
				if (tmpFont == null)
					tmpFont = new Font(book.getGroup());
				tmpFont.copy(font);
				// Only the font settings this format defines overwrite the copy of the cell font.
				getFontFormat().get(tmpFont);
				int i = book.getFontCount();
				int j = book.m_fonts.makeNewIndex(tmpFont);
				font.setLegacyNewIndex(j);
				// An index at or past the old count means a new table entry was made from tmpFont,
				// so tmpFont is handed over. Example: with 12 fonts, index 12 is new and tmpFont
				// becomes null, while index 5 is an existing entry and tmpFont stays for reuse.
				if (j >= i) {
					tmpFont.setLegacyNewIndex(j);
					tmpFont = null;
				}
			}
			return book.getFont(font.getLegacyNewIndex());
		}

		/**
		 * Sets each use flag of the shared format that this format uses, without changing any
		 * value.
		 */
		public void dontChangeFormat(SharedCellFormat cellformat2) {
			cellformat2.m_bUseAlignmentAndWrap |= isAlignmentUsed();
			cellformat2.m_bUseBorder |= borderFormat.isUsed();
			cellformat2.m_bUseFont |= isFontUsed();
			cellformat2.m_bUseFormat |= isValueFormatUsed();
			cellformat2.m_bUseLockedAndHidden |= protectionFormat.isUsed();
			cellformat2.m_bUsePattern |= isBrushUsed();
		}

		/**
		 * Writes the defined settings of this format into one shared format. When changeMask is
		 * non-zero, the call is a neighbour reset: only the styles of the masked sides are
		 * cleared, and colours and all other settings stay.
		 */
		public void changeFormat(SharedCellFormat cellformat2) {
			CellBorder borderdata1;
			// Example: a changed top border gives changeMask 4 for the row above, which clears its
			// bottom style.
			if (changeMask != 0) {
				borderdata1 = cellformat2.m_border;
				if ((changeMask & 1) != 0)
					borderdata1.m_nTopStyle = 0;
				if ((changeMask & 2) != 0)
					borderdata1.m_nLeftStyle = 0;
				if ((changeMask & 4) != 0)
					borderdata1.m_nBottomStyle = 0;
				if ((changeMask & 8) != 0)
					borderdata1.m_nRightStyle = 0;
				return;
			} else {
				// The cell font is mapped, and so is each font of its text runs. The runs are
				// copied only when some run's font changes.
				if (isFontUsed()) {
					cellformat2.setFont(mapFont(cellformat2.m_font));
					cellformat2.m_bUseFont = true;
					if (currentCell != null) {
						FontRunList fontruns1 = currentCell.getTextRuns();
						if (fontruns1 != null) {
							FontRuns fontruns2 = null;
							int j = fontruns1.getNumFonts();
							// Runs are visited from last to first, and each changed one is
							// replaced in the copy.
							while (j-- > 0) {
								Font font1 = fontruns1.getFont(j);
								Font font3 = mapFont(font1);
								if (font3 != font1) {
									if (fontruns2 == null) {
										fontruns2 = new FontRuns();
										fontruns2.copy(fontruns1);
									}
									fontruns2.setFont(j, font3);
								}
							}
							if (fontruns2 != null) {
								fontruns2.cleanup();
								currentCell.setTextRuns(fontruns2);
							}
						}
					}
				}
				// Each alignment setting is written only when defined, so undefined ones keep the
				// cell's current value.
				if (isAlignmentUsed()) {
					if (isDefineProp((short) 9))
						cellformat2.setHorizontalAlignment(getHorizontalAlignment());
					if (isDefineProp((short) 40))
						cellformat2.setIndent(align().getIndent());
					if (isDefineProp((short) 10))
						cellformat2.m_eVAlignment = getVerticalAlignment();
					if (isDefineProp((short) 11))
						cellformat2.m_bWrap = isWordWrap();
					if (isDefineProp((short) 12))
						cellformat2.m_eOrientation = getOrientation();
					if (isReadingOrderDefined())
						cellformat2.m_eReadingOrder = getReadingOrder();
					if (isMergeCellsDefined())
						cellformat2.m_bMergeCells = align().isMergeCells();
					cellformat2.m_bUseAlignmentAndWrap = true;
				}
				if (isBrushUsed()) {
					// The pivot button flag is cleared here and restored below only when the fill
					// group both uses and defines it.
					cellformat2.m_isPivotRangeButton = false;
					if (isDefineProp((short) 13))
						cellformat2.m_nFillPattern = (byte) getPattern();
					if (isDefineProp((short) 14))
						cellformat2.m_nFGColor = new ColorRef((byte) getPatternFGIndex());
					if (isDefineProp((short) 15))
						cellformat2.m_nBGColor = new ColorRef((byte) getPatternBGIndex());
					cellformat2.m_bUsePattern = true;
				}
				if (isValueFormatUsed()) {
					if (isDefineProp((short) 16))
						cellformat2.m_valueFormat = getValueFormatObject();
					cellformat2.m_bUseFormat = true;
				}
				if (fillFormat.isUseProp(FillProperty.ePivotRangeButton)
						&& fillFormat.isDefineProp(FillProperty.ePivotRangeButton))
					cellformat2.m_isPivotRangeButton = fillFormat.isPivotRangeButton();
				// The validation rule is merged like a font: defined parts come from this format
				// and the rest from the cell's current rule. The result is stored once per source
				// rule and reused through its index.
				if (validationFormat.isUsed()) {
					ValidationRule validationruledata = cellformat2.getValidationRule();
					if (validationruledata.isUnusedIndexFlag()) {
						if (tmpValidation == null)
							tmpValidation = new ValidationRule();
						tmpValidation.m_formula = validationFormat.isDefined(ValidationProperty.eRule)
								? validationFormat.getRuleFormula()
								: validationruledata.m_formula;
						tmpValidation.errorMessage = validationFormat.isDefined(ValidationProperty.eText)
								? validationFormat.getText()
								: validationruledata.errorMessage;
						tmpValidation.errorTitle = validationFormat.isDefined(ValidationProperty.eText)
								? validationFormat.getTitle()
								: validationruledata.errorTitle;
						// An index at or past the old count means tmpValidation became a new entry
						// and must not be reused.
						int i = book.getValidationRuleCount();
						int k = book.m_validationRules.makeNewIndex(tmpValidation);
						validationruledata.setLegacyNewIndex(k);
						if (k >= i)
							tmpValidation = null;
					}
					cellformat2.setValidationRule(book.getValidationRule(validationruledata.getLegacyNewIndex()));
				}
				// Borders are written only when the border group is used and has changes, and each
				// side only when it is changed and defined.
				if (borderFormat.isUsed() && borderFormat.isChanged()) {
					// row, col and area come from FormatApplier. The top row takes the top border;
					// other rows have their top line cleared when the inside horizontal border
					// changed, because that line is written as the bottom of the row above.
					if (row == area.getRow1()) {
						if (borderFormat.isChangedAndDefined(BorderSettings.eBorderTop)) {
							cellformat2.m_border.m_nTopStyle = (byte) borderFormat
									.getStyle(BorderSettings.eBorderTop).getValue();
							cellformat2.m_border.m_nTopColor = new ColorRef((byte) borderFormat
									.getColorIndex(BorderSettings.eBorderTop));
						}
					} else if (borderFormat.isChangedAndDefined(BorderSettings.eBorderInsideHoriz)) {
						cellformat2.m_border.m_nTopStyle = (byte) BorderSettings.eBorderNone.getValue();
					}
					// Example for rows 3 to 5: row 3 gets the top border and the inside line as
					// its bottom, row 4 gets no top and the inside line as its bottom, and row 5
					// gets no top and the bottom border.
					if (row < area.getRow2()) {
						if (borderFormat.isChangedAndDefined(BorderSettings.eBorderInsideHoriz)) {
							cellformat2.m_border.m_nBottomStyle = (byte) borderFormat
									.getStyle(BorderSettings.eBorderInsideHoriz).getValue();
							cellformat2.m_border.m_nBottomColor = new ColorRef((byte) borderFormat
									.getColorIndex(BorderSettings.eBorderInsideHoriz));
						}
					} else if (borderFormat.isChangedAndDefined(BorderSettings.eBorderBottom)) {
						cellformat2.m_border.m_nBottomStyle = (byte) borderFormat.getStyle(BorderSettings.eBorderBottom)
								.getValue();
						cellformat2.m_border.m_nBottomColor = new ColorRef((byte) borderFormat
								.getColorIndex(BorderSettings.eBorderBottom));
					}
					// Columns mirror the rows: the left border goes on the first column, inside
					// vertical lines on the right of the inner columns, and the right border on
					// the last column.
					if (col == area.getCol1()) {
						if (borderFormat.isChangedAndDefined(BorderSettings.eBorderLeft)) {
							cellformat2.m_border.m_nLeftStyle = (byte) borderFormat.getStyle(BorderSettings.eBorderLeft)
									.getValue();
							cellformat2.m_border.m_nLeftColor = new ColorRef((byte) borderFormat
									.getColorIndex(BorderSettings.eBorderLeft));
						}
					} else if (borderFormat.isChangedAndDefined(BorderSettings.eBorderInsideVert)) {
						cellformat2.m_border.m_nLeftStyle = (byte) BorderSettings.eBorderNone.getValue();
					}
					if (col < area.getCol2()) {
						if (borderFormat.isChangedAndDefined(BorderSettings.eBorderInsideVert)) {
							cellformat2.m_border.m_nRightStyle = (byte) borderFormat
									.getStyle(BorderSettings.eBorderInsideVert).getValue();
							cellformat2.m_border.m_nRightColor = new ColorRef((byte) borderFormat
									.getColorIndex(BorderSettings.eBorderInsideVert));
						}
					} else if (borderFormat.isChangedAndDefined(BorderSettings.eBorderRight)) {
						cellformat2.m_border.m_nRightStyle = (byte) borderFormat
								.getStyle(BorderSettings.eBorderRight).getValue();
						cellformat2.m_border.m_nRightColor = new ColorRef((byte) borderFormat
								.getColorIndex(BorderSettings.eBorderRight));
					}
					// Both diagonals share one style and colour, so when both are defined the down
					// diagonal is written last and its style and colour win.
					if (borderFormat.isChangedAndDefined(BorderSettings.eBorderDiagUp)) {
						cellformat2.m_border.m_nDiagonalStyle = (byte) borderFormat
								.getStyle(BorderSettings.eBorderDiagUp).getValue();
						cellformat2.m_border.m_bDiagonalUp = true;
						cellformat2.m_border.m_nDiagonalColor = new ColorRef((byte) borderFormat
								.getColorIndex(BorderSettings.eBorderDiagUp));
					}
					if (borderFormat.isChangedAndDefined(BorderSettings.eBorderDiagDown)) {
						cellformat2.m_border.m_nDiagonalStyle = (byte) borderFormat
								.getStyle(BorderSettings.eBorderDiagDown).getValue();
						cellformat2.m_border.m_bDiagonalDown = true;
						cellformat2.m_border.m_nDiagonalColor = new ColorRef((byte) borderFormat
								.getColorIndex(BorderSettings.eBorderDiagDown));
					}
					cellformat2.m_bUseBorder = true;
				}
				// Hidden and locked are each written only when defined.
				if (protectionFormat.isUsed()) {
					if (protectionFormat.isDefined(ProtectionProperties.eHidden))
						cellformat2.m_bHidden = protectionFormat.isHidden();
					if (protectionFormat.isDefined(ProtectionProperties.eLocked))
						cellformat2.m_bLocked = protectionFormat.isLocked();
					cellformat2.m_bUseLockedAndHidden = true;
				}
				return;
			}
		}

		/**
		 * Writes this format to range i,j to k,l on the current sheet. A merge change is first
		 * offered to the listeners anchored in the range. Merging then refuses array formulas that
		 * straddle the range. After the range is written, neighbours facing a changed outer border
		 * are reset, old merged areas are removed, and a new merged area is added when merging is
		 * on.
		 */
		void formatRange(int i, int j, int k, int l) throws CellException {
			boolean flag = false;
			// A merge change first needs the range to pass the lock check, then each listener may
			// take the change over.
			if (isAlignmentUsed() && isMergeCellsDefined()) {
				sheet.checkLocked(i, j, k, l, (short) 4);
				AnchorTree.Iterator iterator1 = sheet.m_anchorsEx.getIterator(null, i, j, k, l);
				do {
					if (!iterator1.next()) {
						iterator1.release();
						break;
					}
					CellEditListener celleditlistener = (CellEditListener) iterator1.get();
					if (celleditlistener.onFormat(i, j, k, l, CellFormat.this)) {
						iterator1.release();
						flag = true;
						break;
					}
				} while (true);
			}
			// A listener handled the change, so nothing is written here.
			if (flag) {
				changeMask = 0;
				return;
			}
			if (alignmentFormat.isMergeCells()) {
				CellRangeIterator rowcelliterator = new CellRangeIterator(sheet, i, j, k, l);
				if (rowcelliterator.getFirst()) {
					do {
						Formula compiledformula = rowcelliterator.m_cell.getFormula();
						if (compiledformula != null && compiledformula.isArrayFormula()) {
							int arrayRow1 = compiledformula.getArrayRow1();
							int arrayCol1 = compiledformula.getArrayCol1();
							int arrayRow2 = compiledformula.getArrayRow2();
							int arrayCol2 = compiledformula.getArrayCol2();
							// Throws when an array formula overlaps the range and either reaches
							// outside it or starts at the range's top-left cell. Example: for
							// range 0,0 to 3,3, an array at 1,1 to 2,2 passes, and an array at 0,0
							// to 1,1 throws.
							if (arrayRow2 >= i && arrayRow1 <= k && arrayCol2 >= j && arrayCol1 <= l
									&& (arrayRow1 < i || arrayRow2 > k || arrayCol1 < j || arrayCol2 > l
											|| arrayRow1 == i && arrayCol1 == j))
								throw new EditException(EditException.ePartialArrayFormula);
						}
					} while (rowcelliterator.getNext());
				}
			}
			m_bCheckEveryFormat = borderFormat.isUsed() && borderFormat.isChanged();
			// The bounds are set so that clearDifferingProps-style edge tests and the border write
			// in changeFormat see this range.
			startRow = i;
			startCol = j;
			endRow = k;
			endCol = l;
			applyRange(sheet, i, j, k, l, checkEveryFormat);
			m_bCheckEveryFormat = false;
			// a changed outer border also resets the facing border of the neighbouring cells
			if (borderFormat.isUsed() && borderFormat.isChanged()) {
				// Each reset covers the strip of cells just outside one side; the side limits
				// match those of setBottomRightBorder.
				if (i > 0 && borderFormat.isChangedAndDefined(BorderSettings.eBorderTop)) {
					changeMask = 4;
					applyRange(sheet, i - 1, j, i - 1, l, false);
				}
				if (j > 0 && borderFormat.isChangedAndDefined(BorderSettings.eBorderLeft)) {
					changeMask = 8;
					applyRange(sheet, i, j - 1, k, j - 1, false);
				}
				if (k < 0x3fffffff && borderFormat.isChangedAndDefined(BorderSettings.eBorderBottom)) {
					changeMask = 1;
					applyRange(sheet, k + 1, j, k + 1, l, false);
				}
				if (l < 0x7fff && borderFormat.isChangedAndDefined(BorderSettings.eBorderRight)) {
					changeMask = 2;
					applyRange(sheet, i, l + 1, k, l + 1, false);
				}
			}
			// Existing merged areas touching the range are removed whenever merging is defined,
			// whether it is being turned on or off.
			if (isAlignmentUsed() && isMergeCellsDefined()) {
				CellAnchor cellanchor = null;
				AnchorTree.Iterator iterator = sheet.m_anchors.getIterator(CellAnchor.eMergedCell, i, j, k, l);
				do {
					if (!iterator.next())
						break;
					// Anchors are chained through setNextHit and deleted only after the iterator
					// is released, so no anchor is deleted during the walk.
					CellAnchor cellanchor1 = (CellAnchor) iterator.get();
					cellanchor1.setNextHit(cellanchor);
					cellanchor = cellanchor1;
				} while (true);
				iterator.release();
				for (CellAnchor cellanchor2 = cellanchor; cellanchor2 != null; cellanchor2 = cellanchor2.getNextHit())
					cellanchor2.deleteAnchor(sheet, false);

				AnchorUtil.clearAnchorHits(cellanchor);
				// Merging clears every cell except the top-left one. Example for 0,0 to 1,1: the
				// first clear empties (0,1) and (1,1), and the second empties (1,0) and (1,1).
				if (alignmentFormat.isMergeCells()) {
					if (l > j)
						sheet.clearRange(i, j + 1, k, l, (short) 6);
					if (k > i)
						sheet.clearRange(i + 1, j, k, l, (short) 6);
					MergedCellShape mergedcellanchor1 = new MergedCellShape(sheet, i, j, k, l);
					mergedcellanchor1.insertAnchor(sheet, false);
				}
			}
			// Cleared so that later changeFormat calls write the full format again.
			changeMask = 0;
		}

		FmtIter() {
		}


	}

}
