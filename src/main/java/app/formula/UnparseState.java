package app.formula;

import com.mirafen.util.CharBuffer;

/**
 * What tokens write their text into, in evaluation order: an operand writes into the buffer after
 * the current one (++m_iBuf), an operator joins the buffers of its operands into the first.
 */
public class UnparseState
{
    public CharBuffer[] m_bufs;
    public int m_iBuf = -1;
    /** The cell that relative references are written for. */
    public int m_iRow;
    public int m_iCol;
    /** The source of the names of the fields and items that a pivot table's formula names, if any. */
    public com.mirafen.ss.IndexTokenSource m_tokenIndex;
    public com.mirafen.util.CollationWeightTable m_collation;
    /** The book whose formula is written: its own names take no book. */
    public com.mirafen.ss.Book m_book;

    public UnparseState(int row, int col, int depth)
    {
        m_iRow = row;
        m_iCol = col;
        m_bufs = new CharBuffer[depth];
        for (int i = 0; i < depth; i++)
            m_bufs[i] = new CharBuffer();
    }

    /**
     * Joins the last two operands with the text between them and clears the freed buffer.
     */
    public void join(String text)
    {
        CharBuffer right = m_bufs[m_iBuf--];
        m_bufs[m_iBuf].append(text);
        m_bufs[m_iBuf].append(right);
        right.clear();
    }
}
