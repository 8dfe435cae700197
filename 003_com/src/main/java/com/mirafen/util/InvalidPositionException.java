package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a position is not valid.
 */
public class InvalidPositionException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidPositionException()
    {
        this(eGeneric);
    }

    public InvalidPositionException(EType type)
    {
        super(type);
    }
}
