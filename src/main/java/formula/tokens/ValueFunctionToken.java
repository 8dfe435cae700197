/*
 * Reads a cell's value as a plain value reference would, then applies function 20 to it as a
 * one-argument call in evaluation, display and the binary form.
 */
package formula.tokens;

import formula.Evaluator;
import formula.FormulaWriter;
import formula.FunctionInfo;
import formula.FunctionToken;
import formula.PlotApi;
import formula.ReferenceToken;

/**
 * A value reference with a call of function 20 on it folded in. A function number with no
 * function gives #NAME?.
 */
public class ValueFunctionToken extends ValueToken {
    public ValueFunctionToken(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new ValueFunctionToken(getAttributes());
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        super.evaluate(calc);
        // Looked up on every evaluation, so the result follows whatever is registered for number
        // 20 at that time.
        FunctionInfo func = FunctionInfo.getFunc(20);
        if (func != null)
            FunctionToken.call(calc, func, 1);
        else
            calc.m_val.setError((short) 5);
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        FunctionInfo func = FunctionInfo.getFunc(20);
        api.function(func != null ? func.m_name : "#NAME?", 1);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        // The binary form always names function 20 after the reference, whether or not it is
        // registered.
        writer.writeId((short) 0x41);
        writer.putShort(20);
    }
}
