package chart;

/**
 * The optional behaviours of a chart's layout, each off unless noted: text of the parts may
 * overlap, a chart without data says so, cut-off text ends in an ellipsis, a vertical legend may
 * use several columns, a one-series chart may have a legend entry a point, a 3-D plot fills the
 * plot area, axis titles keep extra space from the labels. Automatic axis label rotation turns
 * the labels by 45 degrees at a time. A part dragged on the chart is drawn where it moves (on
 * by default), not as an inverted outline.
 */
public class ExtendedFeatures
{
    private boolean allowTextIntersect;
    private boolean showNoDataLabel = true;
    private boolean showMissingTextIndicator;
    private boolean allowMultiColVerticalLegend;
    private boolean allowLegendTypeDataPointSingleSeries;
    private boolean worldFillsPlot3D;
    private boolean allowExtraSpacing;
    private int autoAxisOrientationIncrement = 45;
    private boolean onScreenPainting = true;

    public boolean isAllowTextIntersect()
    {
        return allowTextIntersect;
    }

    /** Whether a chart without data shows the "no data" message rather than the plain one. */
    public boolean isShowNoDataLabel()
    {
        return showNoDataLabel;
    }

    public boolean isShowMissingTextIndicator()
    {
        return showMissingTextIndicator;
    }

    public boolean isAllowMultiColVerticalLegend()
    {
        return allowMultiColVerticalLegend;
    }

    public boolean isAllowLegendTypeDataPointSingleSeries()
    {
        return allowLegendTypeDataPointSingleSeries;
    }

    public boolean is3DWorldFillsPlot()
    {
        return worldFillsPlot3D;
    }

    public boolean isAllowExtraSpacing()
    {
        return allowExtraSpacing;
    }

    /** The step, in degrees, by which automatic axis label rotation turns the labels. */
    public int getAutoAxisOrientationIncrement()
    {
        return autoAxisOrientationIncrement;
    }

    public boolean isOnScreenPainting()
    {
        return onScreenPainting;
    }
}
