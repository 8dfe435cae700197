package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 294 on an operand that is no plain reference.
 */
public class FunctionCall extends FunctionToken {
    public FunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
