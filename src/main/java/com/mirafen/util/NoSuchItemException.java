package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an item is asked for by an index past the items there are.
 */
public class NoSuchItemException extends InvalidIndexException
{
    public NoSuchItemException()
    {
        super();
    }

    public NoSuchItemException(CellException.EType type)
    {
        super(type);
    }
}
