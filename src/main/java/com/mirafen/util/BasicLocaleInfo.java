package com.mirafen.util;

/**
 * The number conventions of a format locale (separators, metric units) under the name that
 * LockableGroup and LocaleUtil use for LocaleInfo.
 */
public class BasicLocaleInfo extends FormulaOptions
{
    public BasicLocaleInfo(int formatLocale, int uiLocale)
    {
        super(formatLocale, uiLocale);
    }
}
