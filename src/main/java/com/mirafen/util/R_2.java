package com.mirafen.util;

/**
 * A separator character of formula text with its parse weight (m_nWeight), the weight that the
 * string parsers compare the characters of the text by.
 */
public class R_2 extends CharacterInfo
{
    public final short m_nWeight;

    /**
     * ch with its weight in the collation of locale lcid; the group keeps that weight table when
     * given.
     */
    public R_2(CellGroup group, int lcid, char ch)
    {
        this(CollationWeightTable.getWeightTable(group, lcid), ch);
    }

    /**
     * ch with its weight in the weight table wt.
     */
    public R_2(CollationBase wt, char ch)
    {
        super(ch);
        m_nWeight = wt.getParseWeight(ch);
    }
}
