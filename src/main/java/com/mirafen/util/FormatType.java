package com.mirafen.util;

/**
 * The locale conventions that the value formats of a book are listed in, under the name that the
 * chart's getValueFormats takes them by.
 */
public class FormatType extends LocaleInfo
{
    public FormatType(int formatLocale, int uiLocale)
    {
        super(formatLocale, uiLocale);
    }
}
