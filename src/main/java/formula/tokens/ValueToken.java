package formula.tokens;

import formula.ReferenceToken;

/**
 * A reference whose cell's value is the operand, as in =A1+1.
 */
public class ValueToken extends ReferenceToken {
    public ValueToken(int attr) {
        super((short) 0x44, attr);
    }

    protected ReferenceToken newInstance() {
        return new ValueToken(getAttributes());
    }
}
