package com.mirafen.util;

/**
 * Carries a checked exception out of a method that cannot declare it; the wrapped exception is
 * the cause.
 */
public class WrappedRuntimeException extends RuntimeException
{
    public WrappedRuntimeException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
