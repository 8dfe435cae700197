package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an index is out of range.
 */
public class IndexException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public IndexException()
    {
        this(eGeneric);
    }

    public IndexException(EType type)
    {
        super(type);
    }
}
