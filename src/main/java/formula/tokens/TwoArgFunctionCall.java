package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 22 on an operand that is no plain reference.
 */
public class TwoArgFunctionCall extends FunctionToken {
    public TwoArgFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
