/*
 * Makes an operator token with the PARENTHESES code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The parentheses operator.
 */
public class ParenthesesOperator extends OperatorToken {
    public ParenthesesOperator(int attr) {
        super(OperatorToken.PARENTHESES, attr);
    }
}
