package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueFunctionToken for a reference whose row and column are both relative.
 */
public class AbsoluteValueFunctionToken extends ValueFunctionToken {
    public AbsoluteValueFunctionToken(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueFunctionToken(getAttributes());
    }
}
