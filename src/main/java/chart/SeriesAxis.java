/*
 * Axis for the series direction. It has index 0 and type 2, is neither vertical nor visible,
 * reports 0 as both value bounds, and never reverses its scale by default. createDefaultScale
 * ensures that its scale is a series scale.
 */
package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class SeriesAxis extends Axis {
    SeriesAxis(Axes owner) {
        super(owner);
    }

    protected SeriesAxis(SeriesAxis other, UndoContext context) {
        super(other, context);
    }

    public CopyableNode duplicate(UndoContext context) {
        return new SeriesAxis(this, context);
    }

    /**
     * The axis has no fields of its own, so copying is left entirely to the base class.
     */
    public void copyFrom(ArrayValue value, UndoContext context) {
        super.copyFrom(value, context);
    }

    public void createDefaultScale() {
        // Any scale that is not a series scale is replaced by a plain SeriesScale.
        if ((this.m_scale == null) || (!(isSeriesScale())))
            this.m_scale = new SeriesScale(this);
    }

    public boolean getDefaultScaleReverseOrder() {
        return false;
    }

    public int getIndex() {
        return 0;
    }

    public short getType() {
        return 2;
    }

    /**
     * Both bounds are 0 regardless of the flag.
     */
    public double getValueMax(boolean flag) {
        return 0.0D;
    }

    public double getValueMin(boolean flag) {
        return 0.0D;
    }

    public boolean isVertical() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }
}
