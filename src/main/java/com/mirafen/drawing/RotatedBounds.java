/*
 * Holds a shape's rectangle together with horizontal and vertical flip flags and a rotation angle
 * kept in radians. New copies come from sharedNewInstance through the copy constructor, which
 * hands the context to SharedObject and then takes over the bounds, both flags and the rotation
 * from the source.
 */
package com.mirafen.drawing;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.IntRect;
import com.mirafen.util.SharedObject;
import com.mirafen.util.ComputeContext;

public class RotatedBounds extends SharedObject {
    /**
     * Created once and never replaced: each setBounds overload writes into this object, and
     * getBounds returns it directly, so edits made through the returned Bounds change this
     * instance.
     */
    private final Bounds bounds = new Bounds();
    private boolean horizontallyFlipped;
    private boolean verticallyFlipped;
    private double rotation;

    public RotatedBounds() {
    }

    /**
     * Reached through sharedNewInstance, so a copy starts with the same rectangle, flags and angle
     * as its source.
     */
    protected RotatedBounds(RotatedBounds that, ComputeContext context) {
        super(that, context);
        this.bounds.setBounds(that.bounds);
        this.horizontallyFlipped = that.horizontallyFlipped;
        this.verticallyFlipped = that.verticallyFlipped;
        this.rotation = that.rotation;
    }

    @Override
    protected RotatedBounds sharedNewInstance(ComputeContext context) {
        return new RotatedBounds(this, context);
    }

    public Bounds getBounds() {
        return this.bounds;
    }

    /**
     * Toggles the current flag, unlike setFlipHorizontal, which assigns it.
     */
    public void flipHorizontal() {
        this.horizontallyFlipped = !this.horizontallyFlipped;
    }

    public boolean isFlipHorizontal() {
        return this.horizontallyFlipped;
    }

    public void setFlipHorizontal(boolean flip) {
        this.horizontallyFlipped = flip;
    }

    public void flipVertical() {
        this.verticallyFlipped = !this.verticallyFlipped;
    }

    public boolean isFlipVertical() {
        return this.verticallyFlipped;
    }

    public void setFlipVertical(boolean flip) {
        this.verticallyFlipped = flip;
    }

    public double getRotation() {
        return this.rotation;
    }

    /**
     * The angle is taken in radians and stored as given, with no wrap into one turn; 7.0 stays
     * 7.0, and getRotationInDegrees then reports about 401.
     */
    public void setRotation(double r) {
        this.rotation = r;
    }

    public double getRotationInDegrees() {
        // Radians to degrees: the factor is 180/π, so π/2 gives 90.
        return this.rotation * 57.29577951308232D;
    }

    public void setRotationInDegrees(double degrees) {
        // Stored in radians: 90 degrees becomes about 1.5708.
        this.setRotation(degrees * 3.141592653589793D / 180.0D);
    }

    public void setBounds(IntRect bounds) {
        this.bounds.set(bounds);
    }

    public void setBounds(Bounds bounds) {
        this.bounds.setBounds(bounds);
    }

    /**
     * Assigns the four edges one by one through Bounds' own setters instead of building a new
     * rectangle.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        this.bounds.setLeft(left);
        this.bounds.setTop(top);
        this.bounds.setRight(right);
        this.bounds.setBottom(bottom);
    }

    public void clearBounds() {
        this.bounds.clear();
    }

    /**
     * Counts as set only if some field is positive, so an empty rectangle at the origin, or one
     * with only negative values, reads as unset.
     */
    public boolean isBoundsSet() {
        return this.bounds.x > 0 || this.bounds.y > 0 || this.bounds.height > 0 || this.bounds.width > 0;
    }
}
