/*
 * An OperatorToken whose code is always CONCAT, built from attributes alone.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The concat operator.
 */
public class ConcatOperator extends OperatorToken {
    public ConcatOperator(int attr) {
        super(OperatorToken.CONCAT, attr);
    }
}
