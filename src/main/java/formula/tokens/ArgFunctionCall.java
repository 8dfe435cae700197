package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 24 on an operand that is no plain reference.
 */
public class ArgFunctionCall extends FunctionToken {
    public ArgFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
