package com.mirafen.util;

/**
 * Thrown by a feature method that this kind of object does not support.
 */
public class HF extends NotSupportedException
{
    public HF()
    {
        super();
    }

    public HF(String message)
    {
        super(message);
    }
}
