package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a value is not acceptable.
 */
public class InvalidValueException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidValueException()
    {
        this(eGeneric);
    }

    public InvalidValueException(EType type)
    {
        super(type);
    }
}
