package app.formula;

import com.mirafen.ss.SheetCell;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.FormattedTextBuffer;
import com.mirafen.util.GroupStringParser;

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
    void setValue(GroupStringParser parser)
    {
        setValue(new CharBuffer(parser.m_chars, parser.m_nNext, parser.getNrCharsLeft()));
    }

    /**
     * This criterion value against a cell, as a criterion compares them: text against text with
     * the ? * ~ wildcards, a match being 0, and against another kind of value (an autofilter's
     * "=" pick of a number or a date) the text that the cell's format shows; else in the order of
     * util.CellValue's compare.
     */
    int compare(SheetCell cell, CellGroup group)
    {
        if (isText() && m_text != null) {
            CharBuffer shown = cell.m_text;
            if (!cell.isText()) {
                shown = new FormattedTextBuffer();
                cell.getFormattedText(shown, group);
            }
            if (shown != null && CriteriaMatcher.matchesWildcards(m_text.toString(), shown.toString()))
                return 0;
        }
        return super.compare(cell, group);
    }

    void copy(Argument argument)
    {
        super.copy((com.mirafen.util.CellValue) argument);
    }
}
