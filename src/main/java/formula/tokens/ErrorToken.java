/*
 * Pushes, prints and writes an error literal; it keeps the cell value's own code and converts it
 * only when writing.
 */
package formula.tokens;

import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.CellValue;
import formula.Evaluator;
import formula.FormulaWriter;
import formula.PlotApi;
import formula.Token;

/**
 * An error value written in the formula, such as #N/A; the code is the cell value's error code.
 */
public class ErrorToken extends Token {
    public ErrorToken(short error, int attr) {
        super((short) 0x1C, attr);
        this.error = error;
    }

    public Token clone(CopyContext context) {
        return new ErrorToken(error, getAttributes());
    }

    /**
     * super.equals checks the class before the cast, so equal tokens must also have equal codes.
     */
    public boolean equals(Token token) {
        return super.equals(token) && ((ErrorToken) token).error == error;
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        calc.getPreIncVal().setError(error);
    }

    /**
     * The text comes from CellValue's error table for the stored code.
     */
    public void unparse(PlotApi api) {
        api.push();
        api.m_bufs[api.m_iBuf].append(CellValue.getValueErrorToken(error, null));
    }

    /**
     * A temporary CellValue turns the internal code into the file's error byte, which follows the
     * id.
     */
    public void write(FormulaWriter writer) {
        super.write(writer);
        CellValue value = new CellValue();
        value.setError(error);
        writer.putByte(value.getExcelError());
    }

    private final short error;
}
