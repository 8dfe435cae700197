/*
 * A formula token for a rectangular reference. evaluate resolves its corners against the cell
 * being calculated and pushes the resulting reference. unparse writes it back as A1 text, and
 * write emits it in either of two BIFF layouts. A corner part marked relative is an offset that is
 * added to the formula cell's row or column, wrapping through the masks 0xFFFFF for rows and
 * 0x3FFF for columns.
 */
package app.formula;

import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CharBuffer;

/**
 * A reference to a rectangle of the formula's sheet, its corners stored as RefToken stores a
 * cell. Bit 0 of m_flags marks an area that stands for the one cell in the formula's row or
 * column.
 */
public class AreaToken extends Token
{
    /**
     * Corners are zero-based. For a relative part, the value is the offset from the formula cell
     * rather than a position.
     */
    public int m_iRow1;
    public int m_iCol1;
    public int m_iRow2;
    public int m_iCol2;
    public boolean m_bRow1Relative;
    public boolean m_bCol1Relative;
    public boolean m_bRow2Relative;
    public boolean m_bCol2Relative;
    public int m_flags;

    public AreaToken(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short token, int attributes)
    {
        super(token, attributes);
        m_iRow1 = row1;
        m_iCol1 = col1;
        m_iRow2 = row2;
        m_iCol2 = col2;
        m_bRow1Relative = row1Relative;
        m_bCol1Relative = col1Relative;
        m_bRow2Relative = row2Relative;
        m_bCol2Relative = col2Relative;
    }

    public Token clone(CopyInfo copyInfo)
    {
        AreaToken copy = new AreaToken(m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative,
                m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes());
        // The constructor does not take m_flags, so it is copied here to keep bit 0 on the clone.
        copy.m_flags = m_flags;
        return copy;
    }

    public boolean equals(Token token)
    {
        // m_flags is not compared, so two tokens that differ only in bit 0 count as equal.
        if (!super.equals(token))
            return false;
        AreaToken t = (AreaToken) token;
        return t.m_iRow1 == m_iRow1 && t.m_iCol1 == m_iCol1 && t.m_iRow2 == m_iRow2 && t.m_iCol2 == m_iCol2
                && t.m_bRow1Relative == m_bRow1Relative && t.m_bCol1Relative == m_bCol1Relative
                && t.m_bRow2Relative == m_bRow2Relative && t.m_bCol2Relative == m_bCol2Relative;
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        // The next token is set before the deleted check, so evaluation moves on even when this
        // token only pushes an error.
        evalState.m_calcToken = m_next;
        int row = evalState.m_iRow, col = evalState.m_iCol;
        Argument arg = evalState.getPreIncVal();
        if (isDeleted())
        {
            arg.setError((short) 4);
            return;
        }
        // Example: for a formula in row 5, a relative row offset of -2 gives 3. For a formula in
        // row 0, an offset of -1 gives -1 & 0xFFFFF, which wraps to the last row instead of going
        // negative.
        arg.setReference(evalState.m_sheet, m_bRow1Relative ? m_iRow1 + row & 0xFFFFF : m_iRow1,
                m_bCol1Relative ? m_iCol1 + col & 0x3FFF : m_iCol1,
                m_bRow2Relative ? m_iRow2 + row & 0xFFFFF : m_iRow2,
                m_bCol2Relative ? m_iCol2 + col & 0x3FFF : m_iCol2);
        // Here the reference becomes a plain value through Argument.checkOperand: a single cell,
        // or the cell of the range in the formula's row or column, or else #VALUE!.
        if (isValueOperand() || (m_flags & 1) != 0)
            arg.checkOperand(evalState);
    }

    public void unparse(UnparseState unparseState)
    {
        int row = unparseState.m_iRow, col = unparseState.m_iCol;
        // Pre-incrementing m_iBuf gives this token its own buffer on the unparse stack.
        CharBuffer buf = unparseState.m_bufs[++unparseState.m_iBuf];
        if (isDeleted())
        {
            buf.init("#REF!");
            return;
        }
        int r1 = m_bRow1Relative ? m_iRow1 + row & 0xFFFFF : m_iRow1, r2 = m_bRow2Relative ? m_iRow2 + row & 0xFFFFF : m_iRow2;
        int c1 = m_bCol1Relative ? m_iCol1 + col & 0x3FFF : m_iCol1, c2 = m_bCol2Relative ? m_iCol2 + col & 0x3FFF : m_iCol2;
        // whole columns are shown as A:B and whole rows as 1:2, as they are typed
        boolean wholeRows = c1 == 0 && c2 == 0x3FFF, wholeCols = !wholeRows && r1 == 0 && r2 == 0xFFFFF;
        // Passing -1 drops that part. For example, rows 4 to 4 spanning every column print as
        // "5:5". When the area covers the whole sheet, wholeRows wins and rows are printed.
        appendCell(buf, wholeCols ? -1 : r1, wholeRows ? -1 : c1, m_bRow1Relative, m_bCol1Relative);
        buf.append(':');
        appendCell(buf, wholeCols ? -1 : r2, wholeRows ? -1 : c2, m_bRow2Relative, m_bCol2Relative);
    }

    public void write(BiffWriter biffWriter)
    {
        super.write(biffWriter);
        if (biffWriter.m_bBiff8)
        {
            biffWriter.putShort(m_iRow1);
            biffWriter.putShort(m_iRow2);
            // BIFF8 keeps rows and columns in separate words. The relative flags ride in the top
            // two bits of each column word: 0x4000 for the column and 0x8000 for the row.
            biffWriter.putShort(m_iCol1 | (m_bCol1Relative ? 0x4000 : 0) | (m_bRow1Relative ? 0x8000 : 0));
            biffWriter.putShort(m_iCol2 | (m_bCol2Relative ? 0x4000 : 0) | (m_bRow2Relative ? 0x8000 : 0));
        }
        else
        {
            // The older layout puts both relative flags on the row words and writes each column as
            // one byte.
            biffWriter.putShort(m_iRow1 | (m_bCol1Relative ? 0x4000 : 0) | (m_bRow1Relative ? 0x8000 : 0));
            biffWriter.putShort(m_iRow2 | (m_bCol2Relative ? 0x4000 : 0) | (m_bRow2Relative ? 0x8000 : 0));
            biffWriter.putByte(m_iCol1);
            biffWriter.putByte(m_iCol2);
        }
    }

    /**
     * Appends the cell as A1 text, with $ before the parts that are not relative.
     */
    /** A cell's text, as $A$1; a row or column of -1 is left out (a whole column or row). */
    static void appendCell(CharBuffer buf, int row, int col, boolean rowRelative, boolean colRelative)
    {
        if (!colRelative && col >= 0)
            buf.append('$');
        StringBuilder letters = new StringBuilder();
        // Columns use bijective base 26. For column 27, c is 28, which yields 'B'; c then becomes
        // 1, which yields 'A', giving "AB". For col -1 the loop never runs, so no letters are
        // added.
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        buf.append(letters.toString());
        if (!rowRelative && row >= 0)
            buf.append('$');
        if (row >= 0)
            buf.append(Integer.toString(row + 1));
    }

    /**
     * A single cell is written in the same layouts that write uses for each corner.
     */
    static void writeCell(BiffWriter biffWriter, int row, int col, boolean rowRelative, boolean colRelative)
    {
        if (biffWriter.m_bBiff8)
        {
            biffWriter.putShort(row);
            biffWriter.putShort(col | (colRelative ? 0x4000 : 0) | (rowRelative ? 0x8000 : 0));
        }
        else
        {
            biffWriter.putShort(row | (colRelative ? 0x4000 : 0) | (rowRelative ? 0x8000 : 0));
            biffWriter.putByte(col);
        }
    }
}
