package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when read content is not valid.
 */
public class InvalidContentException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public InvalidContentException()
    {
        this(eGeneric);
    }

    public InvalidContentException(EType type)
    {
        super(type);
    }
}
