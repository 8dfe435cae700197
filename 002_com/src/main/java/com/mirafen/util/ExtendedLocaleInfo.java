package com.mirafen.util;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The formatting conventions of a locale beyond its separators: the built-in value formats, in
 * the order of the book's value format list (general, eight number, four currency, two percent,
 * scientific, two fraction, four date, four time and one date-time format), and whether times
 * show in 24-hour form.
 */
public class ExtendedLocaleInfo extends LocaleInfo
{
    private static final int classGroupId = nextClassGroupId();

    /** The position of the first time format in m_valueFormats: h:mm AM/PM. */
    private static final int FIRST_TIME_FORMAT = 22;

    public final String[] m_valueFormats;
    public final boolean[] m_valueFormatHidden;
    public final boolean m_b24Hour;

    public ExtendedLocaleInfo(int formatLocale, int uiLocale)
    {
        super(classGroupId, formatLocale, uiLocale);
        Locale locale = LocaleUtils.toLocale(formatLocale);
        String currency = DecimalFormatSymbols.getInstance(locale).getCurrencySymbol();
        String c = currency.length() == 1 ? currency : "\"" + currency + "\"";
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        m_b24Hour = !(time instanceof SimpleDateFormat) || ((SimpleDateFormat) time).toPattern().indexOf('a') < 0;
        m_valueFormats = new String[] {
            "General",
            "0", "0.00", "#,##0", "#,##0.00",
            "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
            c + "#,##0_);(" + c + "#,##0)", c + "#,##0_);[Red](" + c + "#,##0)",
            c + "#,##0.00_);(" + c + "#,##0.00)", c + "#,##0.00_);[Red](" + c + "#,##0.00)",
            "0%", "0.00%",
            "0.00E+00",
            "# ?/?", "# ??/??",
            "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy",
            "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss",
            "m/d/yy h:mm",
        };
        m_valueFormatHidden = new boolean[m_valueFormats.length];
    }

    public static int getObjType()
    {
        return classGroupId;
    }

    /**
     * The position in m_valueFormats of the locale's time format, with or without seconds.
     */
    public int getPreferredTimeFormatIndex(boolean withSeconds)
    {
        return FIRST_TIME_FORMAT + (m_b24Hour ? 2 : 0) + (withSeconds ? 1 : 0);
    }
}
