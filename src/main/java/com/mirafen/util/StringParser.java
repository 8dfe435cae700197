package com.mirafen.util;

/**
 * A cursor over a run of characters for the reference, formula and format parsers. The text is
 * m_chars from the start position up to m_nLength (an index into m_chars, not a count); m_nNext is
 * the index of the next character. m_weights holds the parse weight of each character from the
 * group's weight table. The clip methods read a token at the cursor, move past it and leave a
 * number in m_nInt or m_nDouble; when the token is not there they return false and the cursor
 * stays. As a CharSequence it is the text left from the cursor on.
 */
public class StringParser implements CharSequence
{
    public char[] m_chars;
    public short[] m_weights;
    public int m_nLength;
    public int m_nNext;
    /** Where clipString found its text. */
    public int m_nFound = -1;
    public int m_nInt;
    public double m_nDouble;
    public final WeightTableBase m_wt;
    /** Link of the group's free list. */
    public StringParser m_next;
    /** Set by init(String): the LockableGroup pool such parsers go back to. */
    public boolean m_bFromString;
    /** Set by init(String): the CellGroup pool such parsers go back to. */
    public boolean initPooled;
    private int m_nStart;

    public StringParser(LockableGroup group)
    {
        m_wt = group != null ? group.getWeightTable() : WeightTableBase.getWeightTable(null);
    }

    public StringParser(CellGroup group)
    {
        m_wt = group != null ? group.getWeightTable() : WeightTableBase.getWeightTable(null);
    }

    /**
     * A parser of group over the text, its cursor at the start.
     */
    public StringParser(CellGroup group, CharBuffer text)
    {
        this(group);
        init(text);
    }

    public void init(String s)
    {
        init(s.toCharArray(), 0, s.length());
        m_bFromString = true;
        initPooled = true;
    }

    public void init(CharBuffer buf)
    {
        init(buf.m_chars, 0, buf.m_nLength);
    }

    /**
     * Parses chars from start up to end.
     */
    public void init(char[] chars, int start, int end)
    {
        m_chars = chars;
        m_nStart = start;
        m_nNext = start;
        m_nLength = end;
        m_bFromString = false;
        initPooled = false;
        m_nFound = -1;
        if (m_weights == null || m_weights.length < end)
            m_weights = new short[Math.max(end, 16)];
        for (int i = start; i < end; i++)
            m_weights[i] = m_wt.getParseWeight(chars[i]);
    }

    /**
     * Takes over the text and cursor of other.
     */
    public void copy(StringParser other)
    {
        init(other.m_chars, other.m_nStart, other.m_nLength);
        m_nNext = other.m_nNext;
    }

    /**
     * Moves the cursor back to the start of the text.
     */
    public void restart()
    {
        m_nNext = m_nStart;
    }

    public boolean atEnd()
    {
        return m_nNext >= m_nLength;
    }

    public int getNrCharsLeft()
    {
        return m_nLength - m_nNext;
    }

    public void advance()
    {
        m_nNext++;
    }

    public void advanceTo(int index)
    {
        m_nNext = index;
    }

    public void skip(int count)
    {
        m_nNext += count;
    }

    /**
     * Steps back over the last character read.
     */
    public void backup()
    {
        if (m_nNext > m_nStart)
            m_nNext--;
    }

    public char getChar(int index)
    {
        return m_chars[index];
    }

    /**
     * The next character, or '\0' at the end; the cursor moves past it.
     */
    public char getNextChar()
    {
        return m_nNext < m_nLength ? m_chars[m_nNext++] : '\0';
    }

    public char getNextCharWithoutAdvance()
    {
        return m_nNext < m_nLength ? m_chars[m_nNext] : '\0';
    }

    public char getCharFromOffset(int offset)
    {
        int i = m_nNext + offset;
        return i >= m_nStart && i < m_nLength ? m_chars[i] : '\0';
    }

    /**
     * The weight of the next character, or 0 at the end; the cursor moves past it.
     */
    public short getNextWeight()
    {
        return m_nNext < m_nLength ? m_weights[m_nNext++] : 0;
    }

    public short getNextWeightWithoutAdvance()
    {
        return m_nNext < m_nLength ? m_weights[m_nNext] : 0;
    }

    public short getWeightFromOffset(int offset)
    {
        int i = m_nNext + offset;
        return i >= m_nStart && i < m_nLength ? m_weights[i] : 0;
    }

    /**
     * The index of the first character from the cursor on whose weight is ch, or -1; the cursor
     * stays.
     */
    public int findChar(short ch)
    {
        for (int i = m_nNext; i < m_nLength; i++) {
            if (m_weights[i] == ch)
                return i;
        }
        return -1;
    }

    /**
     * Moves past the next character when its weight is ch.
     */
    public boolean clipChar(short ch)
    {
        if (m_nNext < m_nLength && m_weights[m_nNext] == ch) {
            m_nNext++;
            return true;
        }
        return false;
    }

    /**
     * Moves past the next character when it has the weight of ch.
     */
    public boolean clipChar(char ch)
    {
        return clipChar(m_wt.getParseWeight(ch));
    }

    /**
     * Moves past s when the text at the cursor is s, exactly; m_nFound is where s started.
     */
    public boolean clipString(String s)
    {
        int n = s.length();
        if (m_nLength - m_nNext < n)
            return false;
        for (int i = 0; i < n; i++) {
            if (m_chars[m_nNext + i] != s.charAt(i))
                return false;
        }
        m_nFound = m_nNext;
        m_nNext += n;
        return true;
    }

    /**
     * Moves past the characters whose weights are token, when they are next.
     */
    public boolean clipToken(short[] token)
    {
        if (m_nLength - m_nNext < token.length)
            return false;
        for (int i = 0; i < token.length; i++) {
            if (m_weights[m_nNext + i] != token[i])
                return false;
        }
        m_nFound = m_nNext;
        m_nNext += token.length;
        return true;
    }

    /**
     * Moves past token when the text at the cursor is token, ignoring case.
     */
    public boolean clipToken(String token)
    {
        int n = token.length();
        if (m_nLength - m_nNext < n)
            return false;
        for (int i = 0; i < n; i++) {
            if (!sameIgnoreCase(m_chars[m_nNext + i], token.charAt(i)))
                return false;
        }
        m_nFound = m_nNext;
        m_nNext += n;
        return true;
    }

    /**
     * Whether the rest of this text equals the rest of other's, ignoring case.
     */
    public boolean equalsSafeIgnoreCase(StringParser other)
    {
        if (getNrCharsLeft() != other.getNrCharsLeft())
            return false;
        for (int i = 0, n = getNrCharsLeft(); i < n; i++) {
            if (!sameIgnoreCase(m_chars[m_nNext + i], other.m_chars[other.m_nNext + i]))
                return false;
        }
        return true;
    }

    private static boolean sameIgnoreCase(char a, char b)
    {
        return a == b || Character.toUpperCase(a) == Character.toUpperCase(b)
                || Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * Reads an optionally signed decimal integer into m_nInt.
     */
    public boolean clipInt()
    {
        int i = m_nNext;
        boolean negative = false;
        if (i < m_nLength && (m_chars[i] == '-' || m_chars[i] == '+'))
            negative = m_chars[i++] == '-';
        int digitsStart = i;
        long value = 0;
        while (i < m_nLength && m_chars[i] >= '0' && m_chars[i] <= '9') {
            value = value * 10 + (m_chars[i++] - '0');
            if (value > Integer.MAX_VALUE + 1L)
                return false;
        }
        if (i == digitsStart || (!negative && value > Integer.MAX_VALUE))
            return false;
        m_nInt = (int) (negative ? -value : value);
        m_nNext = i;
        return true;
    }

    /**
     * Reads an integer into m_nInt only when it lies within min..max.
     */
    public boolean clipInt(int min, int max)
    {
        int start = m_nNext, old = m_nInt;
        if (clipInt() && m_nInt >= min && m_nInt <= max)
            return true;
        m_nNext = start;
        m_nInt = old;
        return false;
    }

    /**
     * Moves past spaces and tabs; tells whether there were any.
     */
    public boolean clipWhiteSpace()
    {
        int start = m_nNext;
        while (m_nNext < m_nLength && (m_chars[m_nNext] == ' ' || m_chars[m_nNext] == '\t'))
            m_nNext++;
        return m_nNext > start;
    }

    /**
     * Reads hexadecimal digits into m_nInt.
     */
    public boolean clipHex()
    {
        int i = m_nNext;
        int value = 0;
        while (i < m_nLength && i - m_nNext < 8 && Character.digit(m_chars[i], 16) >= 0)
            value = (value << 4) | Character.digit(m_chars[i++], 16);
        if (i == m_nNext)
            return false;
        m_nInt = value;
        m_nNext = i;
        return true;
    }

    /**
     * Reads a number with the locale's decimal separator into m_nDouble.
     */
    public boolean clipDouble(CharacterInfo decimalSeparator)
    {
        return clipDouble('\0', decimalSeparator.m_ch);
    }

    /**
     * Reads a number into m_nDouble; thousands separators may stand between the digits before the
     * decimal separator. A whole number followed by a colon is a row range, and is left unread.
     */
    public boolean clipDouble(CharacterInfo thousandsSeparator, CharacterInfo decimalSeparator)
    {
        return clipDouble(thousandsSeparator.m_ch, decimalSeparator.m_ch);
    }

    private boolean clipDouble(char thousands, char decimal)
    {
        int i = m_nNext;
        StringBuilder sb = new StringBuilder();
        if (i < m_nLength && (m_chars[i] == '-' || m_chars[i] == '+'))
            sb.append(m_chars[i++]);
        int digits = 0;
        while (i < m_nLength) {
            char c = m_chars[i];
            if (c >= '0' && c <= '9') {
                sb.append(c);
                digits++;
            } else if (thousands != '\0' && c == thousands && digits > 0 && i + 1 < m_nLength
                    && m_chars[i + 1] >= '0' && m_chars[i + 1] <= '9') {
                // a thousands separator is skipped
            } else {
                break;
            }
            i++;
        }
        // a whole number that a colon follows starts a row range (1:1, 2:$5), not a number
        if (digits > 0 && i < m_nLength && m_chars[i] == ':')
            return false;
        if (i < m_nLength && m_chars[i] == decimal) {
            sb.append('.');
            i++;
            while (i < m_nLength && m_chars[i] >= '0' && m_chars[i] <= '9') {
                sb.append(m_chars[i++]);
                digits++;
            }
        }
        if (digits == 0)
            return false;
        if (i < m_nLength && (m_chars[i] == 'e' || m_chars[i] == 'E')) {
            int j = i + 1;
            StringBuilder exp = new StringBuilder("E");
            if (j < m_nLength && (m_chars[j] == '-' || m_chars[j] == '+'))
                exp.append(m_chars[j++]);
            int expStart = j;
            while (j < m_nLength && m_chars[j] >= '0' && m_chars[j] <= '9')
                exp.append(m_chars[j++]);
            if (j > expStart) {
                sb.append(exp);
                i = j;
            }
        }
        double value = Double.parseDouble(sb.toString());
        if (Double.isInfinite(value))
            return false;
        m_nDouble = value;
        m_nNext = i;
        return true;
    }

    /**
     * count characters from the cursor; the cursor moves past them.
     */
    public String getString(int count)
    {
        String s = new String(m_chars, m_nNext, count);
        m_nNext += count;
        return s;
    }

    /**
     * count characters from index start of m_chars; the cursor stays.
     */
    public String getString(int start, int count)
    {
        return new String(m_chars, start, count);
    }

    /**
     * Whether ch may be typed into a cell to start an entry: a printable character.
     */
    public static boolean isCellChar(char ch)
    {
        return ch >= ' ' && ch != 127 && !Character.isISOControl(ch);
    }

    /**
     * The text left, from the cursor to the end.
     */
    public String toString()
    {
        return m_chars == null ? "" : new String(m_chars, m_nNext, m_nLength - m_nNext);
    }

    public int length()
    {
        return m_nLength - m_nNext;
    }

    public char charAt(int index)
    {
        return m_chars[m_nNext + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        return new String(m_chars, m_nNext + start, end - start);
    }
}
