package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Generic failure.
 */
public class GeneralException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public GeneralException()
    {
        this(eGeneric);
    }

    public GeneralException(EType type)
    {
        super(type);
    }
}
