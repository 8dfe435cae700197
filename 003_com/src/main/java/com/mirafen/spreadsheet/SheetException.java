package com.mirafen.spreadsheet;

import com.mirafen.CellException;

/**
 * Thrown when a sheet can't carry out an operation.
 */
public class SheetException extends CellException
{
    public static final CellException.EType eGeneric = CellException.eGeneric;

    public SheetException()
    {
        this(eGeneric);
    }

    public SheetException(CellException.EType type)
    {
        super(type);
    }
}
