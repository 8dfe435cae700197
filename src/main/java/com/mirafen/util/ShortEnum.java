package com.mirafen.util;

/**
 * Base of the type-safe constants that stand for a short code; getValue gives the code.
 */
public class ShortEnum
{
    private final short value;

    protected ShortEnum(short value)
    {
        this.value = value;
    }

    public short getValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && ((ShortEnum) o).value == value;
    }

    public int hashCode()
    {
        return value;
    }
}
