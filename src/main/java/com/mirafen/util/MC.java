package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown for an index or code outside the accepted range.
 */
public class MC extends InvalidIndexException
{
    public MC()
    {
        super();
    }

    public MC(CellException.EType type)
    {
        super(type);
    }
}
