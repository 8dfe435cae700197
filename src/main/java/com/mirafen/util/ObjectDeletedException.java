package com.mirafen.util;

/**
 * Thrown when an object is used after it has been deleted.
 */
public class ObjectDeletedException extends RuntimeException
{
    public ObjectDeletedException()
    {
        super();
    }

    public ObjectDeletedException(String message)
    {
        super(message);
    }
}
