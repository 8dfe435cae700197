/*
 * Makes an operator token with the SUBTRACT code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The subtract operator.
 */
public class SubtractOperator extends OperatorToken {
    public SubtractOperator(int attr) {
        super(OperatorToken.SUBTRACT, attr);
    }
}
