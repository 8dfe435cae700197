package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when printing fails.
 */
public class PrintFailedException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public PrintFailedException()
    {
        this(eGeneric);
    }

    public PrintFailedException(EType type)
    {
        super(type);
    }
}
