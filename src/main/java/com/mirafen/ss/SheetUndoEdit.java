package com.mirafen.ss;

/**
 * The calc engine supplies the sheet-level edit after the base constructor sets book and sheet.
 */
public class SheetUndoEdit extends UndoableEdit
{
	public SheetUndoEdit(SSView view, String name)
	{
		super(view, name);
		// obtain the calc engine's undoable edit for the sheet.
		calc = book.getCalcEngine().getUndoableSheetEdit(
				book, sheet);
	}

	@Override
	protected short getCopyType(boolean brief)
	{
		return brief
				?	(short) 16388
						: (short) -32764;
	}
}
