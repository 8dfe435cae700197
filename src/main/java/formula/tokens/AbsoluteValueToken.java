package formula.tokens;

import formula.ReferenceToken;

/**
 * A value reference whose row and column are both relative.
 */
public class AbsoluteValueToken extends ValueToken {
    public AbsoluteValueToken(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueToken(getAttributes());
    }
}
