package com.mirafen.util;

import java.util.Locale;

/**
 * The cell group (locales, lock and locale objects shared by the books of a group) under the
 * name that the callers of this part use.
 */
public class IC extends CellGroup
{
    public IC()
    {
        super();
    }

    public IC(int uiLocale, int formatLocale)
    {
        super(uiLocale, formatLocale);
    }

    public IC(Locale uiLocale, Locale formatLocale)
    {
        super(uiLocale, formatLocale);
    }
}
