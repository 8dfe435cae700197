package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a long operation is interrupted.
 */
public class InterruptException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InterruptException()
    {
        this(eGeneric);
    }

    public InterruptException(EType type)
    {
        super(type);
    }
}
