/*
 * Signals that a name is already taken, typed by its EType constants; the two-argument constructor
 * passes only the type upward and attaches the cause afterwards through initCause.
 */
package com.mirafen.util;

/**
 * Thrown when a name is already in use.
 */
public class DuplicateNameException extends InvalidNameException
{
    public final static EType eGeneric = InvalidNameException.eGeneric;
    public final static EType eCalcName = new EType(Resources.class, 1073742200);

    public DuplicateNameException()
    {
        this(eGeneric);
    }

    public DuplicateNameException(EType type)
    {
        super(type);
    }

    public DuplicateNameException(EType type, Throwable cause)
    {
        super(type);
        initCause(cause);
    }
}
