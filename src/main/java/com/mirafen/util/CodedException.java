package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Exception identified by the error code of its type.
 */
public class CodedException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public CodedException()
    {
        this(eGeneric);
    }

    public CodedException(EType type)
    {
        super(type);
    }

    public CodedException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
