package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a selection or change is not permitted.
 */
public class PermissionException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public PermissionException()
    {
        this(eGeneric);
    }

    public PermissionException(EType type)
    {
        super(type);
    }
}
