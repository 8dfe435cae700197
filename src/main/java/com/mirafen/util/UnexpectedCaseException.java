package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a value falls outside the cases handled.
 */
public class UnexpectedCaseException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public UnexpectedCaseException()
    {
        this(eGeneric);
    }

    public UnexpectedCaseException(EType type)
    {
        super(type);
    }
}
