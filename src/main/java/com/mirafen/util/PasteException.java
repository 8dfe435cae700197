package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a paste cannot be completed.
 */
public class PasteException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public PasteException()
    {
        this(eGeneric);
    }

    public PasteException(EType type)
    {
        super(type);
    }
}
