package com.mirafen.util;

/**
 * The LocaleInfo under the name that the sheet's entry parser takes.
 */
public class LocaleContext extends LocaleInfo
{
    public LocaleContext(int formatLocale, int uiLocale)
    {
        super(formatLocale, uiLocale);
    }
}
