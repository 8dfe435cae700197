package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown for an index or code outside the accepted range.
 */
public class OutOfRangeException extends InvalidIndexException
{
    public OutOfRangeException()
    {
        super();
    }

    public OutOfRangeException(CellException.EType type)
    {
        super(type);
    }
}
