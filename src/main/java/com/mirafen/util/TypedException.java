package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Exception whose kind is given by its error type.
 */
public class TypedException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public TypedException()
    {
        this(eGeneric);
    }

    public TypedException(EType type)
    {
        super(type);
    }
}
