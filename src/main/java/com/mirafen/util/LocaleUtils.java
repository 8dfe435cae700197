package com.mirafen.util;

import java.util.Locale;

/**
 * Locale ids and the per-locale objects of a group. A locale id packs a two-letter language into
 * bits 0-9 and a two-letter country into bits 11-20, five bits a letter with 'a' as 1; 1415342 is
 * en-US. A variant, when there is one, stands above bit 20.
 */
public class LocaleUtils
{
    /** en-US, the locale whose UI texts are always there. */
    public static final int EN_US = 1415342;

    /** Makes the LocaleInfo of a format and a UI locale; set by setDefaultLocaleInfoFactory. */
    private static volatile java.util.function.BiFunction<Integer, Integer, LocaleInfo> localeInfoFactory;

    public static int makeLocaleID(String language, String country, short variant)
    {
        return pack(language) | pack(country) << 11 | variant << 21;
    }

    private static int pack(String two)
    {
        if (two == null || two.length() < 2)
            return 0;
        int a = Character.toLowerCase(two.charAt(0)) - 'a' + 1;
        int b = Character.toLowerCase(two.charAt(1)) - 'a' + 1;
        if (a < 1 || a > 26 || b < 1 || b > 26)
            return 0;
        return a << 5 | b;
    }

    private static String unpack(int bits)
    {
        int a = bits >> 5 & 31, b = bits & 31;
        if (a == 0 || b == 0)
            return "";
        return new String(new char[] { (char) ('a' + a - 1), (char) ('a' + b - 1) });
    }

    /**
     * The id of the JVM's default locale.
     */
    public static int getDefault()
    {
        Locale l = Locale.getDefault();
        int id = makeLocaleID(l.getLanguage(), l.getCountry(), (short) 0);
        return (id & 0x3ff) != 0 ? id : EN_US;
    }

    /**
     * The lower-case language of a locale id, "en" when it has none.
     */
    public static String getLanguage(int lcid)
    {
        String s = unpack(lcid & 0x3ff);
        return s.length() == 2 ? s : "en";
    }

    /**
     * The upper-case country of a locale id, or an empty string.
     */
    public static String getCountry(int lcid)
    {
        return unpack(lcid >> 11 & 0x3ff).toUpperCase(Locale.ROOT);
    }

    public static Locale toLocale(int lcid)
    {
        return new Locale(getLanguage(lcid), getCountry(lcid));
    }

    /**
     * Whether the id names a country, not a language alone.
     */
    public static boolean isKindOfRegionalLocale(int lcid)
    {
        return (lcid & 0x1ff800) != 0;
    }

    /**
     * Whether UI texts exist for the locale: only English ones ship with this build.
     */
    public static boolean isAvailableUILocale(int lcid)
    {
        return getLanguage(lcid).equals("en");
    }

    /**
     * The Windows code page of the locale's language.
     */
    public static short getCodePage(int lcid)
    {
        String lang = getLanguage(lcid);
        String country = getCountry(lcid);
        if (lang.equals("ja")) return 932;
        if (lang.equals("ko")) return 949;
        if (lang.equals("zh")) return (short) (country.equals("TW") || country.equals("HK") || country.equals("MO") ? 950 : 936);
        if (lang.equals("th")) return 874;
        if (lang.equals("ru") || lang.equals("uk") || lang.equals("be") || lang.equals("bg") || lang.equals("sr") || lang.equals("mk")) return 1251;
        if (lang.equals("pl") || lang.equals("cs") || lang.equals("sk") || lang.equals("hu") || lang.equals("sl") || lang.equals("hr") || lang.equals("ro")) return 1250;
        if (lang.equals("el")) return 1253;
        if (lang.equals("tr")) return 1254;
        if (lang.equals("he")) return 1255;
        if (lang.equals("ar") || lang.equals("fa") || lang.equals("ur")) return 1256;
        if (lang.equals("et") || lang.equals("lv") || lang.equals("lt")) return 1257;
        if (lang.equals("vi")) return 1258;
        return 1252;
    }

    /**
     * Makes the plain LocaleInfo the kind that getBasicLocaleInfo hands out, unless a factory is
     * set already.
     */
    public static void setDefaultLocaleInfoFactory()
    {
        if (localeInfoFactory == null)
            localeInfoFactory = LocaleInfo::new;
    }

    public static LocaleInfo getBasicLocaleInfo(CellGroup group)
    {
        return group != null ? group.getBasicLocaleInfo() : getDefaultBasicLocaleInfo();
    }

    public static LocaleInfo getBasicLocaleInfo(CellGroup group, int lcid)
    {
        return getBasicLocaleInfo(group, lcid, lcid);
    }

    /**
     * The LocaleInfo of these locales, kept among the group's locale objects.
     */
    public static LocaleInfo getBasicLocaleInfo(CellGroup group, int format, int ui)
    {
        LocaleObject obj = group != null ? group.getLocaleObj(LocaleInfo.getObjType(), format, ui) : null;
        if (obj instanceof LocaleInfo)
            return (LocaleInfo) obj;
        setDefaultLocaleInfoFactory();
        LocaleInfo info = localeInfoFactory.apply(format, ui);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    public static LocaleInfo getDefaultBasicLocaleInfo()
    {
        int lcid = getDefault();
        return getBasicLocaleInfo(null, lcid, lcid);
    }

    public static ExtendedLocaleInfo getExtendedLocaleInfo(CellGroup group, int format, int ui)
    {
        LocaleObject obj = group != null ? group.getLocaleObj(ExtendedLocaleInfo.getObjType(), format, ui) : null;
        if (obj instanceof ExtendedLocaleInfo)
            return (ExtendedLocaleInfo) obj;
        ExtendedLocaleInfo info = new ExtendedLocaleInfo(format, ui);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    public static StringComparator getStringComparator(CellGroup group)
    {
        return new StringComparator(CollationWeightTable.getWeightTable(group));
    }

    public static TextConverter getTextConverter(CellGroup group)
    {
        return new TextConverter(group != null ? group.getCodePage() : getCodePage(getDefault()));
    }

    /**
     * The font for the controls of the UI in this locale.
     */
    public static String getUIFont(int lcid)
    {
        String lang = getLanguage(lcid);
        if (lang.equals("ja")) return "MS UI Gothic";
        if (lang.equals("ko")) return "Gulim";
        if (lang.equals("zh")) return getCodePage(lcid) == 950 ? "PMingLiU" : "SimSun";
        return "Dialog";
    }

    /**
     * The sans-serif font of new documents in this locale.
     */
    public static String getDocFontSansSerif(int lcid)
    {
        String lang = getLanguage(lcid);
        if (lang.equals("ja")) return "MS PGothic";
        if (lang.equals("ko")) return "Gulim";
        if (lang.equals("zh")) return getCodePage(lcid) == 950 ? "PMingLiU" : "SimSun";
        return "Arial";
    }
}
