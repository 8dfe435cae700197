package chart;

import app.chart.ChartModel;
import app.chart.PlotGroup;

import java.util.ArrayList;

/**
 * One set of axes of a plot (the primary or the secondary one): its category (X), value (Y) and
 * series (Z) axes and the chart groups drawn against them.
 */
public class Axes
{
    private final ChartModel chart;
    private boolean primary;
    private final Axis xAxis;
    private final Axis yAxis;
    private final Axis zAxis;
    private final ArrayList plotGroups = new ArrayList();

    public Axes(ChartModel chart, boolean primary)
    {
        this.chart = chart;
        this.primary = primary;
        xAxis = new Axis(this, 0);
        yAxis = new Axis(this, 1);
        zAxis = new Axis(this, 2);
    }

    public ChartModel getChart()
    {
        return chart;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    /** 0 for the primary axes, 1 for the secondary ones. */
    public int getIndex()
    {
        return primary ? 0 : 1;
    }

    /** Whether no chart group is drawn against these axes. */
    public boolean isPlotGroupsEmpty()
    {
        return plotGroups.isEmpty();
    }

    public Axis getXAxisImpl()
    {
        return xAxis;
    }

    public Axis getYAxisImpl()
    {
        return yAxis;
    }

    public Axis getZAxisImpl()
    {
        return zAxis;
    }

    /** The series axis is drawn when one of the groups is three-dimensional. */
    public boolean usesZAxis()
    {
        for (int i = 0; i < plotGroups.size(); i++)
        {
            if (getPlotGroup(i).do3Dimensional())
                return true;
        }
        return false;
    }

    /** Creates a chart group of that type on these axes and adds it. */
    public PlotGroup makePlotGroup(short type)
    {
        PlotGroup group = new PlotGroup(this, chart, type);
        addPlotGroup(group);
        return group;
    }

    public void addPlotGroup(PlotGroup group)
    {
        if (!plotGroups.contains(group))
            plotGroups.add(group);
        if (group.getAxes() != this)
            group.setAxes(this);
    }

    public int getPlotGroupCount()
    {
        return plotGroups.size();
    }

    public PlotGroup getPlotGroup(int index)
    {
        return (PlotGroup) plotGroups.get(index);
    }

    /**
     * The smallest (min) or largest value the chart groups on these axes draw: their points' Y
     * values (X values with xValues), stacked groups summed a category, positive and negative
     * apart, and percent groups from -100 or 0 to 100; 0 when no point has a value.
     */
    public double getValueBound(boolean min, boolean xValues)
    {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (int g = 0; g < getPlotGroupCount(); g++)
        {
            PlotGroup group = getPlotGroup(g);
            boolean stacked = !xValues && group.doStack();
            java.util.HashMap positive = new java.util.HashMap(), negative = new java.util.HashMap();
            for (int s = 0; s < group.getSeriesCount(); s++)
            {
                app.chart.Series series = group.getSeries(s);
                if (!series.m_bVisible)
                    continue;
                for (int p = 0; p < series.getPointCount(); p++)
                {
                    app.chart.DataPoint point = series.getDataPointImpl(p);
                    if (point == null || !point.isPlottable())
                        continue;
                    double value = xValues ? point.getXValue() : point.getYValue();
                    if (stacked)
                    {
                        java.util.HashMap sums = value < 0 ? negative : positive;
                        Integer key = Integer.valueOf(point.getIndex());
                        Double sum = (Double) sums.get(key);
                        value += sum == null ? 0 : sum.doubleValue();
                        sums.put(key, Double.valueOf(value));
                    }
                    if (stacked && group.isPercent())
                    {
                        value = value < 0 ? -100 : 100;
                        low = Math.min(low, 0);
                        high = Math.max(high, 0);
                    }
                    low = Math.min(low, value);
                    high = Math.max(high, value);
                }
            }
        }
        if (low > high)
            return 0;
        return min ? low : high;
    }

    /**
     * Adds the legend entries of the axes themselves, after those of the series and trend lines
     * (LegendLayout.validate). The axes of this model hold no part with a legend key of its own
     * (their chart groups' series and trend lines give theirs), so they add none.
     */
    public void addLegendItems(LegendLayout legend)
    {
        // Nothing on the axes has a key: the entries come from the series.
    }
}
