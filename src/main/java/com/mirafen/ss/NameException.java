package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.CodedException;

public class NameException
	extends CodedException
{
	/**
	 * Both error types are reported under UiResources and differ only in their code.
	 */
	public static final CellException.EType eInvalidSheetName =	new CellException.EType(
		UiResources.class,
		1073741859);

	public static final CellException.EType eInvalidCodeName =	new CellException.EType(
		UiResources.class,
		1073741860);
		
  public NameException(CellException.EType eType)
  {
  	super(eType);
  }
}
