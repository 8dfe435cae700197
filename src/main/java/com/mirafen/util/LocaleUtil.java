/*
 * Hands most locale helpers straight on to LocaleUtils, and for a LockableGroup looks up and
 * builds the locale infos itself. A lookup asks the group for an object of the wanted kind made
 * for the format and UI locales. When none comes back, a new object is made and added to the
 * group, so later calls with the same locales find it. Without a group, each call makes a fresh
 * object that is kept nowhere.
 */
package com.mirafen.util;

/**
 * The locale helpers of LocaleUtils under the name that this part calls, for LockableGroup and
 * for CellGroup, the one group class that the callers hold.
 */
public class LocaleUtil
{
    public static int getDefault()
    {
        return LocaleUtils.getDefault();
    }

    public static String getLanguage(int lcid)
    {
        return LocaleUtils.getLanguage(lcid);
    }

    public static String getCountry(int lcid)
    {
        return LocaleUtils.getCountry(lcid);
    }

    public static boolean isKindOfRegionalLocale(int lcid)
    {
        return LocaleUtils.isKindOfRegionalLocale(lcid);
    }

    public static boolean isAvailableUILocale(int lcid)
    {
        return LocaleUtils.isAvailableUILocale(lcid);
    }

    public static short getCodePage(int lcid)
    {
        return LocaleUtils.getCodePage(lcid);
    }

    public static String getUIFont(int lcid)
    {
        return LocaleUtils.getUIFont(lcid);
    }

    public static void setDefaultLocaleInfoFactory()
    {
        LocaleUtils.setDefaultLocaleInfoFactory();
    }

    public static BasicLocaleInfo getBasicLocaleInfo(LockableGroup group)
    {
        // With no group, the default locale serves as both format and UI locale.
        return group != null ? group.getBasicLocaleInfo() : getBasicLocaleInfo(null, getDefault());
    }

    public static BasicLocaleInfo getBasicLocaleInfo(LockableGroup group, int lcid)
    {
        return getBasicLocaleInfo(group, lcid, lcid);
    }

    /**
     * The BasicLocaleInfo of these locales, kept among the group's locale objects.
     */
    public static BasicLocaleInfo getBasicLocaleInfo(LockableGroup group, int format, int ui)
    {
        LocaleObject obj = group != null ? group.getLocaleObj(LocaleInfo.getObjType(), format, ui) : null;
        // An object that is found but is not a BasicLocaleInfo is passed over, and a new one is
        // made and added in its place.
        if (obj instanceof BasicLocaleInfo)
            return (BasicLocaleInfo) obj;
        BasicLocaleInfo info = new BasicLocaleInfo(format, ui);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    public static ExtendedLocaleInfo getExtendedLocaleInfo(LockableGroup group, int format, int ui)
    {
        LocaleObject obj = group != null ? group.getLocaleObj(ExtendedLocaleInfo.getObjType(), format, ui) : null;
        if (obj instanceof ExtendedLocaleInfo)
            return (ExtendedLocaleInfo) obj;
        ExtendedLocaleInfo info = new ExtendedLocaleInfo(format, ui);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    public static StringComparator getStringComparator(LockableGroup group)
    {
        return new StringComparator(WeightTableBase.getWeightTable(group));
    }

    /**
     * The CellGroup overloads go to LocaleUtils, which does its own lookups in the group.
     */
    public static LocaleInfo getBasicLocaleInfo(CellGroup group)
    {
        return LocaleUtils.getBasicLocaleInfo(group);
    }

    public static StringComparator getStringComparator(CellGroup group)
    {
        return LocaleUtils.getStringComparator(group);
    }

    public static TextConverter getTextConverter(CellGroup group)
    {
        return LocaleUtils.getTextConverter(group);
    }

    public static TextConverter getTextConverter(LockableGroup group)
    {
        // Without a group, the default locale's code page is used: 1252 for en-US, since English
        // falls through every language test in getCodePage.
        return new TextConverter(group != null ? group.getCodePage() : getCodePage(getDefault()));
    }

    /**
     * A converter to the given code page.
     */
    public static TextConverter getTextConverter(int codePage)
    {
        return new TextConverter(codePage);
    }
}
