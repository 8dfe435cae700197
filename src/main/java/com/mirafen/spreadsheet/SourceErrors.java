package com.mirafen.spreadsheet;

import com.mirafen.ss.UiResources;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * The CellException error types associated with source tables.
 */
public class SourceErrors extends TypedCellException
{
  /** A row field name must be supplied for source tables that are in outline form. */
  public final static CellException.EType eMissingRowFieldName = new CellException.EType(UiResources.class, 1073741862);

  /** A column field name must be supplied for source tables that are in outline form. */
  public final static CellException.EType eMissingColumnFieldName = new CellException.EType(UiResources.class, 1073741863);

  /** It is necessary to provide a single row-column source when creating a source table. */
  public final static CellException.EType eNoSingleRowColumnSource = new CellException.EType(UiResources.class, 1073741861);

  /** The source reference is not valid for source tables. */
  public final static CellException.EType eInvalidSourceReference = new CellException.EType(UiResources.class, 1073741864);

  /**
   * Build with one of the EType constants above; the type alone identifies which source-table
   * error this is.
   */
  public SourceErrors(CellException.EType eType)
  {
    super(eType);
  }
}
