package com.mirafen.ss;

/**
 * An undoable edit on a sheet.
 */

public class UndoableSheetEdit extends UndoableEdit
{

	public UndoableSheetEdit(SSView sheetView, String name)
	{
		super(sheetView, name);
	}
	
	// EXTENSION.
	
	@Override
	protected short getCopyType(boolean changesUsage)
	{
		// Sheet-level copy types. CalcUndoableEdit returns a different pair for the same flag.
		return (changesUsage ? (short) 16386 : (short) -32766);
	}
	
}
