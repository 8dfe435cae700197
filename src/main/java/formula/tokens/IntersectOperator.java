/*
 * Makes an operator token with the INTERSECT code and the caller's attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The intersect operator.
 */
public class IntersectOperator extends OperatorToken {
    public IntersectOperator(int attr) {
        super(OperatorToken.INTERSECT, attr);
    }
}
