package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an operation is refused, for example by protection.
 */
public class OperationDeniedException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public OperationDeniedException()
    {
        this(eGeneric);
    }

    public OperationDeniedException(EType type)
    {
        super(type);
    }
}
