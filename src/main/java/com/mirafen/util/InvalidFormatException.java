package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a format is not valid.
 */
public class InvalidFormatException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidFormatException()
    {
        this(eGeneric);
    }

    public InvalidFormatException(EType type)
    {
        super(type);
    }
}
