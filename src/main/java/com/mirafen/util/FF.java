package com.mirafen.util;

/**
 * A constant of an enumeration, under the name that the callers of this part derive their
 * enumerations from: an EnumValue, told apart by reference or by its value.
 */
public class FF extends EnumValue
{
    protected FF()
    {
    }

    protected FF(short value)
    {
        super(value);
    }
}
