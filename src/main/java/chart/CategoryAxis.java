/*
 * Scale for a category axis. On top of the inherited series scale it keeps two things: whether the
 * crossing axis lands between categories, and a label offset. Both are copied in each copy path,
 * and resetDefaults sets them to crossing between and an offset of 100. getIntersectionForLayout
 * and getCrossOffset turn the stored settings into positions for layout.
 */
package chart;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class CategoryAxis extends SeriesScale {
    public boolean m_bCrossBetween;
    public short m_sLabelOffset;

    CategoryAxis(Axis axis) {
        super(axis);
    }

    protected CategoryAxis(CategoryAxis other, UndoContext context) {
        super(other, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new CategoryAxis(this, context);
    }

    public void copy(ArrayValue value, UndoContext context) {
        CategoryAxis other = (CategoryAxis) value;
        m_bCrossBetween = other.m_bCrossBetween;
        m_sLabelOffset = other.m_sLabelOffset;
        super.copy(value, context);
    }

    /**
     * A forbidden cross-between always gives false. Otherwise the result is true when the flag is
     * set or when the owning axis reports that it does not use cross-between itself.
     */
    public boolean doCrossBetween() {
        if (isCrossBetweenForbidden())
            return false;

        return (this.m_bCrossBetween) || (!(getAxis().usesCrossBetween()));
    }

    public int getExtendedValueCount() {
        return getValueCount();
    }

    /**
     * The stored intersection is one-based and is capped at divisions + 1, or set to that value
     * when crossing at the maximum, then shifted to zero-based. For example, with 4 divisions and
     * an intersection of 7, the result is 5 - 1 = 4.
     */
    public double getIntersectionForLayout() {
        double intersection = this.m_dIntersection;
        int divisions = getMajorDivisionsForLayout();
        if (this.m_bCrossMax == true)
            intersection = divisions + 1;
        else if (intersection > (divisions + 1)) {
            intersection = divisions + 1;
        }
        return intersection - 1.0D;
    }

    public short getType() {
        return 0;
    }

    public boolean isCrossBetween()
            throws CellException {
        return this.m_bCrossBetween;
    }

    public void setCrossBetween(boolean crossBetween)
            throws CellException {
        // Refreshing only on a real change avoids a relayout when the same value is set again.
        if (this.m_bCrossBetween != crossBetween) {
            this.m_bCrossBetween = crossBetween;
            refresh(true);
        }
    }

    boolean isValidIntersection(double value) {
        // The value is truncated to int before the check, so 2.9 is checked as 2.
        return ChartLimits.checkCategoryScaleValue((int) value);
    }

    public int getDefaultIntersection() {
        return 1;
    }

    double getCrossOffset() {
        // Because this reads doCrossBetween rather than the flag, a forbidden cross-between yields
        // 0 even when m_bCrossBetween is true.
        return doCrossBetween() ? 0.5D : 0.0D;
    }

    protected void resetDefaults() {
        super.resetDefaults();
        this.m_bCrossBetween = true;
        this.m_sLabelOffset = 100;
    }

    public void init(CategoryAxis other) {
        super.init(other);
        this.m_bCrossBetween = other.m_bCrossBetween;
        this.m_sLabelOffset = other.m_sLabelOffset;
    }
}
