package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by a listener that vetoes a change.
 */
public class VetoException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public VetoException()
    {
        this(eGeneric);
    }

    public VetoException(EType type)
    {
        super(type);
    }

    public VetoException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
