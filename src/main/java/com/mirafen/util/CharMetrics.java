/*
 * Public record of one character's width and position within a string.
 */
package com.mirafen.util;

public class CharMetrics {
    public char m_cChar;
    public int m_nCharWidth;
    public int m_nWidthOfStringBefore;
    public int m_nPos;
}
