package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an argument is outside its allowed values.
 */
public class InvalidArgumentException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidArgumentException()
    {
        this(eGeneric);
    }

    public InvalidArgumentException(EType type)
    {
        super(type);
    }
}
