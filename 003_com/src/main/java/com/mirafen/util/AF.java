package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by a listener to veto the change it is told of.
 */
public class AF extends VetoException
{
    public AF()
    {
        super();
    }

    public AF(CellException.EType type)
    {
        super(type);
    }
}
