package app.peer;

import java.awt.Color;

/**
 * A color with alpha that is also its own key in the adapter's color cache: two keys are equal
 * when their alpha, red, green and blue are. A probe key takes new components without a new
 * object; a stored key is a Color of its components.
 */
class AlphaColorKey extends Color {

    public static final long serialVersionUID = 1L;

    /** The components as one int, alpha in the high byte. */
    private int key;

    /** A probe, to be given its components by makeKey. */
    AlphaColorKey() {
        super(0, 0, 0, 0);
    }

    AlphaColorKey(int r, int g, int b, int alpha) {
        super(r, g, b, alpha);
        makeKey(r, g, b, alpha);
    }

    void makeKey(int r, int g, int b, int alpha) {
        key = ((alpha & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /** Takes the key of the other (the probe it was looked up with). */
    void makeKey(AlphaColorKey other) {
        key = other.key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AlphaColorKey && ((AlphaColorKey) other).key == key;
    }

    @Override
    public int hashCode() {
        return key;
    }
}
