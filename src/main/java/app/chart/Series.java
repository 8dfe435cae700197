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
    /** The fill and border of the series (its trend lines start from its line). */
    public final BackDrop m_backDrop;
    /** The trend lines of the series, in order. */
    private final com.mirafen.util.Array trendLines = new com.mirafen.util.Array(chart.TrendLine.class);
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
        m_backDrop = new BackDrop(plot.getChart());
        // A new series is filled automatically: the series infos draw it in its palette colour
        // (ChartLimits.getSeriesAutoPaletteIndex), until a format sets a fill of its own.
        m_backDrop.getFill().setAuto();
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
        return m_backDrop;
    }

    /** The format of the series, its fill and border, as the format API hands it out. */
    public ElementFormat getFormat()
    {
        return getBackDrop().getFormat();
    }

    public void setFormat(ElementFormat format) throws CellException
    {
        getBackDrop().setFormat(format);
        update(false);
    }

    /** Whether the series can be drawn as that chart type: one of types 0 to 10 but 5, which is a combination of groups. */
    public boolean checkType(short type)
    {
        return chart.ChartLimits.checkChartType(type) && type != 5;
    }

    /** Draws the series as that chart type: it moves to the group of that type on its axes, made when there is none. */
    public void setType(short type)
    {
        if (group != null && group.getType() == type)
            return;
        moveTo(group != null && group.getAxes() != null ? group.getAxes() : plot.getAxesImpl(0), type);
    }

    /** The axes the series is plotted on: 0 the primary ones, 1 the secondary ones (made when missing). */
    public void setYAxisIndex(int yAxisIndex)
    {
        chart.Axes axes = plot.getAxesImpl(yAxisIndex);
        if (axes == null)
        {
            axes = plot.createAxesImpl(yAxisIndex);
            plot.setAxes(axes, yAxisIndex);
        }
        if (group == null || group.getAxes() != axes)
            moveTo(axes, getType());
    }

    private void moveTo(chart.Axes axes, short type)
    {
        PlotGroup target = null;
        for (int i = 0; i < axes.getPlotGroupCount() && target == null; i++)
        {
            if (axes.getPlotGroup(i).getType() == type)
                target = axes.getPlotGroup(i);
        }
        if (target == null)
            target = axes.makePlotGroup(type);
        if (group != null)
            group.removeSeries(this);
        target.addSeries(this);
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

    /** The plot the series belongs to. */
    public Plot getAxisGroup()
    {
        return plot;
    }

    /** The axes the series is plotted on: 0 the primary ones, 1 the secondary ones. */
    public int getYAxisIndex()
    {
        return group != null && group.getAxes() != null && !group.getAxes().isPrimary() ? 1 : 0;
    }

    /** The legend of the chart. */
    public chart.LegendLayout getAxisRange()
    {
        return ((chart.ChartModel) getChart()).getLegend();
    }

    /** The name of the series as the chart shows it: its name value, or the default name. */
    public String getName()
    {
        DataSource source = getChart().getDataSource();
        com.mirafen.util.CellValue name = source != null && index >= 0 && index < source.getSeriesCount()
                ? source.getSeriesNameValue(index) : null;
        if (name == null)
            return ((chart.ChartModel) getChart()).getDefaultSeriesName(index).toString();
        return getChart().formatValue(name, null, getChart().createBuffer()).toString();
    }

    /** The points of the series, in order. */
    public com.mirafen.util.Array getDataPointArray()
    {
        com.mirafen.util.Array array = new com.mirafen.util.Array(DataPoint.class);
        for (int i = 0; i < getPointCount(); i++)
            array.add(getDataPointImpl(i));
        return array;
    }

    /** The points the trend lines fit: those with a value. */
    public com.mirafen.util.Array getTrendLineDataPoints()
    {
        com.mirafen.util.Array array = new com.mirafen.util.Array(DataPoint.class);
        for (int i = 0; i < getPointCount(); i++)
        {
            DataPoint point = getDataPointImpl(i);
            if (point.useForTrendLine())
                array.add(point);
        }
        return array;
    }

    public com.mirafen.util.Array getTrendLineArray()
    {
        return trendLines;
    }

    public int getTrendLineCount()
    {
        return trendLines.getSize();
    }

    public chart.TrendLine getTrendLineImpl(int index)
    {
        return (chart.TrendLine) trendLines.getObject(index);
    }

    /** Adds a trend line to the series, with the series' line. */
    public chart.TrendLine addTrendline()
    {
        chart.TrendLine trendLine = new chart.TrendLine(this);
        trendLine.init(this);
        trendLines.add(trendLine);
        notifyChanged(false);
        return trendLine;
    }

    /** Removes the trend line at that position. */
    public void removeTrendLineNoCheck(int index)
    {
        trendLines.delete(index, 1);
        notifyChanged(false);
    }

    /** The trend lines changed: the chart draws them again. */
    public void invalidateTrendLines()
    {
        update(false);
    }

    /** The series changed: the group redraws it; with force it also rebuilds its plot data. */
    public void notifyChanged(boolean force)
    {
        update(force);
        for (int i = 0; i < getChart().getChartListenerCount(); i++)
            getChart().getChartListener(i).seriesChanged(null);
    }

    /** The series' entry of the legend. */
    public void addLegendItems(chart.LegendLayout legend)
    {
        legend.addItem(new chart.SeriesLegendItem(this));
    }

    /** The entries of the series' trend lines. */
    public void addTrendLineLegendItems(chart.LegendLayout legend)
    {
        for (int i = 0; i < getTrendLineCount(); i++)
            legend.addItem(getTrendLineImpl(i).m_legendItem);
    }

    /** An entry for each point of the series, for a legend by points. */
    public void addDataPointLegendItems(chart.LegendLayout legend)
    {
        for (int i = 0; i < getDataPointCount(); i++)
            legend.addItem(new chart.DataPointLegendItem(this, i));
    }
}
