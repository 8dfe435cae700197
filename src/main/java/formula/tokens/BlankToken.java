package formula.tokens;

import com.mirafen.spreadsheet.CopyContext;
import formula.Evaluator;
import formula.PlotApi;
import formula.Token;

/**
 * A missing argument, as the second one of IF(A1,,3); it is an empty value.
 */
public class BlankToken extends Token {
    public BlankToken(int attr) {
        super((short) 0x16, attr);
    }

    public Token clone(CopyContext context) {
        return new BlankToken(getAttributes());
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        calc.getPreIncVal();
    }

    public void unparse(PlotApi api) {
        api.push();
    }
}
