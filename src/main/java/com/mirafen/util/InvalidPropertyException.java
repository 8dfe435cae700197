package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a property does not belong to the object.
 */
public class InvalidPropertyException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidPropertyException()
    {
        this(eGeneric);
    }

    public InvalidPropertyException(EType type)
    {
        super(type);
    }
}
