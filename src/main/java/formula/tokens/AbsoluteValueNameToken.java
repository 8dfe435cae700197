package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueNameToken for a reference whose row and column are both relative.
 */
public class AbsoluteValueNameToken extends ValueNameToken {
    public AbsoluteValueNameToken(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueNameToken(getAttributes());
    }
}
