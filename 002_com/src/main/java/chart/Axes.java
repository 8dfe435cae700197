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
}
