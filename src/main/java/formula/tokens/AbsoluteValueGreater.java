package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueGreater for a reference whose row and column are both relative.
 */
public class AbsoluteValueGreater extends ValueGreater {
    public AbsoluteValueGreater(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueGreater(getAttributes());
    }
}
