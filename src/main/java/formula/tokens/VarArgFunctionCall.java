package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 26 on an operand that is no plain reference.
 */
public class VarArgFunctionCall extends FunctionToken {
    public VarArgFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
