package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an operation does not apply in the current state.
 */
public class InvalidOperationException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidOperationException()
    {
        this(eGeneric);
    }

    public InvalidOperationException(EType type)
    {
        super(type);
    }
}
