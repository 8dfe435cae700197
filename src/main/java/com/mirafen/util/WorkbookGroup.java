package com.mirafen.util;

import java.util.Locale;

/**
 * The cell group (locales, lock and locale objects shared by the books of a group) under the
 * name that the callers of this part use.
 */
public class WorkbookGroup extends CellGroup
{
    public WorkbookGroup()
    {
        super();
    }

    public WorkbookGroup(int uiLocale, int formatLocale)
    {
        super(uiLocale, formatLocale);
    }

    public WorkbookGroup(Locale uiLocale, Locale formatLocale)
    {
        super(uiLocale, formatLocale);
    }
}
