package com.mirafen.util;

/**
 * A constant of an enumeration, under the name that the callers of this part derive their
 * enumerations from: an EnumValue, told apart by reference or by its value.
 */
public class FilterEnumValue extends EnumValue
{
    protected FilterEnumValue()
    {
    }

    protected FilterEnumValue(short value)
    {
        super(value);
    }
}
