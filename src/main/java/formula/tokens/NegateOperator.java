/*
 * Makes an operator token with the NEGATE code and given attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The negate operator.
 */
public class NegateOperator extends OperatorToken {
    public NegateOperator(int attr) {
        super(OperatorToken.NEGATE, attr);
    }
}
