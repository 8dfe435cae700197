package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a request does not apply to the current selection.
 */
public class InvalidRequestException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidRequestException()
    {
        this(eGeneric);
    }

    public InvalidRequestException(EType type)
    {
        super(type);
    }
}
