/*
 * Makes an operator token with the RANGE code and given attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The range operator.
 */
public class RangeOperator extends OperatorToken {
    public RangeOperator(int attr) {
        super(OperatorToken.RANGE, attr);
    }
}
