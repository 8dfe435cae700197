package com.mirafen.util;

/**
 * Thrown when an object is used after it was deleted; the name under which O.DF reports it.
 */
public class ZZ extends ObjectDeletedException
{
    public ZZ()
    {
        super();
    }

    public ZZ(String message)
    {
        super(message);
    }
}
