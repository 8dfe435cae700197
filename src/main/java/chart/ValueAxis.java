/*
 * Axis that plots values. Its bounds and index come from its axis group, and createDefaultScale
 * ensures that its scale is a ValueScale. It adds a length ratio and a flag for showing adjacent,
 * which default to 1 and true. setLengthRatio checks a new ratio against ChartLimits before
 * storing it.
 */
package chart;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class ValueAxis extends Axis {
    public boolean m_bShowAdjacent;
    public int m_iLengthRatio;

    ValueAxis(Axes owner) {
        super(owner);
    }

    protected ValueAxis(ValueAxis other, UndoContext context) {
        super(other, context);
    }

    public CopyableNode duplicate(UndoContext context) {
        return new ValueAxis(this, context);
    }

    /**
     * The two own fields are copied before the base class copies the rest.
     */
    public void copyFrom(ArrayValue value, UndoContext context) {
        ValueAxis other = (ValueAxis) value;
        m_bShowAdjacent = other.m_bShowAdjacent;
        m_iLengthRatio = other.m_iLengthRatio;
        super.copyFrom(value, context);
    }

    public void createDefaultScale() {
        if ((this.m_scale == null) || (!(isValueScale())))
            this.m_scale = new ValueScale(this);
    }

    public boolean getDefaultScaleReverseOrder() {
        // Reversed by default only when the axis is horizontal and the chart is in reversed order,
        // so a vertical value axis is never reversed by default.
        return (isVertical() == false) && (((ChartModel) getChart()).isReversedOrder());
    }

    public int getIndex() {
        return this.axisGroup.getIndex();
    }

    public int getLengthRatio()
            throws CellException {
        return m_iLengthRatio;
    }

    public int getLengthRatioForLayout() {
        return m_iLengthRatio;
    }

    public short getType() {
        return 1;
    }

    /**
     * getValueBound takes false for the maximum and true for the minimum, and passes the flag
     * through unchanged.
     */
    public double getValueMax(boolean flag) {
        return this.axisGroup.getValueBound(false, flag);
    }

    public double getValueMin(boolean flag) {
        return this.axisGroup.getValueBound(true, flag);
    }

    public boolean isShowAdjacentForLayout() {
        return m_bShowAdjacent;
    }

    public boolean isVertical() {
        return getAxisElement().isVertical();
    }

    /**
     * The axis at index 1 is visible only while its group has plot groups; at any other index,
     * only the base visibility counts.
     */
    public boolean isVisible() {
        return (super.isVisible()) && ((getIndex() != 1) || (this.axisGroup.isPlotGroupsEmpty() == false));
    }

    /**
     * An out-of-range ratio goes to throwBadArgument before any state changes, and an equal value
     * skips the refresh.
     */
    public void setLengthRatio(int lengthRatio)
            throws CellException {
        if (!(ChartLimits.checkAxisLengthRatio(lengthRatio)))
            throwBadArgument();

        if (m_iLengthRatio != lengthRatio) {
            m_iLengthRatio = lengthRatio;
            refresh(false);
        }
    }

    void resetDefaults() {
        super.resetDefaults();
        m_bShowAdjacent = true;
        m_iLengthRatio = 1;
    }
}
