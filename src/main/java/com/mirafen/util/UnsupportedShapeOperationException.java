package com.mirafen.util;

/**
 * Thrown by a shape operation that this shape does not support.
 */
public class UnsupportedShapeOperationException extends RuntimeException
{
    public UnsupportedShapeOperationException()
    {
        super();
    }

    public UnsupportedShapeOperationException(String message)
    {
        super(message);
    }
}
