/*
 * Carries the reason a drawing operation failed as one of its EType constants; the no-argument
 * constructor falls back to eGeneric, the same constant object as CellException.eGeneric.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a drawing operation cannot be carried out.
 */
public class DrawingException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eRegroupUnavailable = new EType(Resources.class, 1073742200);
    public final static EType eNotSupportedByObject = new EType(Resources.class, 1073742201);

    public DrawingException()
    {
        this(eGeneric);
    }

    public DrawingException(EType type)
    {
        super(type);
    }

    public DrawingException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
