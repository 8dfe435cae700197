package com.mirafen.util;

/**
 * Base of the constants that are compared by identity, one instance a value.
 */
public abstract class TypeSafeEnum
{
    protected TypeSafeEnum()
    {
    }
}
