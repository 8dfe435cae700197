/*
 * Defines sheet-level error kinds as static CellException.EType constants, and an exception type
 * that passes one of them on to CellStateException. Each constant pairs a resource class, loaded
 * by name once and cached in resourcesClass, with a numeric code, and three of them also pass a
 * short value.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.CellStateException;

public class SheetErrorTypes extends CellStateException
{
	public static final CellException.EType eNoSingleRowColumnSource;
	public static final CellException.EType eNoMultipleSheets;
	public static final CellException.EType eOnlyOneArea;
	public static final CellException.EType eOnlyOneCell;
	public static final CellException.EType eLastSheet;
	public static final CellException.EType eCopyPasteOverlap;
	public static final CellException.EType eSheetsMustBeAdjacent;
	public static final CellException.EType eCannotDeleteLastSheet;

	public SheetErrorTypes()
	{
	}

	public SheetErrorTypes(CellException.EType eType)
	{
		super(eType);
	}

	/**
	 * Loads a class by name for the static initializer and turns a checked ClassNotFoundException
	 * into an unchecked NoClassDefFoundError with the original as its cause, so a missing class
	 * makes initialization of this class fail.
	 */
	static Class class$(String string)
	{
	try {
	return Class.forName(string);
	}
	catch (ClassNotFoundException classNotFoundException)
	{
	   throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classNotFoundException);
	}
	}

	static
	{
	// The first constant finds resourcesClass null, loads the class and caches it; each later
	// constant reuses the cached Class, so the lookup runs at most once.
	eNoSingleRowColumnSource = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741861);
	eNoMultipleSheets = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741840, (short)35);
	eOnlyOneArea = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741843, (short)14);
	eOnlyOneCell = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741850, (short)14);
	eLastSheet = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741851);
	eCopyPasteOverlap = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741852);
	eSheetsMustBeAdjacent = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741868);
	eCannotDeleteLastSheet = new CellException.EType((SheetErrorTypes.resourcesClass == null
		? (SheetErrorTypes.resourcesClass =
	class$("com.mirafen.ss.OE"))
		: SheetErrorTypes.resourcesClass), 1073741869);
	}

	/**
	 * Declared after the static block but with no initializer, so the Class cached by the static
	 * block is not reset to null when static initialization proceeds in textual order.
	 */
	static Class resourcesClass;
}
