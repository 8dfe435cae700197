/*
 * Defines an exception that carries one of two error types, for an invalid sheet name or an
 * invalid code name, both owned by FG.class; the constructor hands the chosen type to the
 * superclass.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.OC;

public class NameException extends OC
{
	//---Static fields---

	public static final CellException.EType eInvalidSheetName = new CellException.EType(FG.class, 1073741859);
	public static final CellException.EType eInvalidCodeName = new CellException.EType(FG.class, 1073741860);

	//---Constructors---

	public NameException(CellException.EType error)
	{
		super(error);
	}
}
