/*
 * Makes an operator token with the UNARY_MINUS code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The unary minus operator.
 */
public class UnaryMinusOperator extends OperatorToken {
    public UnaryMinusOperator(int attr) {
        super(OperatorToken.UNARY_MINUS, attr);
    }
}
