package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a range operation cannot be carried out.
 */
public class UtilException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public UtilException()
    {
        this(eGeneric);
    }

    public UtilException(EType type)
    {
        super(type);
    }
}
