package com.mirafen.util;

import java.util.Locale;

/**
 * The cell group (locales, lock and locale objects shared by the books of a group) under the
 * name that the callers of this part use.
 */
public class ReaderGroup extends CellGroup
{
    public ReaderGroup()
    {
        super();
    }

    public ReaderGroup(int uiLocale, int formatLocale)
    {
        super(uiLocale, formatLocale);
    }

    public ReaderGroup(Locale uiLocale, Locale formatLocale)
    {
        super(uiLocale, formatLocale);
    }
}
