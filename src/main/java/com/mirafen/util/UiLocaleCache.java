package com.mirafen.util;

/**
 * The cache of locale objects under the name that the UI resources of this part use.
 */
public class UiLocaleCache extends LocaleCache
{
    public UiLocaleCache(int size)
    {
        super(size);
    }
}
