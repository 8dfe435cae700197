package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an object type is not supported.
 */
public class UnsupportedTypeException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public UnsupportedTypeException()
    {
        this(eGeneric);
    }

    public UnsupportedTypeException(EType type)
    {
        super(type);
    }
}
