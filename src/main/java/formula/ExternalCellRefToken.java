/*
 * Represents one cell reference into a sheet of an externally linked book, stored as a row, a
 * column and two relative flags. evaluate and look both reach the book through the token's extern
 * sheet and shift relative coordinates by the evaluator's offsets. They then push or check either
 * one sheet's cell or the same cell across a sheet range. unparse applies its own offsets before
 * formatting, while write emits the stored coordinates unchanged. m_bValue must follow the operand
 * type, so both the constructor and setOperandType recompute it.
 */
package formula;

import com.mirafen.ss.Book;
import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.spreadsheet.Helpers;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CharBuffer;

/**
 * A cell reference token.
 */
public class ExternalCellRefToken extends ExternSheetToken {
    public ExternalCellRefToken(ExternSheet externSheet,
                                int rowRelative, int colRelative,
                                boolean bRowRelative, boolean bColRelative,
                                short tokenId, int fmla) {
        super(externSheet, tokenId, fmla);
        m_iRow = rowRelative;
        m_iCol = (short) colRelative;
        m_bRowRelative = bRowRelative;
        m_bColRelative = bColRelative;
        // Cached here and refreshed in setOperandType; evaluate reads it to choose between
        // pushRefV and pushRef.
        m_bValue = isValueOperand();
    }

    public Token clone(CopyContext context) {
        // The extern sheet goes through copyExternSheet with the context, while coordinates,
        // flags, token id and attributes carry over unchanged.
        return new ExternalCellRefToken(copyExternSheet(context), m_iRow, m_iCol, m_bRowRelative,
                m_bColRelative, getToken(), getAttributes());
    }

    public boolean equals(Token token) {
        if (!super.equals(token))
            return false;

        ExternalCellRefToken tk = (ExternalCellRefToken) token;
        return (m_iRow == tk.m_iRow && m_iCol == tk.m_iCol &&
                m_bRowRelative == tk.m_bRowRelative &&
                m_bColRelative == tk.m_bColRelative);
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        // The next token is set before any exit, so evaluation moves past this token whether a
        // reference or an error is pushed.
        calc.m_calcToken = m_next;
        Book src = m_externSheet.link.book;
        if (src != null) {
            // A relative coordinate adds the evaluator's offset and wraps with the mask: row 0
            // with offset -1 gives 0xFFFFF, the top of the 0 to 1048575 range; columns wrap within
            // 0 to 16383.
            int rowRelative = m_bRowRelative ?
                    (m_iRow + calc.m_iRelativeRowOffset) & 0xFFFFF : m_iRow;
            int colRelative = m_bColRelative ?
                    (m_iCol + calc.m_iRelativeColOffset) & 0x3FFF : m_iCol;
            short firstSheet = m_externSheet.firstSheet;
            short lastSheet = m_externSheet.lastSheet;
            // A negative index at either end falls through to the error below, as does a null
            // book.
            if (firstSheet >= 0 && lastSheet >= 0) {
                if (firstSheet == lastSheet) {
                    Sheet actualSheet = src.getSheetImpl(firstSheet);
                    if (m_bValue)
                        calc.pushRefV(actualSheet, rowRelative, colRelative);
                    else
                        calc.pushRef(actualSheet, rowRelative, colRelative);
                } else {
                    // Different first and last sheets give a 3D reference with the same cell at
                    // both ends.
                    calc.push3DRef(src, firstSheet, rowRelative, colRelative,
                            lastSheet, rowRelative, colRelative);
                }
                return;
            }
        }
        // Reached only when the book is null or a sheet index is negative; the value from
        // getPreIncVal receives error 4.
        StackValue val = calc.getPreIncVal();
        val.setError((short) 4);
    }

    public void fixup(PdfOptions fix) {
        fix.visit(this);
    }

    public int getFormulaFlags() {
        // Both relative gives 128, exactly one relative gives 192 and neither gives 64, OR-ed into
        // the inherited flags.
        return super.getFormulaFlags() |
                (m_bRowRelative & m_bColRelative ? 128 :
                        m_bRowRelative | m_bColRelative ? 192 :
                                64);
    }

    /**
     * Only column and row feed the hash, so tokens that differ only in relative flags share a hash
     * while equals still tells them apart.
     */
    public void hashCode(HashBuilder hashCode) {
        super.hashCode(hashCode);
        hashCode.addHash(m_iCol);
        hashCode.addHash(m_iRow);
    }

    /**
     * Follows evaluate's resolution but only checks the reference; with a null book or a negative
     * sheet index nothing is checked and nothing is pushed.
     */
    public void look(Evaluator calc) throws InterruptedException {
        calc.m_lookToken = m_next;
        Book src = m_externSheet.link.book;
        if (src != null) {
            int rowRelative = m_bRowRelative ?
                    (m_iRow + calc.m_iRelativeRowOffset) & 0xFFFFF : m_iRow;
            int colRelative = m_bColRelative ?
                    (m_iCol + calc.m_iRelativeColOffset) & 0x3FFF : m_iCol;
            short firstSheet = m_externSheet.firstSheet;
            short lastSheet = m_externSheet.lastSheet;
            if (firstSheet >= 0 && lastSheet >= 0) {
                if (firstSheet == lastSheet) {
                    Sheet actualSheet = src.getSheetImpl(firstSheet);
                    calc.checkRef(actualSheet, rowRelative, colRelative);
                } else {
                    calc.check3DRef(src, firstSheet, rowRelative, colRelative,
                            lastSheet, rowRelative, colRelative);
                }
                return;
            }
        }
    }

    public void setOperandType(short type) {
        super.setOperandType(type);
        m_bValue = isValueOperand();
    }

    public void unparse(PlotApi api) {
        super.unparse(api);

        // cp is true for file type 15, the only type for which a negative sheet index stops output
        // after super.unparse.
        boolean cp = api.context.getReadResults().getFileType() == 15;
        short firstSheet = m_externSheet.firstSheet,
                lastSheet = m_externSheet.lastSheet;

        // For this file type, references to unresolved sheets are not written.
        if (cp && (firstSheet == -1 || lastSheet == -1))
            return;

        // Uses the unparse API's offsets instead of the evaluator's, with the same wrap masks as
        // evaluate.
        int rowRelative = (m_bRowRelative ?
                (m_iRow + api.getRowOffset()) & 0xFFFFF : m_iRow);
        int colRelative = (m_bColRelative ?
                (m_iCol + api.getColOffset()) & 0x3FFF : m_iCol);
        CharBuffer formula = api.m_bufs[api.m_iBuf];
        // The absolute flags passed are the negated relative flags, and the text goes into the
        // buffer that api.m_iBuf selects.
        Helpers.formatRCNr(rowRelative, colRelative,
                !m_bRowRelative, !m_bColRelative, formula);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        // Writes the stored coordinates with no offset applied; one argument depends on
        // writer.biff8.
        writer.writeRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative,
                writer.biff8 ? -3 : -15, (short) 60);
    }

    public int getCol1() {
        return m_iCol;
    }

    public int getRow1() {
        return m_iRow;
    }

    /**
     * Return external sheet for this token.
     */
    ExternSheet getExternSheet() {
        return m_externSheet;
    }

    public boolean isCol1Relative() {
        return m_bColRelative;
    }


    public boolean isReference() {
        return true;
    }

    public boolean isRefToken() {
        return true;
    }


    public boolean isRow1Relative() {
        return m_bRowRelative;
    }

    /**
     * Modify column.
     */
    void setColumnIndex(int col) {
        // Narrowed to short to fit m_iCol; the mask is applied only when a relative column is
        // evaluated or unparsed.
        m_iCol = (short) col;
    }

    /**
     * Modify row.
     */
    void setRowIndex(int row) {
        m_iRow = row;
    }

    /**
     * Change external sheet for this token.
     */
    void setExternSheet(ExternSheet externSheet) {
        m_externSheet = externSheet;
    }

    public boolean m_bRowRelative; // If true, row index is relative.
    public boolean m_bColRelative; // If true, column index is relative.
    public int m_iRow;     		// First row of this reference.
    public short m_iCol;     	// First column of this reference.
    public boolean m_bValue;       // True if this is a value reference operand.
}
