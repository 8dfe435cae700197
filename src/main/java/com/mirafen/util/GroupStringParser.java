package com.mirafen.util;

/**
 * The string parser under the name that the formula, criteria and index token parsers use, with
 * the white space and encoded number tokens that they read.
 */
public class GroupStringParser extends StringParser
{
    /** Digits of the base32 form of a number: 13 digits, 5 bits each, most significant first. */
    private static final int BASE32_DIGITS = 13;

    public GroupStringParser(CellGroup group)
    {
        super(group);
    }

    /**
     * A parser of group over text, its cursor at the start.
     */
    public GroupStringParser(CellGroup group, CharBuffer text)
    {
        super(group, text);
    }

    private static boolean isWhiteSpace(char ch)
    {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    /**
     * Whether the character offset places from the cursor is a space, tab or line break.
     */
    public boolean isWhiteSpaceAtOffset(int offset)
    {
        return isWhiteSpace(getCharFromOffset(offset));
    }

    /**
     * Moves past the spaces, tabs and line breaks at the cursor; true when there was any.
     */
    public boolean clipWhiteSpace()
    {
        int start = m_nNext;
        while (m_nNext < m_nLength && isWhiteSpace(m_chars[m_nNext]))
            m_nNext++;
        return m_nNext > start;
    }

    /**
     * Moves past the spaces at the cursor; true when there was any.
     */
    public boolean clipSpaces()
    {
        int start = m_nNext;
        while (m_nNext < m_nLength && m_chars[m_nNext] == ' ')
            m_nNext++;
        return m_nNext > start;
    }

    /**
     * Reads a number written as the 64 bits of its double in 13 base32 digits (0-9, then A-V in
     * either case), most significant first, into m_nDouble. When the digits are not there the
     * cursor stays and false is returned.
     */
    public boolean clipBase32EncodedDouble()
    {
        if (m_nLength - m_nNext < BASE32_DIGITS)
            return false;
        long bits = 0;
        for (int i = 0; i < BASE32_DIGITS; i++) {
            int digit = Character.digit(m_chars[m_nNext + i], 32);
            if (digit < 0)
                return false;
            bits = (bits << 5) | digit;
        }
        m_nDouble = Double.longBitsToDouble(bits);
        m_nNext += BASE32_DIGITS;
        return true;
    }

    /**
     * Lets go of the text: the parser holds nothing and is at its end.
     */
    public void clear()
    {
        init(new char[0], 0, 0);
    }
}
