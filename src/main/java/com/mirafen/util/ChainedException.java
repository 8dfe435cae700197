package com.mirafen.util;

/**
 * Carries another exception as its cause; the reader unwraps chains of these to reach the first
 * cause.
 */
public class ChainedException extends Exception
{
    public ChainedException(Throwable cause)
    {
        super(cause);
    }

    public ChainedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
