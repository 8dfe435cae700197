package com.mirafen.util;

/**
 * The locale helpers under the name that the formula parser, the criteria, the pivot cache and
 * the drawing context use, with the lookups that they add: string comparators for a pair of
 * locales, the internal locale test and the document font lists.
 */
public class LocaleLookup extends LocaleUtils
{
    /** The flag of the internal locale, in which formulas and formats are written language-free. */
    public static final int INTERNAL_LOCALE = 536870912;

    /**
     * Whether lcid is the internal locale or a variant of it.
     */
    public static boolean isAnyInternalLocale(int lcid)
    {
        return (lcid & INTERNAL_LOCALE) != 0;
    }

    /**
     * The comparator of the collation of uiLocale; the group keeps the weight table when given.
     */
    public static StringComparator getStringComparator(CellGroup group, int formatLocale, int uiLocale)
    {
        return new StringComparator(CollationWeightTable.getWeightTable(group, uiLocale));
    }

    /**
     * The serif fonts for documents in this locale, the preferred first; the last one is always
     * there.
     */
    public static String[] getDocFontListSerif(int lcid)
    {
        String lang = getLanguage(lcid);
        String font;
        if (lang.equals("ja")) font = "MS PMincho";
        else if (lang.equals("ko")) font = "Batang";
        else if (lang.equals("zh")) font = getCodePage(lcid) == 950 ? "PMingLiU" : "SimSun";
        else font = "Times New Roman";
        return new String[] {font, "Serif"};
    }

    /**
     * The sans-serif fonts for documents in this locale, the preferred first; the last one is
     * always there.
     */
    public static String[] getDocFontListSansSerif(int lcid)
    {
        return new String[] {getDocFontSansSerif(lcid), "SansSerif"};
    }
}
