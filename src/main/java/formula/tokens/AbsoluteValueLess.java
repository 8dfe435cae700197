package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueLess for a reference whose row and column are both relative.
 */
public class AbsoluteValueLess extends ValueLess {
    public AbsoluteValueLess(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueLess(getAttributes());
    }
}
