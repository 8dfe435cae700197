package com.mirafen.util;

/**
 * Thrown when a position is not valid, so that it can't be set.
 */
public class InvalidPositionException extends PositionException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = PositionException.eGeneric;

    public InvalidPositionException()
    {
        this(eGeneric);
    }

    public InvalidPositionException(EType type)
    {
        super(type);
    }
}
