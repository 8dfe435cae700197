package com.mirafen.util;

/**
 * Thrown by a feature method that this kind of object does not support.
 */
public class FeatureNotSupportedException extends NotSupportedException
{
    public FeatureNotSupportedException()
    {
        super();
    }

    public FeatureNotSupportedException(String message)
    {
        super(message);
    }
}
