/*
 * Fixes the operator code to ADD, so callers supply only the attributes.
 */
package formula.tokens;

import formula.OperatorToken;

/**
 * The add operator.
 */
public class AddOperator extends OperatorToken {
    public AddOperator(int attr) {
        super(OperatorToken.ADD, attr);
    }
}
