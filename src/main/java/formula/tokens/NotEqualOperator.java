/*
 * Makes an operator token with the NOT_EQUAL code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The not equal operator.
 */
public class NotEqualOperator extends OperatorToken {
    public NotEqualOperator(int attr) {
        super(OperatorToken.NOT_EQUAL, attr);
    }
}
