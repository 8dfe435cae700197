/*
 * Reference to one cell of the formula's own sheet, held either as fixed coordinates or, for
 * relative parts, as offsets from the formula's cell. evaluate resolves the offsets against the
 * Evaluator's offsets and pushes either the cell's value or a reference to it. look checks the
 * same cell. unparse resolves the offsets against PlotApi's cell and writes A1 text, and fixup
 * hands the token to PdfOptions. m_bValue follows the operand type: it is set when the token is
 * built and reset whenever that type changes.
 */
package formula;

import com.mirafen.spreadsheet.CopyContext;

/**
 * A reference to one cell of the sheet the formula is on. Relative parts are stored as offsets
 * from the formula's cell and wrap at the sheet's edge. A value reference (m_bValue) pushes the
 * cell's value, any other a reference to the cell.
 */
public class ReferenceToken extends Token {
    public ReferenceToken(short nBaseToken, int attr) {
        super(nBaseToken, attr);
        m_bValue = isValueOperand();
    }

    public void set(int iRow, int iCol, boolean bRowRelative, boolean bColRelative) {
        m_iRow = iRow;
        m_iCol = iCol;
        m_bRowRelative = bRowRelative;
        m_bColRelative = bColRelative;
    }

    public Token clone(CopyContext context) {
        // newInstance gives a token of the same kind. m_bValue is copied after the constructor has
        // set it from the operand type, so the copy keeps the original's setting.
        ReferenceToken copy = newInstance();
        copy.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);
        copy.m_bValue = m_bValue;
        copy.setTokenType(getTokenType());
        return copy;
    }

    /**
     * A new token of this kind, with no cell yet.
     */
    protected ReferenceToken newInstance() {
        return new ReferenceToken(getToken(), getAttributes());
    }

    public boolean equals(Token token) {
        if (!super.equals(token))
            return false;
        ReferenceToken tk = (ReferenceToken) token;
        return m_iRow == tk.m_iRow && m_iCol == tk.m_iCol && m_bRowRelative == tk.m_bRowRelative
                && m_bColRelative == tk.m_bColRelative;
    }

    public void hashCode(HashBuilder hashCode) {
        // The relative flags are not hashed; equal tokens still hash alike, as equals compares a
        // superset of these fields.
        super.hashCode(hashCode);
        hashCode.addHash(m_iCol);
        hashCode.addHash(m_iRow);
    }

    public void setOperandType(short type) {
        super.setOperandType(type);
        m_bValue = isValueOperand();
    }

    public int getRow(Evaluator calc) {
        // Masking keeps the row in 0..0xFFFFF, so an offset wraps past the edge. An offset of
        // 0xFFFFF with a relative row offset of 5 gives (0xFFFFF+5) & 0xFFFFF = 4. Columns wrap
        // the same way within 0..0x3FFF.
        return m_bRowRelative ? (m_iRow + calc.m_iRelativeRowOffset) & 0xFFFFF : m_iRow;
    }

    public int getCol(Evaluator calc) {
        return m_bColRelative ? (m_iCol + calc.m_iRelativeColOffset) & 0x3FFF : m_iCol;
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        // Both branches use calc.m_sheet, so the token always refers to the sheet being
        // calculated.
        if (m_bValue)
            calc.pushRefV(calc.m_sheet, getRow(calc), getCol(calc));
        else
            calc.pushRef(calc.m_sheet, getRow(calc), getCol(calc));
    }

    public void look(Evaluator calc) throws InterruptedException {
        calc.m_lookToken = m_next;
        calc.checkRef(calc.m_sheet, getRow(calc), getCol(calc));
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        api.push();
        // Offsets are resolved and wrapped the same way as in getRow and getCol, but against the
        // cell passed to PlotApi.
        int row = m_bRowRelative ? (m_iRow + api.getRowOffset()) & 0xFFFFF : m_iRow;
        int col = m_bColRelative ? (m_iCol + api.getColOffset()) & 0x3FFF : m_iCol;
        OperatorToken.appendReference(api.m_bufs[api.m_iBuf], row, col, m_bRowRelative, m_bColRelative);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        writer.writeRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, -1, (short) 42);
    }

    public void fixup(PdfOptions fix) {
        // PdfOptions decides whether to move the cell and changes m_iRow and m_iCol directly.
        fix.visit(this);
    }

    public boolean isReference() {
        return true;
    }

    public boolean isRefToken() {
        return true;
    }

    public int m_iRow;
    public int m_iCol;
    public boolean m_bRowRelative;
    public boolean m_bColRelative;
    public boolean m_bValue;
}
