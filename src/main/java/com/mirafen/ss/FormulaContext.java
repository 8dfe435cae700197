package com.mirafen.ss;

import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.paint.Palette;
import com.mirafen.paint.TextLayout;
import com.mirafen.util.CharBuffer;

/**
 * What a book tells the views that show it and where formulas are entered: edits, recalculation,
 * validation failures; a view may also supply the book's palette and text layout. Adapter answers
 * each call as if no view took part.
 */
public interface FormulaContext
{
	Palette createPalette();

	TextLayout createTextLayout();

	void bookInited();

	void bookUpdate(boolean force) throws InterruptedException;

	/**
	 * Called when an entry fails its validation rule; the answer is the action to take.
	 */
	short validationFailed(Sheet sheet, int row, int col, short result, CharBuffer title, CharBuffer message);

	void modified(int what, int flags, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
			int lastCol);

	void objectValueChanged(GRObject object);

	/**
	 * Fits the columns of the range to their contents; true when the listener did it.
	 */
	boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean insert)
			throws com.mirafen.CellException;

	/**
	 * Fits the columns of a locked range to their contents (Sheet.setColWidthAuto); by default
	 * through the form above, over the range's first area.
	 */
	default void setColumnWidthAuto(Sheet sheet, LockResult range) throws com.mirafen.CellException {
		setColumnWidthAuto(sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false);
	}

	/**
	 * Fits the rows of the range to their contents; true when the listener did it.
	 */
	boolean setRowHeightAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean changeRows)
			throws com.mirafen.CellException;

	/**
	 * The model of the book as the listener shows it, or null.
	 */
	Object getBookModel();

	void startRecalc();

	void endRecalc(boolean success);

	/**
	 * Called when a copy or cut is over, so that the view stops showing it.
	 */
	void endClipboard();

	/**
	 * Called before a rich edit such as a move or fill; true when the listener handled it.
	 */
	boolean richStartModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2,
			int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2);

	void richEndModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2,
			int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2);

	/**
	 * A listener that supplies nothing, handles nothing and lets a failed validation's result
	 * stand.
	 */
	class Adapter implements FormulaContext
	{
		public Palette createPalette()
		{
			return null;
		}

		public TextLayout createTextLayout()
		{
			return null;
		}

		public void bookInited()
		{
		}

		public void bookUpdate(boolean force) throws InterruptedException
		{
		}

		public short validationFailed(Sheet sheet, int row, int col, short result, CharBuffer title,
				CharBuffer message)
		{
			return result;
		}

		public void modified(int what, int flags, int firstSheet, int firstRow, int firstCol, int lastSheet,
				int lastRow, int lastCol)
		{
		}

		public void objectValueChanged(GRObject object)
		{
		}

		public boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean insert)
		{
			return false;
		}

		public boolean setRowHeightAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean changeRows)
		{
			return false;
		}

		public Object getBookModel()
		{
			return null;
		}

		public void startRecalc()
		{
		}

		public void endRecalc(boolean success)
		{
		}

		public void endClipboard()
		{
		}

		public boolean richStartModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1,
				int row2, int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2)
		{
			return false;
		}

		public void richEndModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2,
				int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2)
		{
		}
	}
}
