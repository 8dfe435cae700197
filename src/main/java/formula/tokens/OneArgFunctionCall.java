package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 21 on an operand that is no plain reference.
 */
public class OneArgFunctionCall extends FunctionToken {
    public OneArgFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
