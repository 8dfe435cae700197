package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an object is in a state that the operation does not expect.
 */
public class UnexpectedStateException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public UnexpectedStateException()
    {
        this(eGeneric);
    }

    public UnexpectedStateException(EType type)
    {
        super(type);
    }
}
