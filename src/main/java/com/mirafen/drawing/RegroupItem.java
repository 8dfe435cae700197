package com.mirafen.drawing;

/**
 * Ties the shapes of an ungrouped group together so they can be regrouped: the shapes carry
 * the new ID, and a group regrouped again gets the chain that starts from the old ID.
 */
public class RegroupItem
{
    public short m_fridOld;
    public short m_fridNew;

    public RegroupItem(short fridOld, short fridNew)
    {
        m_fridOld = fridOld;
        m_fridNew = fridNew;
    }
}
