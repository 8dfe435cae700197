package com.mirafen.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The number conventions of a format locale: the formula separators of FormulaSeparators (the decimal
 * separator among them), the thousands separator, the separator of auto-fill lists, and whether
 * the locale measures in metric units.
 */
public class LocaleInfo extends FormulaSeparators
{
    private static final int classGroupId = nextClassGroupId();

    public final CharacterInfo m_ctThousandsSeparator;
    /** Separates the items of a list, such as the auto-fill lists: ';' where ',' is the decimal separator. */
    public final CharacterInfo m_ctAutoFillSeparator;
    public final boolean m_bMetric;

    public LocaleInfo(int formatLocale, int uiLocale)
    {
        this(classGroupId, formatLocale, uiLocale);
    }

    protected LocaleInfo(int classGroupId, int formatLocale, int uiLocale)
    {
        super(classGroupId, formatLocale, uiLocale);
        Locale locale = LocaleUtils.toLocale(formatLocale);
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        char decimal = symbols.getDecimalSeparator();
        m_ctThousandsSeparator = new CharacterInfo(symbols.getGroupingSeparator());
        m_ctAutoFillSeparator = new CharacterInfo(decimal == ',' ? ';' : ',');
        String country = locale.getCountry();
        m_bMetric = !(country.equals("US") || country.equals("LR") || country.equals("MM"));
    }

    public static int getObjType()
    {
        return classGroupId;
    }
}
