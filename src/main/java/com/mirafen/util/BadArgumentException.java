/*
 * Each exception carries a CellException.EType naming its failure; the no-argument constructor
 * uses eGeneric, and the third constructor also keeps the cause.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an argument is not valid.
 */
public class BadArgumentException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public BadArgumentException()
    {
        this(eGeneric);
    }

    public BadArgumentException(EType type)
    {
        super(type);
    }

    public BadArgumentException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
