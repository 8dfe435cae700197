package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by a listener to veto the change it is told of (the pivot cache manager's decision
 * listeners throw PivotErrors, one of these): VetoException under the name that
 * pivot.PivotCacheManager gives it.
 */
public class DecisionVetoException extends VetoException
{
    public DecisionVetoException()
    {
        super();
    }

    public DecisionVetoException(CellException.EType type)
    {
        super(type);
    }

    public DecisionVetoException(CellException.EType type, Throwable cause)
    {
        super(type, cause);
    }
}
