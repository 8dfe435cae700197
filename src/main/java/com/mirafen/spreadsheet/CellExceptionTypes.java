package com.mirafen.spreadsheet;

import com.mirafen.ss.UiResources;

import com.mirafen.CellException;
import com.mirafen.util.TypedException;

/**
 * <code>CellExceptionTypes</code> holds the error types for duplicate
 * sheet, code and object names.
 */
public class CellExceptionTypes extends TypedException
{
  /**
   * Each constant below is one duplicate-name error type.
   */
  public CellExceptionTypes( CellException.EType type )
  {
    super( type );
  }

  /**
   * A sheet with the same name already exists in the workbook.
   */
  public static final CellException.EType eDuplicateSheetName  = new CellException.EType( UiResources.class, 1073741833, (short) 50);
  
  /**
   * The code name is already in use.
   */
  public static final CellException.EType eDuplicateCodeName  = new CellException.EType( UiResources.class, 1073741834 );

  /**
   * A drawing object with the same name already exists.
   */
  public static final CellException.EType eDuplicateObjectName  = new CellException.EType( UiResources.class, 1073741854 );

}
