package com.mirafen.util;

/**
 * The locale conventions that a formula is read and written under, as the sheet's formula
 * methods take them; the group's BasicLocaleInfo is one.
 */
public class FormulaOptions extends LocaleInfo implements ParseCallback
{
    public FormulaOptions(int formatLocale, int uiLocale)
    {
        super(formatLocale, uiLocale);
    }
}
