package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an item is asked for by an index past the items there are.
 */
public class NC extends InvalidIndexException
{
    public NC()
    {
        super();
    }

    public NC(CellException.EType type)
    {
        super(type);
    }
}
