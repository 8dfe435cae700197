package com.mirafen.util;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The formatting conventions of a locale beyond its separators: the built-in value formats by
 * their ids 0 to 49 (ids 23 to 36 are reserved and hidden), which are also their positions in a
 * book's value format list, and whether times show in 24-hour form.
 */
public class ExtendedLocaleInfo extends LocaleInfo
{
    private static final int classGroupId = nextClassGroupId();

    /** The id of the first time format: h:mm AM/PM. */
    private static final int FIRST_TIME_FORMAT = 18;
    /** The id of the first format after the reserved ones: #,##0_);(#,##0). */
    private static final int FIRST_TAIL_FORMAT = 37;

    public final String[] m_valueFormats;
    public final boolean[] m_valueFormatHidden;
    /** Which of m_valueFormats show a currency. */
    public final boolean[] m_valueFormatIsCurrency;
    public final boolean m_b24Hour;
    public final CharacterInfo m_ctTimeSeparator;
    private final String[] shortMonths;

    public ExtendedLocaleInfo(int formatLocale, int uiLocale)
    {
        super(classGroupId, formatLocale, uiLocale);
        Locale locale = LocaleUtils.toLocale(formatLocale);
        String currency = DecimalFormatSymbols.getInstance(locale).getCurrencySymbol();
        String c = currency.length() == 1 ? currency : "\"" + currency + "\"";
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        m_b24Hour = !(time instanceof SimpleDateFormat) || ((SimpleDateFormat) time).toPattern().indexOf('a') < 0;
        String[] formats = new String[50];
        String[] known = {
            "General", "0", "0.00", "#,##0", "#,##0.00",
            c + "#,##0_);(" + c + "#,##0)", c + "#,##0_);[Red](" + c + "#,##0)",
            c + "#,##0.00_);(" + c + "#,##0.00)", c + "#,##0.00_);[Red](" + c + "#,##0.00)",
            "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??",
            "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy",
            "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yy h:mm",
        };
        System.arraycopy(known, 0, formats, 0, known.length);
        String[] tail = {
            "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
            "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)",
            "_(" + c + "* #,##0_);_(" + c + "* (#,##0);_(" + c + "* \"-\"_);_(@_)",
            "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)",
            "_(" + c + "* #,##0.00_);_(" + c + "* (#,##0.00);_(" + c + "* \"-\"??_);_(@_)",
            "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@",
        };
        System.arraycopy(tail, 0, formats, FIRST_TAIL_FORMAT, tail.length);
        m_valueFormats = formats;
        m_valueFormatHidden = new boolean[formats.length];
        m_valueFormatIsCurrency = new boolean[formats.length];
        for (int i = 0; i < formats.length; i++)
            m_valueFormatIsCurrency[i] = formats[i] != null && formats[i].contains(c);
        String pattern = time instanceof SimpleDateFormat ? ((SimpleDateFormat) time).toPattern() : "h:mm";
        int hour = Math.max(pattern.lastIndexOf('h'), pattern.lastIndexOf('H'));
        m_ctTimeSeparator = new CharacterInfo(hour >= 0 && hour + 1 < pattern.length() && pattern.charAt(hour + 1) != 'h'
                && pattern.charAt(hour + 1) != 'H' ? pattern.charAt(hour + 1) : ':');
        shortMonths = java.text.DateFormatSymbols.getInstance(locale).getShortMonths();
        // the reserved ids between the date-time format and the tail show as General, hidden
        for (int i = known.length; i < FIRST_TAIL_FORMAT; i++) {
            formats[i] = "General";
            m_valueFormatHidden[i] = true;
        }
    }

    /**
     * The short name of month 1 to 12.
     */
    public String getShortMonthName(int month)
    {
        return shortMonths[month - 1];
    }

    /**
     * The format that automatic formatting gives a kind of value: 12 an hour, 13 a day of a
     * month, 14 a month, 15 a year, 16 and 17 a whole date; any other kind the short date.
     */
    public String getAutomaticFormat(short kind)
    {
        switch (kind)
        {
            case 12: return m_b24Hour ? "h" : "h AM/PM";
            case 13: return "d-mmm";
            case 14: return "mmm";
            case 15: return "yyyy";
            default: return m_valueFormats[14];
        }
    }

    public static int getObjType()
    {
        return classGroupId;
    }

    /**
     * The id of the locale's time format, with or without seconds: h:mm or h:mm:ss where times
     * show in 24-hour form, else the AM/PM forms.
     */
    public short getPreferredTimeFormatIndex(boolean withSeconds)
    {
        return (short) (FIRST_TIME_FORMAT + (m_b24Hour ? 2 : 0) + (withSeconds ? 1 : 0));
    }
}
