package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by a listener to veto the change it is told of (the pivot cache manager's decision
 * listeners throw PivotErrors, one of these).
 */
public class AF extends CodedException
{
    public AF()
    {
        super();
    }

    public AF(CellException.EType type)
    {
        super(type);
    }

    public AF(CellException.EType type, Throwable cause)
    {
        super(type, cause);
    }
}
