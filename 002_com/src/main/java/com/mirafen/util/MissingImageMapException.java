package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when the image map of a drawing is missing.
 */
public class MissingImageMapException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public MissingImageMapException()
    {
        this(eGeneric);
    }

    public MissingImageMapException(EType type)
    {
        super(type);
    }
}
