package com.mirafen.util;

/**
 * The output of a value format: the formatted text with the fill character, the space markers,
 * the color and the general-number span that the painter reads.
 */
public class FormatOutput extends NumberFormatBuffer {

    /**
     * Appends count chars of this text from start.
     */
    public void appendFromSelf(int start, int count) {
        append(m_chars.clone(), start, count);
    }

    /**
     * Replaces each carriage return and line feed, or each pair of them, by one space.
     */
    public void removeCRLFs() {
        int j = 0;
        for (int i = 0; i < m_nLength; i++) {
            char c = m_chars[i];
            if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < m_nLength && m_chars[i + 1] == '\n')
                    i++;
                c = ' ';
            }
            m_chars[j++] = c;
        }
        m_nLength = j;
    }
}
