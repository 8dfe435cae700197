package com.mirafen.util;

/**
 * Thrown by a call that this object does not support.
 */
public class UnsupportedCallException extends RuntimeException
{
    public UnsupportedCallException()
    {
        super();
    }

    public UnsupportedCallException(String message)
    {
        super(message);
    }
}
