/*
 * Creates the EQUAL operator token from attributes alone.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The equal operator.
 */
public class EqualOperator extends OperatorToken {
    public EqualOperator(int attr) {
        super(OperatorToken.EQUAL, attr);
    }
}
