package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a chart model cannot carry out a change to its data.
 */
public class PC extends ModelException
{
    public PC()
    {
        super();
    }

    public PC(CellException.EType type)
    {
        super(type);
    }
}
