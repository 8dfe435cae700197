package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a position cannot be set.
 */
public class PositionException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public PositionException()
    {
        this(eGeneric);
    }

    public PositionException(EType type)
    {
        super(type);
    }
}
