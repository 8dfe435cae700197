/*
 * Makes an operator token with the UNARY_PLUS code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The unary plus operator.
 */
public class UnaryPlusOperator extends OperatorToken {
    public UnaryPlusOperator(int attr) {
        super(OperatorToken.UNARY_PLUS, attr);
    }
}
