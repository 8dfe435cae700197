/*
 * Settings for stock charts in a plot group: drop lines, high-low lines, up and down bars, and
 * whether open-close bars show. The line formats are bound to the chart's plot, found through the
 * parent group, while the bars are bound to the group itself. Changing bar visibility invalidates
 * the parent group. copy clones each part with the undo context and then resolves the parent to
 * its copy.
 */
package chart;

import app.chart.PlotGroup;

import app.chart.Plot;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

public class StockChartStyle extends ObjectBase {
    public LineFormat m_dropLines;
    public LineFormat m_highLowLines;
    public StockBars m_upBars;
    public StockBars m_downBars;
    public boolean m_bOpenCloseBarsVisible;
    private PlotGroup parent;

    /**
     * The parent must be set first, because getUpdateRoot reads it to find the plot for the line
     * formats.
     */
    StockChartStyle(PlotGroup plotGroup) {
        this.parent = plotGroup;
        Plot axisGroup = getUpdateRoot();
        this.m_dropLines = new LineFormat(axisGroup);
        this.m_highLowLines = new LineFormat(axisGroup);
        this.m_upBars = new StockBars(this.parent);
        this.m_downBars = new StockBars(this.parent);
    }

    protected StockChartStyle(StockChartStyle other, UndoContext context) {
        super(other, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new StockChartStyle(this, context);
    }

    public void copy(ArrayValue value, UndoContext context) {
        StockChartStyle other = (StockChartStyle) value;
        this.m_dropLines = ((LineFormat) ChartLimits.clone(other.m_dropLines, context));
        this.m_highLowLines = ((LineFormat) ChartLimits.clone(other.m_highLowLines, context));
        this.m_upBars = ((StockBars) ChartLimits.clone(other.m_upBars, context));
        this.m_downBars = ((StockBars) ChartLimits.clone(other.m_downBars, context));
        this.m_bOpenCloseBarsVisible = other.m_bOpenCloseBarsVisible;
        super.copy(value, context);
        this.parent = ((PlotGroup) ChartLimits.getDstCopy(other.parent, context));
    }

    public boolean isOpenCloseBarsVisible() {
        return this.m_bOpenCloseBarsVisible;
    }

    /**
     * Turning the bars on resets both bar formats; turning them off leaves the formats as they
     * are. Either change invalidates the parent, and an unchanged value does nothing.
     */
    public void setOpenCloseBarsVisible(boolean visible) {
        if (this.m_bOpenCloseBarsVisible != visible) {
            this.m_bOpenCloseBarsVisible = visible;
            if (visible) {
                this.m_upBars.reset();
                this.m_downBars.reset();
            }
            refreshParent(true);
        }
    }

    /**
     * Walks from the parent group to its chart and then to the chart's plot; a null parent fails
     * here.
     */
    final Plot getUpdateRoot() {
        return this.parent.getChart().getPlot();
    }

    void resetDefaults() {
        this.m_dropLines.reset();
        this.m_highLowLines.reset();
        m_upBars.init(false);
        m_downBars.init(false);
        this.m_bOpenCloseBarsVisible = false;
    }

    void refreshParent(boolean flag) {
        this.parent.invalidate(flag);
    }

    /**
     * True when the open-close bars show or either line format is visible; the up and down bar
     * formats are not consulted.
     */
    boolean isAnyLineVisible() {
        return (this.m_bOpenCloseBarsVisible) || (this.m_highLowLines.isVisible()) || (this.m_dropLines.isVisible());
    }
}
