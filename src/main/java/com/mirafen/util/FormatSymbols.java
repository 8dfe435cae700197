package com.mirafen.util;

/**
 * The symbols of the number format language in one locale: the separator of format sections, the
 * name of the General format, and the decimal and thousands separators that format text is
 * written with.
 */
public class FormatSymbols {
    public final char m_ctSeparator;
    public final String m_stGeneral;
    public final char m_ctDecimal;
    public final char m_ctThousands;

    public FormatSymbols(char decimal, char thousands) {
        m_ctSeparator = ';';
        m_stGeneral = "General";
        m_ctDecimal = decimal;
        m_ctThousands = thousands;
    }

    /**
     * The symbols of loc; without a locale those of the group, else '.' and ','.
     */
    public static FormatSymbols getFormatSymbols(CellGroup group, LocaleInfo loc) {
        if (loc == null && group != null)
            loc = group.getBasicLocaleInfo();
        if (loc == null)
            return new FormatSymbols('.', ',');
        return new FormatSymbols(loc.m_ctDecimalSeparator.m_ch, loc.m_ctThousandsSeparator.m_ch);
    }
}
