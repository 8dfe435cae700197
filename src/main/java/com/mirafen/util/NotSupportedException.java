package com.mirafen.util;

/**
 * Thrown by an operation that this kind of object does not support.
 */
public class NotSupportedException extends RuntimeException
{
    public NotSupportedException()
    {
        super();
    }

    public NotSupportedException(String message)
    {
        super(message);
    }
}
