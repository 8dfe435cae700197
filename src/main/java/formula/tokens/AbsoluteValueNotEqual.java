package formula.tokens;

import formula.ReferenceToken;

/**
 * ValueNotEqual for a reference whose row and column are both relative.
 */
public class AbsoluteValueNotEqual extends ValueNotEqual {
    public AbsoluteValueNotEqual(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteValueNotEqual(getAttributes());
    }
}
