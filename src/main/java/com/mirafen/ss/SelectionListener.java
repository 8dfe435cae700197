package com.mirafen.ss;

/**
 * Callbacks for a finished or cancelled selection and for showing a cell.
 */
public interface SelectionListener
{
	void onSelection();

	void onCancel();

	/**
	 * Show selection.
	 * 
	 * @param iCol
	 *            column
	 * @param iRow
	 *            row
	 */
	void onShow(int iCol, int iRow);
}
