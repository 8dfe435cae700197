package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an index is out of range.
 */
public class InvalidIndexException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidIndexException()
    {
        this(eGeneric);
    }

    public InvalidIndexException(EType type)
    {
        super(type);
    }
}
