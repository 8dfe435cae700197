package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a name is already in use.
 */
public class DuplicateNameException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eCalcName = new EType(DuplicateNameException.class, 1073742200);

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
        super(type, cause);
    }
}
