package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 20 on an operand that is no plain reference.
 */
public class ConditionalFunctionCall extends FunctionToken {
    public ConditionalFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
