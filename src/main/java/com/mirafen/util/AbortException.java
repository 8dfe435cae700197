package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown to end an operation that the user or a check refused.
 */
public class AbortException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public AbortException()
    {
        this(eGeneric);
    }

    public AbortException(EType type)
    {
        super(type);
    }

    public AbortException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
