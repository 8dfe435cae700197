package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueEqual for a reference whose row and column are both relative.
 */
public class AbsoluteValueEqual extends ValueEqual {
    public AbsoluteValueEqual(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueEqual(getAttributes());
    }
}
