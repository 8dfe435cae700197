package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when there is nothing to paste.
 */
public class NothingToPasteException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public NothingToPasteException()
    {
        this(eGeneric);
    }

    public NothingToPasteException(EType type)
    {
        super(type);
    }
}
