package com.mirafen.spreadsheet;

import com.mirafen.ss.CellFormat;

import com.mirafen.CellException;

/**
 * Anchored listener consulted about edits, formatting and paste operations
 * on cell ranges.
 */
public interface CellEditListener
		extends CellAnchor {

	/**
	 * Checks whether the given range may be changed.
	 */
	public abstract void checkLocked(int refRow1, int refCol1, int refRow2, int refCol2, boolean allCrossesLocked) throws EditException;

	/**
	 * Checks whether a new array formula may be entered into the given range.
	 */
	public abstract void checkNewArrayFormula(int refRow1, int refCol1, int refRow2, int refCol2) throws EditException;

	/**
	 * Checks whether a cell edit across several sheets may touch the given range.
	 */
	public abstract void checkMultiSheetCellEdit(int refRow1, int refCol1, int refRow2, int refCol2) throws EditException;

	/**
	 * This method is called just before data is entered into a cell.
	 * 
	 * @param row The row that is about to be entered.
	 * @param col The column that is about to be entered.
	 */
	public abstract boolean onEntry(int row, int col, FormatHolder replaceFormatHolder, boolean singleCell) throws CellException;

	/**
	 * This method is called when an area is formatted.
	 */
	public abstract boolean onFormat(int refRow1, int refCol1, int refRow2, int refCol2, CellFormat cfi) throws EditException;

	/**
	 * This method is called when a paste operation occurs.
	 */
	public abstract boolean onEditPaste(int row1, int col1, int bottomRightRow, int bottomRightColumn, boolean transpose) throws EditException;

	/**
	 * This method is called when a paste special operation occurs.
	 */
	public abstract boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short startMode) throws EditException;
}
