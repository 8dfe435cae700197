package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a property is not known or not valid.
 */
public class PropertyException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public PropertyException()
    {
        this(eGeneric);
    }

    public PropertyException(EType type)
    {
        super(type);
    }
}
