package formula.tokens;

import formula.FunctionInfo;
import formula.FunctionToken;

/**
 * The call of function 63 on an operand that is no plain reference.
 */
public class ExternalFunctionCall extends FunctionToken {
    public ExternalFunctionCall(FunctionInfo func, int attr) {
        super(func, attr);
    }
}
