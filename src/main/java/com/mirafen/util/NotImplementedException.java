package com.mirafen.util;

/**
 * Thrown by an operation that this kind of object does not carry out.
 */
public class NotImplementedException extends RuntimeException
{
    public NotImplementedException()
    {
        super();
    }

    public NotImplementedException(String message)
    {
        super(message);
    }
}
