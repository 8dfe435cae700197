/*
 * Types each exception by an EType; without one it falls back to eGeneric, the same object
 * CellException holds.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Base of the exceptions typed by CellException.EType.
 */
public class BaseException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;
    /**
     * Also reachable from subclasses such as Axis.
     */
    public final static EType eInvalidPassword = new EType(Resources.class, 1073742200);

    public BaseException()
    {
        this(eGeneric);
    }

    public BaseException(EType type)
    {
        super(type);
    }

    public BaseException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
