/*
 * Makes an operator token with the PERCENT code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The percent operator.
 */
public class PercentOperator extends OperatorToken {
    public PercentOperator(int attr) {
        super(OperatorToken.PERCENT, attr);
    }
}
