package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by workbook operations.
 */
public class SpreadsheetException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType ePartialArrayFormula = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741839);

    public SpreadsheetException()
    {
        this(eGeneric);
    }

    public SpreadsheetException(EType type)
    {
        super(type);
    }
}
