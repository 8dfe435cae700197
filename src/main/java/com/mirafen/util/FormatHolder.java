package com.mirafen.util;

import com.mirafen.CellException;

/**
 * An exception identified by the error code of its type, under the name that pivot.PivotErrors
 * uses for CodedException.
 */
public class FormatHolder extends DecisionVetoException
{
    public FormatHolder()
    {
    }

    public FormatHolder(CellException.EType type)
    {
        super(type);
    }
}
