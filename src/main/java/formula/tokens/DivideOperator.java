/*
 * Binds OperatorToken to DIVIDE; the constructor takes only the attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The divide operator.
 */
public class DivideOperator extends OperatorToken {
    public DivideOperator(int attr) {
        super(OperatorToken.DIVIDE, attr);
    }
}
