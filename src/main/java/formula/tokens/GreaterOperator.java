/*
 * Makes an operator token with the GREATER code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The greater operator.
 */
public class GreaterOperator extends OperatorToken {
    public GreaterOperator(int attr) {
        super(OperatorToken.GREATER, attr);
    }
}
