package app.chart;

import chart.DataSource;
import chart.ErrorBar;
import com.mirafen.CellException;

import java.util.ArrayList;

/**
 * A data series of a plot: its index in the data source and its display order, the chart group
 * that draws it, its points (each with its own format where one was set), the pie-of-pie
 * "other" point, its marker, fill, labels, error bars and shape settings.
 */
public class Series
{
    private final Plot plot;
    private PlotGroup group;
    private int index;
    private int displayOrder;
    public boolean m_bVisible = true;
    /** Bubbles drawn with a 3-D effect. */
    public boolean m_bBubble3D;
    public SeriesMarkerData m_marker = new SeriesMarkerData();
    private final ArrayList points = new ArrayList();
    private DataPoint dummyPoint;
    private BackDrop backDrop;
    /** The data labels of the series, made when first asked for. */
    public ChartSelection m_dataLabel;
    private final ErrorBar[] errorBars = { new ErrorBar(), new ErrorBar(), new ErrorBar(), new ErrorBar() };
    private int explosion;
    private boolean invertNegative;
    private boolean smoothedLine;
    private int topRatio = 100;
    private int numSides = 4;

    public Series(Plot plot)
    {
        this.plot = plot;
        m_dataLabel = new ChartSelection(this);
    }

    public ChartModel getChart()
    {
        return plot.getChart();
    }

    void setPlotGroup(PlotGroup group)
    {
        this.group = group;
    }

    /** The chart type of the group that draws this series. */
    public short getType()
    {
        return group == null ? 0 : group.getType();
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public void setDisplayOrder(int order) throws CellException
    {
        if (order < 0)
            throw new CellException("Invalid series order");
        displayOrder = order;
    }

    /** The number of points: the values the data source holds for this series, or more when a
     *  point past them was given a format of its own. */
    public int getPointCount()
    {
        int count = points.size();
        DataSource source = getChart().getDataSource();
        if (source != null && index >= 0 && index < source.getSeriesCount())
            count = Math.max(count, source.getDataPointCount(index));
        return count;
    }

    public int getDataPointCount()
    {
        return getPointCount();
    }

    /** The point at that position, made when it doesn't exist yet. */
    public DataPoint getDataPointImpl(int pointIndex)
    {
        while (points.size() <= pointIndex)
            points.add(new DataPoint(this, points.size()));
        return (DataPoint) points.get(pointIndex);
    }

    public DataPoint getDataPoint(int pointIndex)
    {
        return getDataPointImpl(pointIndex);
    }

    /** The point with its own format, as a file's c:dPt gives it. */
    public DataPoint createDataPoint(int pointIndex)
    {
        DataPoint point = getDataPointImpl(pointIndex);
        update(false);
        return point;
    }

    /** The "other" point that stands for the second pie or bar of a pie-of-pie chart. */
    public DataPoint getDummyPoint()
    {
        if (dummyPoint == null)
            dummyPoint = new DataPoint(this, -1);
        return dummyPoint;
    }

    /**
     * The sum of the absolute values of the points; with plottableOnly, of those that are drawn.
     */
    public double getAbsoluteYValueTotal(boolean plottableOnly)
    {
        double total = 0;
        for (int i = 0; i < getPointCount(); i++)
        {
            DataPoint point = getDataPointImpl(i);
            if (!plottableOnly || point.isPlottable())
                total += point.getYValueAbsolute();
        }
        return total;
    }

    /** The points changed: the group redraws, and rebuilds its data with buildPlotData. */
    /** The chart group the series is drawn in. */
    public PlotGroup getPlotGroup()
    {
        return group;
    }

    public void update(boolean buildPlotData)
    {
        if (group != null)
            group.invalidate(buildPlotData);
    }

    public BackDrop getBackDrop()
    {
        if (backDrop == null)
            backDrop = new BackDrop(getChart());
        return backDrop;
    }

    /** The labels of all points of the series. */
    public ChartSelection getDataLabel()
    {
        if (m_dataLabel == null)
            m_dataLabel = new ChartSelection(this);
        return m_dataLabel;
    }

    /** The label of one point. */
    public ChartSelection createDataLabel(int pointIndex)
    {
        return getDataPointImpl(pointIndex).m_dataLabel;
    }

    /** Error bars 0 and 1 are the X plus and minus bars, 2 and 3 the Y ones. */
    public ErrorBar getErrorBarsImpl(int which)
    {
        return errorBars[which];
    }

    /** The file's numbering: 1 X plus, 2 X minus, 3 Y plus, 4 Y minus. */
    public ErrorBar getErrorBar(int which)
    {
        return errorBars[which - 1];
    }

    public int getExplosion()
    {
        return explosion;
    }

    public void setExplosion(int explosion)
    {
        this.explosion = explosion;
        update(false);
    }

    public boolean isDefaultExplosion()
    {
        return explosion == 0;
    }

    public boolean isDefaultMarker()
    {
        return m_marker.m_bAuto;
    }

    public boolean isInvertNegative()
    {
        return invertNegative;
    }

    public void setInvertNegative(boolean invert)
    {
        invertNegative = invert;
        update(false);
    }

    public boolean isSmoothedLine()
    {
        return smoothedLine;
    }

    public void setSmoothedLine(boolean smoothed)
    {
        smoothedLine = smoothed;
        update(false);
    }

    /**
     * The 3-D column shape: the top as a percentage of the base (100 a box or cylinder, smaller
     * a pyramid or cone) and the number of sides (4 a box or pyramid, more a round shape).
     */
    public void setTopRatio(int ratio)
    {
        topRatio = ratio;
        update(false);
    }

    public void setNumSides(int sides)
    {
        numSides = sides;
        update(false);
    }

    public boolean isCylinder()
    {
        return numSides > 4;
    }

    public boolean isPyramid()
    {
        return topRatio < 100;
    }
}
