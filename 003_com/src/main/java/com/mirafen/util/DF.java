package com.mirafen.util;

/**
 * A constant of an enumeration, under the name that the callers of this part derive their
 * enumerations from: an EnumValue, told apart by reference or by its value.
 */
public class DF extends EnumValue
{
    protected DF()
    {
    }

    protected DF(short value)
    {
        super(value);
    }
}
