package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Exception whose kind is given by its error type.
 */
public class TypedCellException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public TypedCellException()
    {
        this(eGeneric);
    }

    public TypedCellException(EType type)
    {
        super(type);
    }
}
