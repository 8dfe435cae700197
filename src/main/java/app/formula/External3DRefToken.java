/*
 * Evaluates a single cell on one or more sheets of an ExternSheet, pushing #REF! (error 4) when
 * the book is gone, a sheet index is negative or the token is deleted. For one sheet it pushes a
 * plain reference, reduced to a value when the token is a value operand; for a span it pushes a
 * 3-D reference. unparse and External3DAreaToken both call appendSheets to write the sheet prefix
 * in front of the cell text.
 */
package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CharBuffer;

/**
 * A reference to one cell on the sheets of an ExternSheet, as Sheet2!A1 or Sheet1:Sheet3!A1.
 * A sheet that no longer exists, or a book that is not open, gives #REF!.
 */
public class External3DRefToken extends RefToken
{
    public ExternSheet m_externSheet;

    public External3DRefToken(ExternSheet externSheet, int row, int col, boolean rowRelative, boolean colRelative,
            short token, int attributes)
    {
        super(row, col, rowRelative, colRelative, token, attributes);
        m_externSheet = externSheet;
    }

    public Token clone(CopyInfo copyInfo)
    {
        // The copy gets a fresh ExternSheet holding the same SupBook and sheet indices.
        return new External3DRefToken(new ExternSheet(m_externSheet.supBook, m_externSheet.firstSheet, m_externSheet.lastSheet), m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(),
                getAttributes());
    }

    public boolean equals(Token token)
    {
        return super.equals(token) && m_externSheet.equals(((External3DRefToken) token).m_externSheet);
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        evalState.m_calcToken = m_next;
        Book book = m_externSheet.supBook.book;
        short first = m_externSheet.firstSheet, last = m_externSheet.lastSheet;
        Argument arg = evalState.getPreIncVal();
        if (book == null || first < 0 || last < 0 || isDeleted())
        {
            arg.setError((short) 4);
            return;
        }
        // The stored position is passed through row and col with the evaluated cell, unlike the
        // area token, which masks its offsets inline.
        int row = row(evalState.m_iRow), col = col(evalState.m_iCol);
        if (first == last)
        {
            arg.setReference(book.getSheetImpl(first), row, col, row, col);
            // The operand class is checked on each evaluation, whereas the area token caches it in
            // m_bValue.
            if (isValueOperand())
                arg.checkOperand(evalState);
        }
        else
            arg.set3DReference(book, first, row, col, last, row, col);
    }

    public void unparse(UnparseState unparseState)
    {
        super.unparse(unparseState);
        // The cell text is saved before clear, because the prefix and the cell share one buffer.
        CharBuffer cell = new CharBuffer(unparseState.m_bufs[unparseState.m_iBuf]);
        unparseState.m_bufs[unparseState.m_iBuf].clear();
        appendSheets(unparseState.m_bufs[unparseState.m_iBuf], m_externSheet);
        unparseState.m_bufs[unparseState.m_iBuf].append(cell);
    }

    /**
     * Appends the sheet part of a 3-D reference, Sheet1! or 'My sheet'!, or #REF! for a sheet
     * that no longer exists.
     */
    static void appendSheets(CharBuffer buf, ExternSheet externSheet)
    {
        Book book = externSheet.supBook.book;
        // These are the same tests as in evaluate except the deleted flag, so a reference to a
        // removed sheet is written as #REF!.
        if (book == null || externSheet.firstSheet < 0 || externSheet.lastSheet < 0)
        {
            buf.append("#REF!");
            return;
        }
        String name = book.getSheetImpl(externSheet.firstSheet).getName();
        // A span is written "First:Last" and quoted as a whole when it needs quotes.
        if (externSheet.lastSheet != externSheet.firstSheet)
            name += ":" + book.getSheetImpl(externSheet.lastSheet).getName();
        // Names that start with a letter or underscore and go on with letters, digits, _, . or :
        // stay bare. Any other name is quoted, with inner quotes doubled: "My sheet" gives 'My
        // sheet', "O'Hara" gives 'O''Hara' and "1st" gives '1st'.
        if (!name.matches("[A-Za-z_][A-Za-z0-9_.:]*"))
            name = "'" + name.replace("'", "''") + "'";
        buf.append(name);
        buf.append('!');
    }
}
