package com.mirafen.util;

/**
 * The LocaleObjectCache under the name that the UI resources use.
 */
public class LocaleCache extends LocaleObjectCache
{
    public LocaleCache(int capacity)
    {
        super(capacity);
    }
}
