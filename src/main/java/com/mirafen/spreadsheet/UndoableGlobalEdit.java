/*
 * Book-wide undoable edit. After the superclass constructor runs, it sets calc to the calc
 * engine's undoable book edit for the same book.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.SSView;
import com.mirafen.ss.UndoableEdit;

public class UndoableGlobalEdit extends UndoableEdit
{

	public UndoableGlobalEdit(SSView view2, String cleanupAfterSwapError)
	{
		super(view2, cleanupAfterSwapError);
		calc = book.getCalcEngine().getUndoableBookEdit(book);
	}

	public UndoableGlobalEdit(Book book)
	{
		super(book);
		calc = this.book.getCalcEngine().getUndoableBookEdit(this.book);
	}
	
  protected short getCopyType(boolean undo) {
    return undo ? (short) 16385 : (short) -32767;
  }

}
