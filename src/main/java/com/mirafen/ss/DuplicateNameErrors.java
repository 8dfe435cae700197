/*
 * Defines an exception type for duplicate names and three shared error kinds for sheet, code and
 * object names, each keyed by a number in UiResources, for passing to the constructor.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.TypedException;

public class DuplicateNameErrors extends TypedException
{
  public DuplicateNameErrors(CellException.EType type)
  {
    super(type);
  }
  
  public static final CellException.EType eDuplicateSheetName = new CellException.EType(UiResources.class, 1073741833, (short) 50);
  public static final CellException.EType eDuplicateCodeName = new CellException.EType(UiResources.class, 1073741834);
  public static final CellException.EType eDuplicateObjectName = new CellException.EType(UiResources.class, 1073741854);
}
