package com.mirafen.util;

/**
 * Carries a checked exception out of a method that cannot declare it; the wrapped exception is
 * the cause.
 */
public class WrappedException extends RuntimeException
{
    public WrappedException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
