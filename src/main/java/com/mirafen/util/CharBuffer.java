package com.mirafen.util;

/**
 * A mutable run of characters: the first m_nLength chars of m_chars are the text and the rest is
 * spare capacity. It is appended to, inserted into and cut like a StringBuilder, and its array
 * and length are read directly by the drawing and comparison code.
 */
public class CharBuffer extends ArrayUtil implements CopyableNode, CharSequence, Comparable<CharBuffer> {
    private static final char[] NO_CHARS = new char[0];
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public char[] m_chars = NO_CHARS;
    public int m_nLength;

    public CharBuffer() {
    }

    public CharBuffer(int capacity) {
        m_chars = new char[capacity];
    }

    public CharBuffer(CharSequence text) {
        init(text);
    }

    /**
     * A text of the one char c.
     */
    public CharBuffer(char c) {
        append(c);
    }

    public CharBuffer(char[] chars, int start, int count) {
        init(chars, start, count);
    }

    protected CharBuffer(CharBuffer src, ComputeContext context) {
        super(src, context);
    }

    public Copyable newInstance(ComputeContext context) {
        return new CharBuffer();
    }

    public void copy(CopySource src, ComputeContext context) {
        copy((CharBuffer) src);
    }

    public void copy(CharBuffer src) {
        if (src == null)
            clear();
        else
            init(src.m_chars, 0, src.m_nLength);
    }

    // ---- size ----

    public int length() {
        return m_nLength;
    }

    public int getLength() {
        return m_nLength;
    }

    public boolean isEmpty() {
        return m_nLength == 0;
    }

    public char[] getChars() {
        return m_chars;
    }

    public void clear() {
        m_nLength = 0;
    }

    /**
     * Drops the spare capacity.
     */
    public void shrink() {
        if (m_chars.length > m_nLength) {
            char[] chars = new char[m_nLength];
            System.arraycopy(m_chars, 0, chars, 0, m_nLength);
            m_chars = chars;
        }
    }

    /**
     * Makes room for at least capacity chars, keeping the text.
     */
    public void ensureCapacity(int capacity) {
        if (capacity > m_chars.length) {
            char[] chars = new char[Math.max(capacity, m_chars.length * 2 + 16)];
            System.arraycopy(m_chars, 0, chars, 0, m_nLength);
            m_chars = chars;
        }
    }

    /**
     * Makes room for count more chars.
     */
    public void fastGrowSize(int count) {
        ensureCapacity(m_nLength + count);
    }

    /**
     * Sets the length to size, growing the array when needed; new chars are left as they are in
     * the array, for the caller to fill.
     */
    public void makeSize(int size) {
        ensureCapacity(size);
        m_nLength = size;
    }

    /**
     * Cuts the text to length chars; a longer length leaves it as it is.
     */
    public void truncate(int length) {
        if (length < m_nLength)
            m_nLength = Math.max(length, 0);
    }

    /**
     * Removes the last char, if any.
     */
    public void deleteLastChar() {
        truncate(m_nLength - 1);
    }

    // ---- setting ----

    public CharBuffer init(CharSequence text) {
        m_nLength = 0;
        return append(text);
    }

    public CharBuffer init(char c) {
        m_nLength = 0;
        return append(c);
    }

    public CharBuffer init(char[] chars, int start, int count) {
        m_nLength = 0;
        return append(chars, start, count);
    }

    // ---- reading ----

    public char charAt(int index) {
        if (index < 0 || index >= m_nLength)
            throw new StringIndexOutOfBoundsException(index);
        return m_chars[index];
    }

    public char getChar(int index) {
        return charAt(index);
    }

    public void setChar(int index, char c) {
        if (index < 0 || index >= m_nLength)
            throw new StringIndexOutOfBoundsException(index);
        m_chars[index] = c;
    }

    public CharSequence subSequence(int start, int end) {
        return substring(start, end);
    }

    /**
     * A new buffer holding the chars from start on.
     */
    public CharBuffer substring(int start) {
        return substring(start, m_nLength);
    }

    /**
     * A new buffer holding the chars from start up to end.
     */
    public CharBuffer substring(int start, int end) {
        if (start < 0 || end > m_nLength || start > end)
            throw new StringIndexOutOfBoundsException("begin " + start + ", end " + end + ", length " + m_nLength);
        return new CharBuffer(m_chars, start, end - start);
    }

    public String toString() {
        return new String(m_chars, 0, m_nLength);
    }

    /**
     * Index of the first c at or after start, or -1.
     */
    public int findChar(int start, char c) {
        for (int i = Math.max(start, 0); i < m_nLength; i++)
            if (m_chars[i] == c)
                return i;
        return -1;
    }

    /**
     * Index of the first carriage return or line feed at or after start, or -1.
     */
    public int findCRLF(int start) {
        for (int i = Math.max(start, 0); i < m_nLength; i++)
            if (m_chars[i] == '\r' || m_chars[i] == '\n')
                return i;
        return -1;
    }

    /**
     * Bit i of the chars read as a bit set, 16 bits a char from the low bit up.
     */
    public boolean getBit(int i) {
        return ((m_chars[i / 16] >> (i % 16)) & 1) != 0;
    }

    /**
     * True when a char needs more than one byte, i.e. lies above 0xFF.
     */
    public boolean usesHiByte() {
        for (int i = 0; i < m_nLength; i++)
            if (m_chars[i] > 0xFF)
                return true;
        return false;
    }

    // ---- appending ----

    public CharBuffer append(char c) {
        ensureCapacity(m_nLength + 1);
        m_chars[m_nLength++] = c;
        return this;
    }

    public CharBuffer append(CharSequence text) {
        if (text == null)
            return append("null");
        if (text instanceof CharBuffer) {
            CharBuffer cb = (CharBuffer) text;
            return append(cb.m_chars, 0, cb.m_nLength);
        }
        int n = text.length();
        ensureCapacity(m_nLength + n);
        for (int i = 0; i < n; i++)
            m_chars[m_nLength++] = text.charAt(i);
        return this;
    }

    public CharBuffer append(String text) {
        if (text == null)
            text = "null";
        int n = text.length();
        ensureCapacity(m_nLength + n);
        text.getChars(0, n, m_chars, m_nLength);
        m_nLength += n;
        return this;
    }

    public CharBuffer append(char[] chars) {
        return append(chars, 0, chars.length);
    }

    public CharBuffer append(char[] chars, int start, int count) {
        ensureCapacity(m_nLength + count);
        System.arraycopy(chars, start, m_chars, m_nLength, count);
        m_nLength += count;
        return this;
    }

    public CharBuffer append(CharSequence text, int start, int end) {
        for (int i = start; i < end; i++)
            append(text.charAt(i));
        return this;
    }

    public CharBuffer append(int value) {
        return append(Integer.toString(value));
    }

    public CharBuffer append(long value) {
        return append(Long.toString(value));
    }

    public CharBuffer append(double value) {
        return append(Double.toString(value));
    }

    public CharBuffer append(boolean value) {
        return append(value ? "TRUE" : "FALSE");
    }

    /**
     * Appends a logical as the group shows it: TRUE or FALSE.
     */
    public CharBuffer append(boolean value, Object group) {
        return append(value);
    }

    public CharBuffer append(Object value) {
        return append(String.valueOf(value));
    }

    /**
     * Appends value in decimal, padded with zeros on the left to width digits.
     */
    public CharBuffer appendZeroFill(int value, int width) {
        String digits = Integer.toString(Math.abs(value));
        if (value < 0)
            append('-');
        repeatChar('0', width - digits.length());
        return append(digits);
    }

    /**
     * Appends value as digits upper-case hex digits, zero-padded on the left; higher digits are
     * dropped.
     */
    public CharBuffer appendHex(int value, int digits) {
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4)
            append(HEX[(value >>> shift) & 0xF]);
        return this;
    }

    /**
     * Appends count copies of c.
     */
    public CharBuffer repeatChar(char c, int count) {
        return repeatChar(c, m_nLength, count);
    }

    /**
     * Inserts count copies of c at pos.
     */
    public CharBuffer repeatChar(char c, int pos, int count) {
        if (count <= 0)
            return this;
        openGap(pos, count);
        java.util.Arrays.fill(m_chars, pos, pos + count, c);
        return this;
    }

    /**
     * Appends a sheet, book or field name of a 3-D reference; inside quotes each single quote is
     * doubled.
     */
    public CharBuffer concat3dPart(CollationBase table, CharSequence name, boolean quoted) {
        for (int i = 0, n = name.length(); i < n; i++) {
            char c = name.charAt(i);
            append(c);
            if (quoted && c == '\'')
                append(c);
        }
        return this;
    }

    // ---- inserting and removing ----

    private void openGap(int pos, int count) {
        if (pos < 0 || pos > m_nLength)
            throw new StringIndexOutOfBoundsException(pos);
        ensureCapacity(m_nLength + count);
        System.arraycopy(m_chars, pos, m_chars, pos + count, m_nLength - pos);
        m_nLength += count;
    }

    public CharBuffer insert(char c, int pos) {
        openGap(pos, 1);
        m_chars[pos] = c;
        return this;
    }

    public CharBuffer insert(CharSequence text, int pos) {
        int n = text.length();
        if (text == this)
            text = toString();
        openGap(pos, n);
        for (int i = 0; i < n; i++)
            m_chars[pos + i] = text.charAt(i);
        return this;
    }

    /**
     * Inserts count copies of c at pos.
     */
    public CharBuffer insert(char c, int pos, int count) {
        return repeatChar(c, pos, count);
    }

    /**
     * Replaces the count chars at pos by len chars of chars from start.
     */
    public CharBuffer replace(char[] chars, int start, int len, int pos, int count) {
        delete(pos, count);
        openGap(pos, len);
        System.arraycopy(chars, start, m_chars, pos, len);
        return this;
    }

    /**
     * Replaces the chars from start up to end by text.
     */
    public CharBuffer replace(int start, int end, CharSequence text) {
        String t = text.toString();
        delete(start, end - start);
        return insert(t, start);
    }

    /**
     * Removes count chars from pos.
     */
    public CharBuffer delete(int pos, int count) {
        count = Math.min(count, m_nLength - pos);
        if (count > 0) {
            System.arraycopy(m_chars, pos + count, m_chars, pos, m_nLength - pos - count);
            m_nLength -= count;
        }
        return this;
    }

    /**
     * Moves count chars of src from srcPos into this buffer at pos; they leave src.
     */
    public CharBuffer cut(CharBuffer src, int srcPos, int pos, int count) {
        openGap(pos, count);
        System.arraycopy(src.m_chars, srcPos, m_chars, pos, count);
        src.delete(srcPos, count);
        return this;
    }

    /**
     * Removes trailing white space.
     */
    public CharBuffer trimRight() {
        while (m_nLength > 0 && Character.isWhitespace(m_chars[m_nLength - 1]))
            m_nLength--;
        return this;
    }

    public CharBuffer trimLeft() {
        int i = 0;
        while (i < m_nLength && Character.isWhitespace(m_chars[i]))
            i++;
        return delete(0, i);
    }

    // ---- comparing ----

    /**
     * Compares the text with other, char by char, optionally ignoring case; the shorter text
     * comes first when one is the start of the other. The group is the cell group whose
     * collation the comparison runs under; case folding is the same in every group.
     */
    public int compare(Object group, CharSequence other, boolean ignoreCase) {
        return compareText(this, other, ignoreCase);
    }

    public int compare(CharSequence other) {
        return compareText(this, other, false);
    }

    public int compare(CharBuffer other) {
        return compareText(this, other, false);
    }

    public int compareTo(CharBuffer other) {
        return compareText(this, other, false);
    }

    public static int compareText(CharSequence a, CharSequence b, boolean ignoreCase) {
        if (b == null)
            return 1;
        int n1 = a.length(), n2 = b.length();
        for (int i = 0, n = Math.min(n1, n2); i < n; i++) {
            char c1 = a.charAt(i), c2 = b.charAt(i);
            if (c1 != c2 && ignoreCase) {
                c1 = Character.toUpperCase(c1);
                c2 = Character.toUpperCase(c2);
                if (c1 != c2) {
                    c1 = Character.toLowerCase(c1);
                    c2 = Character.toLowerCase(c2);
                }
            }
            if (c1 != c2)
                return c1 - c2;
        }
        return n1 - n2;
    }

    /**
     * The first match, from start on, of the wildcard pattern (from patternStart): '*' stands for
     * any run of chars, the longest that lets the rest match; '?' for any one char; '~' takes the
     * next char literally. The match's end goes to matchEnd[0]; -1 when there is none. The table
     * is the collation of the group; chars are folded by case and full width as asked.
     */
    public int findWildcard(WeightTableBase table, int start, CharBuffer pattern, int patternStart,
            boolean ignoreCase, boolean ignoreWidth, int[] matchEnd) {
        for (int pos = Math.max(start, 0); pos <= m_nLength; pos++) {
            int end = matchWildcard(pos, pattern, patternStart, ignoreCase, ignoreWidth);
            if (end >= 0) {
                if (matchEnd != null)
                    matchEnd[0] = end;
                return pos;
            }
        }
        return -1;
    }

    /** The end of the longest match of the pattern's rest at pos, or -1. */
    private int matchWildcard(int pos, CharBuffer pattern, int p, boolean ignoreCase, boolean ignoreWidth) {
        int n = pattern.length();
        while (p < n) {
            char pc = pattern.charAt(p);
            if (pc == '*') {
                for (int k = m_nLength; k >= pos; k--) {
                    int end = matchWildcard(k, pattern, p + 1, ignoreCase, ignoreWidth);
                    if (end >= 0)
                        return end;
                }
                return -1;
            }
            if (pos >= m_nLength)
                return -1;
            if (pc == '~' && p + 1 < n) {
                pc = pattern.charAt(++p);
            } else if (pc == '?') {
                pos++;
                p++;
                continue;
            }
            if (foldChar(m_chars[pos], ignoreCase, ignoreWidth) != foldChar(pc, ignoreCase, ignoreWidth))
                return -1;
            pos++;
            p++;
        }
        return pos;
    }

    private static char foldChar(char c, boolean ignoreCase, boolean ignoreWidth) {
        if (ignoreWidth) {
            if (c >= '\uFF01' && c <= '\uFF5E')
                c = (char) (c - 0xFEE0);
            else if (c == '\u3000')
                c = ' ';
        }
        return ignoreCase ? Character.toLowerCase(Character.toUpperCase(c)) : c;
    }

    public boolean equalsIgnoreCase(CharSequence other) {
        return other != null && compareText(this, other, true) == 0;
    }

    /**
     * Equal to another CharBuffer or a String that holds the same text.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CharBuffer) && !(o instanceof String))
            return false;
        CharSequence other = (CharSequence) o;
        return other.length() == m_nLength && compareText(this, other, false) == 0;
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < m_nLength; i++)
            h = 31 * h + m_chars[i];
        return h;
    }
}
