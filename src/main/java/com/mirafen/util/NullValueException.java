package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a required value is missing.
 */
public class NullValueException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public NullValueException()
    {
        this(eGeneric);
    }

    public NullValueException(EType type)
    {
        super(type);
    }
}
