package app.formula;

import com.mirafen.ss.CopyInfo;
import com.mirafen.util.DS;

/**
 * A field or item of a pivot table's formula, by its index: its value is the one the run's
 * index source gives (EvalState.m_tokenIndex); #REF! where the run has none.
 */
class IndexToken extends Token
{
    IndexToken(short tokenId, int index)
    {
        super(tokenId, index);
    }

    @Override
    public Token clone(CopyInfo copyInfo)
    {
        return new IndexToken(m_eToken, getAttributes());
    }

    @Override
    public void evaluate(EvalState evalState)
    {
        DS value = new DS();
        if (evalState.m_tokenIndex != null)
            evalState.m_tokenIndex.getValue(getAttributes(), value);
        else
            value.setError((short) 4);
        evalState.getPreIncVal().copy(value);
        evalState.m_calcToken = m_next;
    }

    /**
     * Writes the name of the field or item, as the index source spells it.
     */
    @Override
    public void unparse(UnparseState unparseState)
    {
        com.mirafen.util.CharBuffer text = unparseState.m_bufs[++unparseState.m_iBuf];
        text.clear();
        if (unparseState.m_tokenIndex != null)
            unparseState.m_tokenIndex.getUnparseText(getAttributes(), unparseState.m_collation, text);
    }
}
