package formula.tokens;

import formula.ReferenceToken;

/**
 * ArrayToken for a reference whose row and column are both relative.
 */
public class AbsoluteArrayToken extends ArrayToken {
    public AbsoluteArrayToken(int attr) {
        super(attr);
    }

    protected ReferenceToken newInstance() {
        return new AbsoluteArrayToken(getAttributes());
    }
}
