package app.formula;

import com.mirafen.ss.SheetCell;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.VJ;

/**
 * A value that a criterion or other part of the engine keeps for its owner.
 */
class CellValue extends DS
{
    final Object owner;

    CellValue(Object owner)
    {
        this.owner = owner;
    }

    /**
     * Takes the text left in the parser as text.
     */
    void setValue(VJ parser)
    {
        setValue(new CharBuffer(parser.m_chars, parser.m_nNext, parser.getNrCharsLeft()));
    }

    /**
     * This criterion value against a cell, as a criterion compares them: text against text with
     * the ? * ~ wildcards, a match being 0; else in the order of util.CellValue's compare.
     */
    int compare(SheetCell cell, CellGroup group)
    {
        if (isText() && cell.isText() && m_text != null && cell.m_text != null
                && CriteriaMatcher.matchesWildcards(m_text.toString(), cell.m_text.toString()))
            return 0;
        return super.compare(cell, group);
    }

    void copy(Argument argument)
    {
        super.copy((com.mirafen.util.CellValue) argument);
    }
}
