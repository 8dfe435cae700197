package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a change is not allowed.
 */
public class NotAllowedException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public NotAllowedException()
    {
        this(eGeneric);
    }

    public NotAllowedException(EType type)
    {
        super(type);
    }
}
