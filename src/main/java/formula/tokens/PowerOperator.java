/*
 * Makes an operator token with the POWER code and given attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The power operator.
 */
public class PowerOperator extends OperatorToken {
    public PowerOperator(int attr) {
        super(OperatorToken.POWER, attr);
    }
}
