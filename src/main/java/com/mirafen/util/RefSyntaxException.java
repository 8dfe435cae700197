package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a reference has invalid syntax.
 */
public class RefSyntaxException extends OutOfRangeException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public RefSyntaxException()
    {
        this(eGeneric);
    }

    public RefSyntaxException(EType type)
    {
        super(type);
    }
}
