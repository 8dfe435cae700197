package com.mirafen.ss;

import com.mirafen.util.StringParser;

/**
 * Reads a cell reference in the A1 form (column letters, then the row number, each optionally
 * after a '$') at a string parser's cursor. DefinedName uses it to tell a name that reads as a
 * cell reference, which is refused or written in parentheses.
 */
public class RefParser
{
    /**
     * Reads a reference at the parser's cursor into cell 0 of the positioner. On success the
     * cursor is past the reference and true is returned; otherwise the cursor stays.
     */
    public boolean cvtRCNr(StringParser parser, CellPositioner cell)
    {
        char[] chars = parser.m_chars;
        int end = parser.m_nLength;
        int i = parser.m_nNext;
        if (i < end && chars[i] == '$')
            i++;
        // At most three letters: XFD (16384) is the last column.
        int col = 0;
        int letters = 0;
        while (i < end && letters < 3 && isLetter(chars[i]))
        {
            col = col * 26 + (Character.toUpperCase(chars[i]) - 'A' + 1);
            i++;
            letters++;
        }
        if (letters == 0 || col > 16384)
            return false;
        if (i < end && chars[i] == '$')
            i++;
        // At most seven digits: 1048576 is the last row.
        int row = 0;
        int digits = 0;
        while (i < end && digits < 7 && chars[i] >= '0' && chars[i] <= '9')
        {
            row = row * 10 + (chars[i] - '0');
            i++;
            digits++;
        }
        if (digits == 0 || row < 1 || row > 1048576)
            return false;
        cell.setRow(0, row - 1);
        cell.setCol(0, col - 1);
        parser.m_nNext = i;
        return true;
    }

    /**
     * The length of the reference that the rest of the parser's text is, or -1 when that text is
     * no reference. The cursor stays.
     */
    public static int parseRef(StringParser parser)
    {
        int start = parser.m_nNext;
        boolean isRef = new RefParser().cvtRCNr(parser, new CellOffset()) && parser.atEnd();
        int length = parser.m_nNext - start;
        parser.m_nNext = start;
        return isRef ? length : -1;
    }

    private static boolean isLetter(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
