/*
 * Resolves a one-cell reference against the formula's own cell: row and col add a base position
 * from EvalState or UnparseState to relative parts and mask them to the sheet's size, while
 * absolute parts pass through unchanged. evaluate pushes the cell as a one-cell area, or an error
 * for a deleted reference, unparse writes its text, and write emits the stored values.
 */
package app.formula;

import com.mirafen.ss.CopyInfo;

/**
 * A reference to one cell of the formula's sheet. Relative parts are offsets from the formula's
 * cell that wrap at the sheet's edge, rows in 20 bits and columns in 14.
 */
public class RefToken extends Token
{
    public int m_iRow;
    public int m_iCol;
    public boolean m_bRowRelative;
    public boolean m_bColRelative;

    public RefToken(int row, int col, boolean rowRelative, boolean colRelative, short token, int attributes)
    {
        super(token, attributes);
        m_iRow = row;
        m_iCol = col;
        m_bRowRelative = rowRelative;
        m_bColRelative = colRelative;
    }

    int row(int baseRow)
    {
        // The addition binds before the mask, so an offset of 0xFFFFF from row 5 gives 0x100004 &
        // 0xFFFFF = 4, one row up.
        return m_bRowRelative ? m_iRow + baseRow & 0xFFFFF : m_iRow;
    }

    int col(int baseCol)
    {
        return m_bColRelative ? m_iCol + baseCol & 0x3FFF : m_iCol;
    }

    public Token clone(CopyInfo copyInfo)
    {
        return new RefToken(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
    }

    public boolean equals(Token token)
    {
        if (!super.equals(token))
            return false;
        // The cast cannot fail because super.equals has already required the same class.
        RefToken t = (RefToken) token;
        return t.m_iRow == m_iRow && t.m_iCol == m_iCol && t.m_bRowRelative == m_bRowRelative
                && t.m_bColRelative == m_bColRelative;
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        // Advanced first so the chain goes on even when a deleted reference returns early.
        evalState.m_calcToken = m_next;
        Argument arg = evalState.getPreIncVal();
        if (isDeleted())
        {
            arg.setError((short) 4);
            return;
        }
        // The cell is given as both corners of a one-cell area.
        arg.setReference(evalState.m_sheet, row(evalState.m_iRow), col(evalState.m_iCol),
                row(evalState.m_iRow), col(evalState.m_iCol));
        if (isValueOperand())
            arg.checkOperand(evalState);
    }

    public void unparse(UnparseState unparseState)
    {
        if (isDeleted())
            unparseState.m_bufs[++unparseState.m_iBuf].init("#REF!");
        else
            AreaToken.appendCell(unparseState.m_bufs[++unparseState.m_iBuf], row(unparseState.m_iRow),
                col(unparseState.m_iCol), m_bRowRelative, m_bColRelative);
    }

    public void write(BiffWriter biffWriter)
    {
        super.write(biffWriter);
        // Stored offsets are written, not the cell they resolve to, so the token stays relative.
        AreaToken.writeCell(biffWriter, m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
    }
}
