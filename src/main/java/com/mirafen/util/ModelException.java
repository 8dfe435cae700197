package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when the model refuses an operation.
 */
public class ModelException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public ModelException()
    {
        this(eGeneric);
    }

    public ModelException(EType type)
    {
        super(type);
    }
}
