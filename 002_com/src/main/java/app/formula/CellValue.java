package app.formula;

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

    void copy(Argument argument)
    {
        super.copy((com.mirafen.util.CellValue) argument);
    }
}
