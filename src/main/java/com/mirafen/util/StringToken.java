package com.mirafen.util;

/**
 * A fixed word, such as TRUE or FALSE, with the parse weight of each of its characters, as the
 * parsers compare it.
 */
public class StringToken
{
    public final String m_string;
    public final short[] m_weights;

    public StringToken(WeightTableBase wt, String text)
    {
        m_string = text;
        m_weights = new short[text.length()];
        for (int i = 0; i < m_weights.length; i++)
            m_weights[i] = wt.getParseWeight(text.charAt(i));
    }

    public String toString()
    {
        return m_string;
    }
}
