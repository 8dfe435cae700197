/*
 * Evaluates a rectangle on one or more sheets of an ExternSheet and pushes one argument. A missing
 * book, a negative sheet index or a deleted token pushes error 4, #REF!. Otherwise relative
 * corners are resolved against the cell being evaluated, giving a plain reference for one sheet or
 * a 3-D reference for a span. unparse writes the area as AreaToken does, then puts the sheet
 * prefix from External3DRefToken.appendSheets in front.
 */
package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CharBuffer;

/**
 * A reference to a rectangle on the sheets of an ExternSheet, as Sheet2!A1:B3. m_bValue marks an
 * area that stands for the one cell in the formula's row or column.
 */
public class External3DAreaToken extends AreaToken
{
    public ExternSheet m_externSheet;
    public boolean m_bValue;

    public External3DAreaToken(ExternSheet externSheet, int row1, int col1, int row2, int col2,
            boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative, short token,
            int attributes)
    {
        super(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, token, attributes);
        m_externSheet = externSheet;
        // The flag comes from the token's operand class at construction.
        m_bValue = isValueOperand();
    }

    public Token clone(CopyInfo copyInfo)
    {
        // The copy gets its own ExternSheet, so changing its sheet span leaves the original's
        // alone; the SupBook is shared.
        External3DAreaToken copy = new External3DAreaToken(new ExternSheet(m_externSheet.supBook, m_externSheet.firstSheet, m_externSheet.lastSheet), m_iRow1, m_iCol1, m_iRow2, m_iCol2,
                m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes());
        // Copied over the constructor's value, so a flag changed after construction carries over.
        copy.m_bValue = m_bValue;
        return copy;
    }

    public boolean equals(Token token)
    {
        return super.equals(token) && m_externSheet.equals(((External3DAreaToken) token).m_externSheet);
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        // Set first, so the next token still runs when the error path returns early.
        evalState.m_calcToken = m_next;
        Book book = m_externSheet.supBook.book;
        short first = m_externSheet.firstSheet, last = m_externSheet.lastSheet;
        Argument arg = evalState.getPreIncVal();
        if (book == null || first < 0 || last < 0 || isDeleted())
        {
            arg.setError((short) 4);
            return;
        }
        int row = evalState.m_iRow, col = evalState.m_iCol;
        // The sum is masked because + binds tighter than &, keeping rows within 0xFFFFF and
        // columns within 0x3FFF. An offset of -1 from row 0 wraps to 1048575.
        int row1 = m_bRow1Relative ? m_iRow1 + row & 0xFFFFF : m_iRow1;
        int col1 = m_bCol1Relative ? m_iCol1 + col & 0x3FFF : m_iCol1;
        int row2 = m_bRow2Relative ? m_iRow2 + row & 0xFFFFF : m_iRow2;
        int col2 = m_bCol2Relative ? m_iCol2 + col & 0x3FFF : m_iCol2;
        // Only a single-sheet area may be reduced to a value; a span of sheets stays a 3-D
        // reference.
        if (first == last)
        {
            arg.setReference(book.getSheetImpl(first), row1, col1, row2, col2);
            if (m_bValue)
                arg.checkOperand(evalState);
        }
        else
            arg.set3DReference(book, first, row1, col1, last, row2, col2);
    }

    public void unparse(UnparseState unparseState)
    {
        super.unparse(unparseState);
        // The area text is copied before the buffer is cleared, since the prefix is written into
        // that same buffer.
        CharBuffer area = new CharBuffer(unparseState.m_bufs[unparseState.m_iBuf]);
        unparseState.m_bufs[unparseState.m_iBuf].clear();
        External3DRefToken.appendSheets(unparseState.m_bufs[unparseState.m_iBuf], m_externSheet);
        unparseState.m_bufs[unparseState.m_iBuf].append(area);
    }
}
