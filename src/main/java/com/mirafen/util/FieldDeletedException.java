package com.mirafen.util;

/**
 * Thrown when an object is used after it was deleted; the name under which O.DF reports it.
 */
public class FieldDeletedException extends ObjectDeletedException
{
    public FieldDeletedException()
    {
        super();
    }

    public FieldDeletedException(String message)
    {
        super(message);
    }
}
