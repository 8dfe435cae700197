package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an index is outside the valid range.
 */
public class BadIndexException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public BadIndexException()
    {
        this(eGeneric);
    }

    public BadIndexException(EType type)
    {
        super(type);
    }

    public BadIndexException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
