package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a shape or pivot object cannot do what is asked of it.
 */
public class ShapeOperationException extends ShapeException
{
    public ShapeOperationException()
    {
        super();
    }

    public ShapeOperationException(CellException.EType type)
    {
        super(type);
    }
}
