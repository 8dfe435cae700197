package app.formula;

import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Formula;
import com.mirafen.ss.TArea;

/**
 * A parsed formula of this engine: the chain of its tokens from m_firstToken, and the hash that
 * its tokens add up to, by which equal formulas are shared.
 */
public class BookReference extends Formula
{
    public Token m_firstToken;
    private int hash = 17;

    public BookReference(Token firstToken)
    {
        super(null);
        m_firstToken = firstToken;
    }

    public void addHash(int value)
    {
        hash = hash * 31 + value;
    }

    /**
     * The hash of the tokens, made anew on each call.
     */
    public int computeHash()
    {
        hash = 17;
        for (Token t = m_firstToken; t != null; t = t.m_next)
            t.hashCode(this);
        return hash;
    }

    /**
     * Whether the formula refers to no cell and no name, so that its value never changes.
     */
    public boolean isConstant()
    {
        for (Token t = m_firstToken; t != null; t = t.m_next)
            if (t.isReference() || t.isNameToken())
                return false;
        return true;
    }

    /**
     * Whether the formula ends in a call of HYPERLINK, so that its cell is a link.
     */
    public boolean isHyperlink()
    {
        Token last = null;
        for (Token t = m_firstToken; t != null; t = t.m_next)
            last = t;
        return last instanceof FuncToken && "HYPERLINK".equalsIgnoreCase(((FuncToken) last).name);
    }

    /**
     * Sets area to the cells of the formula's area reference, the first one, as the source range of
     * a pivot cache is read; else as Formula does.
     */
    public boolean getRange(TArea area)
    {
        for (Token t = m_firstToken; t != null; t = t.m_next)
            if (t instanceof AreaToken)
            {
                AreaToken ref = (AreaToken) t;
                area.set(ref.m_iRow1, ref.m_iCol1, ref.m_iRow2, ref.m_iCol2);
                return true;
            }
        return super.getRange(area);
    }

    public Formula clone(CopyInfo info)
    {
        BookReference copy = (BookReference) super.clone(info);
        Token last = null;
        for (Token t = m_firstToken; t != null; t = t.m_next)
        {
            Token c = t.clone(info);
            if (last == null)
                copy.m_firstToken = c;
            else
                last.m_next = c;
            last = c;
        }
        return copy;
    }

    protected Formula newCopy()
    {
        return new BookReference(null);
    }
}
