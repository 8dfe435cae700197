package formula.tokens;

import formula.Evaluator;
import formula.FormulaWriter;
import formula.OperatorToken;
import formula.PlotApi;

/**
 * A number with the < operator folded in: the number is the right operand of the operator,
 * whose left operand is already on the stack.
 */
public class NumberLess extends NumberToken {
    public NumberLess(int attr) {
        super(0, attr);
    }

    protected NumberToken newInstance() {
        return new NumberLess(getAttributes());
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        super.evaluate(calc);
        OperatorToken.apply(calc, OperatorToken.LESS);
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        OperatorToken.unparse(api, OperatorToken.LESS);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        OperatorToken.write(writer, OperatorToken.LESS);
    }
}
