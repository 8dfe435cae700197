package com.mirafen.util;

/**
 * One cell value: empty, a number, text, a logical or an error. m_eType tells which; a number, a
 * logical (0 or 1) and an error code (1 #NULL! to 7 #N/A) live in m_nNumber, text in m_text.
 */
public class CellValue extends ArrayUtil implements CopyableNode, CellContent {
    public static final byte eEmpty = 0;
    public static final byte eNumber = 1;
    public static final byte eText = 2;
    public static final byte eLogical = 3;
    public static final byte eError = 4;

    /** The error tokens by error code; code 0 is no error. */
    private static final String[] ERROR_TOKENS = {"", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
    /** The codes that xls records store for the errors, by error code. */
    private static final byte[] EXCEL_ERRORS = {0, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    public byte m_eType;
    public double m_nNumber;
    public CharBuffer m_text;
    /** Set on a cell whose type marker the painter leaves out when type markers are shown. */
    public boolean noTypeMarker;

    public CellValue() {
    }

    protected CellValue(CellValue src, ComputeContext context) {
        super(src, context);
    }

    public Copyable newInstance(ComputeContext context) {
        return new CellValue();
    }

    public void copy(CopySource src, ComputeContext context) {
        copy((CellValue) src);
    }

    /**
     * A copy of this value for an undo; the base keeps the value itself.
     */
    protected CopySource createCopy(ComputeContext context) {
        CellValue copy = (CellValue) newInstance(context);
        copy.copy(this, context);
        return copy;
    }

    public void copy(CellValue src) {
        if (src == null) {
            clear();
            return;
        }
        setValueDirect(src.m_eType, src.m_text, src.m_nNumber);
    }

    /**
     * Sets type, text and number as given; text is copied into this value's own buffer.
     */
    protected void setValueDirect(int type, CharBuffer text, double number) {
        m_eType = (byte) type;
        m_nNumber = number;
        if (type == eText) {
            if (m_text == null)
                m_text = new CharBuffer();
            m_text.copy(text);
        }
    }

    // ---- type ----

    public byte getType() {
        return m_eType;
    }

    public boolean isEmpty() {
        return m_eType == eEmpty;
    }

    /**
     * Equal when the type and the value are the same: the number, logical or error code, or the text.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CellValue))
            return false;
        CellValue other = (CellValue) o;
        if (m_eType != other.m_eType)
            return false;
        if (m_eType == eText)
            return String.valueOf(m_text).equals(String.valueOf(other.m_text));
        return m_eType == eEmpty || Double.compare(m_nNumber, other.m_nNumber) == 0;
    }

    @Override
    public int hashCode() {
        if (m_eType == eText)
            return 31 * eText + String.valueOf(m_text).hashCode();
        if (m_eType == eEmpty)
            return eEmpty;
        return 31 * m_eType + Double.hashCode(m_nNumber);
    }

    public boolean isNumber() {
        return m_eType == eNumber;
    }

    public boolean isText() {
        return m_eType == eText;
    }

    public boolean isLogical() {
        return m_eType == eLogical;
    }

    public boolean isError() {
        return m_eType == eError;
    }

    /**
     * Whether a value is held at all (number, text, logical or error), as the sheet's copy, fill
     * and overflow scans ask it of cells.
     */
    public boolean isValue() {
        return m_eType != eEmpty;
    }

    /**
     * The format of the value; null means the General format.
     */
    public ValueFormat getValueFormat() {
        return null;
    }

    /**
     * Whether logicals show as 1 and 0 rather than TRUE and FALSE.
     */
    public boolean isLogicalShownAsNumeric() {
        return false;
    }

    // ---- setting ----

    public void clear() {
        m_eType = eEmpty;
        m_nNumber = 0;
        if (m_text != null)
            m_text.clear();
    }

    /**
     * Drops the spare room of the text buffer.
     */
    public void shrink() {
        if (m_text != null)
            m_text.shrink();
    }

    public void setEmpty() {
        clear();
    }

    public void setValue(double number) {
        m_eType = eNumber;
        m_nNumber = number;
    }

    public void setZero() {
        setValue(0.0);
    }

    public boolean isZero() {
        return m_eType == eNumber && m_nNumber == 0;
    }

    public void setValue(boolean logical) {
        m_eType = eLogical;
        m_nNumber = logical ? 1 : 0;
    }

    public void setValue(CharSequence text) {
        if (text == null) {
            clear();
            return;
        }
        m_eType = eText;
        m_nNumber = 0;
        if (m_text == null)
            m_text = new CharBuffer();
        m_text.init(text);
    }

    public void setValue(CellValue value) {
        copy(value);
    }

    public void setText(CharSequence text) {
        setValue(text);
    }

    /**
     * Takes buffer itself as the text of the value.
     */
    public void setCharBuffer(CharBuffer buffer) {
        m_eType = eText;
        m_nNumber = 0;
        m_text = buffer;
    }

    /**
     * Makes the value an empty text and returns its buffer, of at least capacity chars.
     */
    public CharBuffer makeEmptyText(int capacity) {
        setCharBuffer(new CharBuffer(capacity));
        return m_text;
    }

    public void setError(short code) {
        m_eType = eError;
        m_nNumber = code;
    }

    public void setError(int code) {
        setError((short) code);
    }

    /**
     * Sets the error from its xls record code; an unknown code gives #VALUE!.
     */
    public void setExcelError(byte excelCode) {
        for (short code = 1; code < EXCEL_ERRORS.length; code++) {
            if (EXCEL_ERRORS[code] == excelCode) {
                setError(code);
                return;
            }
        }
        setError((short) 3);
    }

    // ---- reading ----

    public double getNumber() {
        return m_nNumber;
    }

    public boolean getLogical() {
        return m_nNumber != 0;
    }

    /**
     * The value as a logical: text TRUE and FALSE in any case count too.
     */
    public boolean getLogical(Object group) {
        if (m_eType == eText && m_text != null)
            return m_text.equalsIgnoreCase("TRUE");
        return getLogical();
    }

    public short getError() {
        return m_eType == eError ? (short) m_nNumber : 0;
    }

    public byte getExcelError() {
        short code = getError();
        return code > 0 && code < EXCEL_ERRORS.length ? EXCEL_ERRORS[code] : 0;
    }

    /**
     * The token of an error code: #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM! or #N/A.
     */
    public static String getValueErrorToken(short code, Object group, int localeId) {
        return code > 0 && code < ERROR_TOKENS.length ? ERROR_TOKENS[code] : ERROR_TOKENS[3];
    }

    public static String getValueErrorToken(short code, Object group) {
        return getValueErrorToken(code, group, 0);
    }

    /**
     * Writes the value as plain text: a number in General format, TRUE or FALSE, the error
     * token or the text itself; empty writes nothing.
     */
    public void getText(CharBuffer out, Object group) {
        out.clear();
        switch (m_eType) {
            case eNumber:
                new DoubleTextFormatter().appendDoubleToBuf(m_nNumber, out, '.');
                break;
            case eText:
                if (m_text != null)
                    out.append(m_text);
                break;
            case eLogical:
                if (isLogicalShownAsNumeric())
                    out.append(getLogical() ? '1' : '0');
                else
                    out.append(getLogical() ? "TRUE" : "FALSE");
                break;
            case eError:
                out.append(getValueErrorToken(getError(), group, 0));
                break;
            default:
                break;
        }
    }

    /**
     * Appends the value's plain text to out, keeping what out holds.
     */
    public void appendValue(CharBuffer out, Object group, LocaleInfo localeInfo) {
        CharBuffer text = new CharBuffer();
        getText(text, group);
        out.append(text);
    }

    public void getText(CharBuffer out) {
        getText(out, null);
    }

    /**
     * Writes the value as its format shows it; without a format, as plain text.
     */
    public void getFormattedText(CharBuffer out, Object group) {
        ValueFormat format = getValueFormat();
        if (format != null && out instanceof FormatOutput && group instanceof CellGroup)
            format.format((CellGroup) group, this, (FormatOutput) out);
        else
            getText(out, group);
    }

    /** A number as typed: sign, currency sign, digits with or without thousands commas, decimals, exponent, percent. */
    private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile(
            "([+-])?\\s*([$\u00a4])?\\s*([+-])?(\\d{1,3}(?:,\\d{3})+|\\d*)(\\.\\d*)?([eE][+-]?\\d+)?\\s*(%)?");

    /**
     * Reads text as a number: digits with an optional sign, decimal point, exponent, thousands
     * commas, a leading currency sign or a trailing percent sign, white space around it allowed;
     * else as a date, a time or both (DateTimeParts.stringToDateTime). With an entry's format
     * index (a short[1]) as format, TRUE and FALSE read as logicals too, and the index receives the
     * built-in value format the text was written in, or -1 for a plain number. On success the
     * value becomes that number; otherwise it is left as it was and false is returned.
     */
    public boolean stringToNumber(Object group, CharSequence text, Object format) {
        if (text == null)
            return false;
        short[] index = format instanceof short[] ? (short[]) format : null;
        String s = text.toString().trim();
        if (index != null && (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE"))) {
            setValue(s.equalsIgnoreCase("TRUE"));
            return true;
        }
        java.util.regex.Matcher m = NUMBER.matcher(s);
        if (m.matches() && (m.group(1) == null || m.group(3) == null) && (m.group(2) == null || m.group(7) == null)
                && (m.group(4) + (m.group(5) != null ? m.group(5) : "")).matches(".*\\d.*")) {
            double number = Double.parseDouble((m.group(4).isEmpty() ? "0" : m.group(4).replace(",", ""))
                    + (m.group(5) != null && m.group(5).length() > 1 ? m.group(5) : "") + (m.group(6) != null ? m.group(6) : ""));
            if (Double.isInfinite(number))
                return false;
            if ("-".equals(m.group(1)) || "-".equals(m.group(3)))
                number = -number;
            boolean decimals = m.group(5) != null && m.group(5).length() > 1;
            setValue(m.group(7) != null ? number / 100 : number);
            if (index != null)
                index[0] = (short) (m.group(7) != null ? (decimals ? 10 : 9) : m.group(2) != null ? (decimals ? 7 : 5)
                        : m.group(4).indexOf(',') >= 0 ? (decimals ? 4 : 3) : m.group(6) != null ? 11 : -1);
            return true;
        }
        StringParser parser = new StringParser((CellGroup) null);
        parser.init(s);
        DateTimeParts date = new DateTimeParts();
        if (s.isEmpty() || !date.stringToDateTime(group, parser, null))
            return false;
        setValue(date.m_nNumber);
        if (index != null) {
            boolean time = date.m_nHour != 0 || date.m_nMinute != 0 || date.m_nSecond != 0;
            boolean halfDay = s.toUpperCase().endsWith("M");
            index[0] = (short) (date.m_nNumber >= 1 ? (time ? 22 : 14)
                    : halfDay ? (date.m_nSecond != 0 ? 19 : 18) : (date.m_nSecond != 0 ? 21 : 20));
        }
        return true;
    }

    /**
     * Orders values as a sort does: numbers, then text, logicals and errors, with empty values
     * last; text compares without regard to case.
     */
    public int compare(CellValue other, Object collation) {
        int rank = sortRank(), otherRank = other == null ? sortRank(eEmpty) : other.sortRank();
        if (rank != otherRank)
            return rank < otherRank ? -1 : 1;
        switch (m_eType) {
            case eText:
                return CharBuffer.compareText(m_text != null ? m_text : "", other.m_text != null ? other.m_text : "", true);
            case eEmpty:
                return 0;
            default:
                return Double.compare(m_nNumber, other.m_nNumber);
        }
    }

    /**
     * The sort order of a sort: numbers, text, logicals, errors, then empty values, each kind in
     * its own order. With numericTextAsNumber, text that reads as a number sorts as that number;
     * text compares without regard to case, and with caseSensitive texts equal but for case then
     * order by their chars.
     */
    public int compare(Object group, CellValue other, boolean numericTextAsNumber, boolean caseSensitive) {
        int result = 0;
        for (int pass = 0; pass < 3 && result == 0; pass++)
            result = multiPassCompare(pass, group, other, numericTextAsNumber, caseSensitive);
        return result;
    }

    /**
     * One pass of a sort over several keys, so that each pass runs over all keys before the next
     * one: passes 0 and 1 order by kind of value, then by value regardless of case (so a later
     * key's kind never goes before an earlier key's value), pass 2 by the case of equal texts
     * (only with caseSensitive).
     */
    public int multiPassCompare(int pass, Object group, CellValue other, boolean numericTextAsNumber, boolean caseSensitive) {
        CellValue a = numericTextAsNumber ? asNumber(this, group) : this;
        CellValue b = numericTextAsNumber ? asNumber(other, group) : other;
        switch (pass) {
            case 0:
            case 1:
                return a.sortRank() != b.sortRank() ? Integer.compare(a.sortRank(), b.sortRank()) : a.compare(b, group);
            default:
                if (!caseSensitive || a.m_eType != eText || b.m_eType != eText)
                    return 0;
                return Integer.signum(CharBuffer.compareText(a.m_text, b.m_text, false));
        }
    }

    /**
     * v itself, or for text that reads as a number a value holding that number.
     */
    private static CellValue asNumber(CellValue v, Object group) {
        if (v == null || v.m_eType != eText || v.m_text == null)
            return v;
        CellValue number = new CellValue();
        return number.stringToNumber(group, v.m_text, null) ? number : v;
    }

    /**
     * The value as a number: numbers and logicals as they are, text that reads as a number as
     * that number, anything else 0.
     */
    public double getNumber(Object group) {
        if (m_eType == eNumber || m_eType == eLogical)
            return m_nNumber;
        CellValue number = asNumber(this, group);
        return number != this ? number.m_nNumber : 0;
    }

    public int compare(CellValue other) {
        return compare(other, null);
    }

    private int sortRank() {
        return sortRank(m_eType);
    }

    private static int sortRank(byte type) {
        return type == eEmpty ? 9 : type;
    }

    public String toString() {
        CharBuffer out = new CharBuffer();
        getText(out, null);
        return out.toString();
    }
}
