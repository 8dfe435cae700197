/*
 * Sheet-view undoable edit that, given hasBook, also holds the calc engine's undoable book edit,
 * and picks its copy type by whether usage changes.
 */
package com.mirafen.ss;

public class CalcUndoableEdit extends UndoableEdit
{
	// CONSTRUCTION.
	
	public CalcUndoableEdit(SSView view, String name, boolean hasBook)
	{
		super(view, name);
		
		if (hasBook)
			calc = book.getCalcEngine().getUndoableBookEdit(book);
	}
	
	// EXTENSION.
	
	@Override
	protected short getCopyType(boolean changesUsage)
	{
		return (changesUsage ? (short) 16387 : (short) -32765);
	}
}
