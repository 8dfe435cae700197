package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a range does not fit the sheet.
 */
public class SheetRangeException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public SheetRangeException()
    {
        this(eGeneric);
    }

    public SheetRangeException(EType type)
    {
        super(type);
    }
}
