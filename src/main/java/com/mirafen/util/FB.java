package com.mirafen.util;

/**
 * The cache of locale objects under the name that the UI resources of this part use.
 */
public class FB extends LocaleCache
{
    public FB(int size)
    {
        super(size);
    }
}
