package com.mirafen.util;

import java.text.DecimalFormatSymbols;

/**
 * The separators of formula text in a format locale, under the name that the formula parsers and
 * the pivot code use: the decimal separator, the list (argument) separator and the column and row
 * separators of array constants, each with its parse weight. Where ',' is the decimal
 * separator, lists are separated by ';' and array columns by '.'; array rows are separated by ';'
 * in every locale.
 */
public class FormulaSeparators extends LocaleObject
{
    public final CharToken m_ctDecimalSeparator;
    public final CharToken m_ctListSeparator;
    public final CharToken m_ctArrayColSeparator;
    public final CharToken m_ctArrayRowSeparator;
    /** The list separator as the characters that the parsers match. */
    public final char[] m_listSepAsArray;

    protected FormulaSeparators(int classGroupId, int formatLocale, int uiLocale)
    {
        super(classGroupId);
        m_lcidFormat = formatLocale;
        m_lcidUI = uiLocale;
        char decimal = DecimalFormatSymbols.getInstance(LocaleUtils.toLocale(formatLocale)).getDecimalSeparator();
        char list = decimal == ',' ? ';' : ',';
        CollationBase wt = CollationWeightTable.getWeightTable((CellGroup) null, uiLocale);
        m_ctDecimalSeparator = new CharToken(wt, decimal);
        m_ctListSeparator = new CharToken(wt, list);
        m_ctArrayColSeparator = new CharToken(wt, decimal == ',' ? '.' : ',');
        m_ctArrayRowSeparator = new CharToken(wt, ';');
        m_listSepAsArray = new char[] {list};
    }
}
