/*
 * Makes an operator token with the LESS code and given attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The less operator.
 */
public class LessOperator extends OperatorToken {
    public LessOperator(int attr) {
        super(OperatorToken.LESS, attr);
    }
}
