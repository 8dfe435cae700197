package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.LC;

/**
 * Error codes here and in NameException are consecutive values, 1073741859 through 1073741864, all
 * owned by UiResources.class.
 */
public class ReferenceException extends LC
{
	//---Static fields---

	public static final CellException.EType eMissingRowFieldName = new CellException.EType(UiResources.class, 1073741862);
	public static final CellException.EType eMissingColumnFieldName = new CellException.EType(UiResources.class, 1073741863);
	public static final CellException.EType eNoSingleRowColumnSource = new CellException.EType(UiResources.class, 1073741861);
	public static final CellException.EType eInvalidSourceReference = new CellException.EType(UiResources.class, 1073741864);

	//---Constructors---

	public ReferenceException(CellException.EType error)
	{
		super(error);
	}
}
