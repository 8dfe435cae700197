/*
 * Makes an operator token with the MULTIPLY code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The multiply operator.
 */
public class MultiplyOperator extends OperatorToken {
    public MultiplyOperator(int attr) {
        super(OperatorToken.MULTIPLY, attr);
    }
}
