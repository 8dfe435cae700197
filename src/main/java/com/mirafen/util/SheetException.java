package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by sheet operations such as setting default sizes.
 */
public class SheetException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public SheetException()
    {
        this(eGeneric);
    }

    public SheetException(EType type)
    {
        super(type);
    }
}
