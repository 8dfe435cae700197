package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when the user cancels an operation, such as printing.
 */
public class CancelException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public CancelException()
    {
        this(eGeneric);
    }

    public CancelException(EType type)
    {
        super(type);
    }

    public CancelException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
