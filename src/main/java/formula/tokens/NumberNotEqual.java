package formula.tokens;

import formula.Evaluator;
import formula.FormulaWriter;
import formula.OperatorToken;
import formula.PlotApi;

/**
 * A number with the <> operator folded in: the number is the right operand of the operator,
 * whose left operand is already on the stack.
 */
public class NumberNotEqual extends NumberToken {
    public NumberNotEqual(int attr) {
        super(0, attr);
    }

    protected NumberToken newInstance() {
        return new NumberNotEqual(getAttributes());
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        super.evaluate(calc);
        OperatorToken.apply(calc, OperatorToken.NOT_EQUAL);
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        OperatorToken.unparse(api, OperatorToken.NOT_EQUAL);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        OperatorToken.write(writer, OperatorToken.NOT_EQUAL);
    }
}
