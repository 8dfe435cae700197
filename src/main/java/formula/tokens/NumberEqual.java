package formula.tokens;

import formula.Evaluator;
import formula.FormulaWriter;
import formula.OperatorToken;
import formula.PlotApi;

/**
 * A number with the = operator folded in: the number is the right operand of the operator,
 * whose left operand is already on the stack.
 */
public class NumberEqual extends NumberToken {
    public NumberEqual(int attr) {
        super(0, attr);
    }

    protected NumberToken newInstance() {
        return new NumberEqual(getAttributes());
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        super.evaluate(calc);
        OperatorToken.apply(calc, OperatorToken.EQUAL);
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        OperatorToken.unparse(api, OperatorToken.EQUAL);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        OperatorToken.write(writer, OperatorToken.EQUAL);
    }
}
