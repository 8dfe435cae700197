package formula.tokens;

import formula.Evaluator;
import formula.FormulaWriter;
import formula.OperatorToken;
import formula.PlotApi;
import formula.ReferenceToken;

/**
 * A value reference with the < operator folded in: the cell's value is the right operand of
 * the operator, whose left operand is already on the stack.
 */
public class ValueLess extends ValueToken {
    public ValueLess(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new ValueLess(getAttributes());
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
