package com.mirafen.util;

import com.mirafen.CellException;

/**
 * A CellException whose message comes from its error type.
 */
public class LC extends TypedCellException
{
    public LC()
    {
        super();
    }

    public LC(CellException.EType type)
    {
        super(type);
    }
}
