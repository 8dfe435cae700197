package com.mirafen.util;

/**
 * A separator character of formula text with its parse weight (m_nWeight), the weight that the
 * string parsers compare the characters of the text by.
 */
public class CharToken extends CharacterInfo
{
    public final short m_nWeight;

    /**
     * ch with its weight in the collation of locale lcid; the group keeps that weight table when
     * given.
     */
    public CharToken(CellGroup group, int lcid, char ch)
    {
        this(CollationWeightTable.getWeightTable(group, lcid), ch);
    }

    /**
     * ch with its weight in the weight table wt.
     */
    public CharToken(CollationBase wt, char ch)
    {
        super(ch);
        m_nWeight = wt.getParseWeight(ch);
    }
}
