/*
 * A literal logical that evaluate pushes, that prints as TRUE or FALSE, and that is written as one
 * byte after its id.
 */
package formula.tokens;

import com.mirafen.spreadsheet.CopyContext;
import formula.Evaluator;
import formula.FormulaWriter;
import formula.PlotApi;
import formula.Token;

/**
 * TRUE or FALSE written in the formula.
 */
public class BooleanToken extends Token {
    public BooleanToken(boolean value, int attr) {
        super((short) 0x1D, attr);
        this.value = value;
    }

    public Token clone(CopyContext context) {
        return new BooleanToken(value, getAttributes());
    }

    /**
     * The cast holds because super.equals has already matched the class.
     */
    public boolean equals(Token token) {
        return super.equals(token) && ((BooleanToken) token).value == value;
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        calc.getPreIncVal().setValue(value);
    }

    public void unparse(PlotApi api) {
        api.push();
        api.m_bufs[api.m_iBuf].append(value ? "TRUE" : "FALSE");
    }

    /**
     * Id 0x1D lies below the class range, so setOperandType never alters it; the byte that follows
     * is 1 or 0.
     */
    public void write(FormulaWriter writer) {
        super.write(writer);
        writer.putByte(value ? 1 : 0);
    }

    private final boolean value;
}
