package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an operation fails.
 */
public class OperationException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public OperationException()
    {
        this(eGeneric);
    }

    public OperationException(EType type)
    {
        super(type);
    }
}
