package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an object is not in a state that allows the operation.
 */
public class InvalidStateException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidStateException()
    {
        this(eGeneric);
    }

    public InvalidStateException(EType type)
    {
        super(type);
    }
}
