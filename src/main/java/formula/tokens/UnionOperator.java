/*
 * Makes an operator token with the UNION code and given attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The union operator.
 */
public class UnionOperator extends OperatorToken {
    public UnionOperator(int attr) {
        super(OperatorToken.UNION, attr);
    }
}
