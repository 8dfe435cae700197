package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an index is outside its range.
 */
public class IndexOutOfRangeException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public IndexOutOfRangeException()
    {
        this(eGeneric);
    }

    public IndexOutOfRangeException(EType type)
    {
        super(type);
    }
}
