package app.chart;

import chart.Axes;
import chart.PlotWall;
import com.mirafen.util.Array;

import java.util.ArrayList;

/**
 * The plot area of a chart: its primary and secondary axes with their chart groups, the series
 * of all groups, the data label leader lines, the plot's place and its growth factors.
 */
public class Plot
{
    public final ChartModel m_chart;
    private final Axes[] axes = new Axes[2];
    private final ArrayList series = new ArrayList();
    private final LocationModel location = new LocationModel();
    private final LeaderLines dataLabelLines = new LeaderLines();
    private BackDrop backDrop;
    private PlotWall walls;
    private PlotWall floor;
    /** The text format of the plot (axis and data labels follow it). */
    public final ChartLabel m_label;
    private double growthX = 1.0;
    private double growthY = 1.0;

    public Plot(ChartModel chart)
    {
        m_label = new ChartLabel(chart);
        m_chart = chart;
        location.init(true);
    }

    public ChartModel getChart()
    {
        return m_chart;
    }

    /**
     * A new set of axes, primary for index 0; setAxes hooks it into the plot.
     */
    public Axes createAxesImpl(int index)
    {
        return new Axes(m_chart, index == 0);
    }

    public void setAxes(Axes value, int index)
    {
        axes[index] = value;
        if (value != null)
            value.setPrimary(index == 0);
    }

    public Axes getAxesImpl(int index)
    {
        return axes[index];
    }

    /** 1 with the primary axes alone, 2 with secondary axes too. */
    public int getAxesCount()
    {
        int count = 0;
        for (int i = 0; i < axes.length; i++)
        {
            if (axes[i] != null)
                count = i + 1;
        }
        return count;
    }

    /**
     * The chart groups of the primary, then the secondary axes; with plottableOnly, those that
     * have series.
     */
    public Array getPlotGroups(boolean plottableOnly)
    {
        Array groups = new Array(PlotGroup.class);
        for (int i = 0; i < axes.length; i++)
        {
            if (axes[i] == null)
                continue;
            for (int j = 0; j < axes[i].getPlotGroupCount(); j++)
            {
                PlotGroup group = axes[i].getPlotGroup(j);
                if (!plottableOnly || group.getSeriesCount() > 0)
                    groups.add(group);
            }
        }
        return groups;
    }

    public PlotGroup getPrimaryPlotGroup()
    {
        Array groups = getPlotGroups(false);
        return groups.getSize() == 0 ? null : (PlotGroup) groups.getObject(0);
    }

    /** Columns stand upright; a bar group (type 4) lies on its side. */
    public boolean isVertical()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group == null || group.getType() != 4;
    }

    public boolean do3Dimensional()
    {
        Array groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); i++)
        {
            if (((PlotGroup) groups.getObject(i)).do3Dimensional())
                return true;
        }
        return false;
    }

    /** A new series of this plot, with the next free index; the reader adds it to its group. */
    public Series createSeries()
    {
        Series created = new Series(this);
        created.setIndex(series.size());
        series.add(created);
        return created;
    }

    public Series getSeries(int position)
    {
        return (Series) series.get(position);
    }

    /** The series whose index is seriesIndex, or null. */
    public Series getSeriesFromID(int seriesIndex)
    {
        for (int i = 0; i < series.size(); i++)
        {
            Series s = getSeries(i);
            if (s.getIndex() == seriesIndex)
                return s;
        }
        return null;
    }

    /**
     * Drops the series whose index is seriesIndex from the plot and its chart group; the series
     * after it move down one index, as their data did.
     */
    public void removeSeriesFromID(int seriesIndex)
    {
        Series removed = getSeriesFromID(seriesIndex);
        if (removed == null)
            return;
        series.remove(removed);
        if (removed.getPlotGroup() != null)
            removed.getPlotGroup().removeSeries(removed);
        for (int i = 0; i < series.size(); i++)
        {
            Series s = getSeries(i);
            if (s.getIndex() > seriesIndex)
                s.setIndex(s.getIndex() - 1);
        }
    }

    /** The number of value (Y) axes: 1 with the primary axes alone, 2 with secondary axes. */
    public int getYAxisCount()
    {
        return getAxesCount();
    }

    /**
     * The axis of that dimension (0 X, 1 Y, 2 Z) of the primary (0) or secondary (1) axes; null
     * when those axes don't exist.
     */
    public chart.Axis getAxisImpl(short axisType, int axesIndex)
    {
        Axes a = axesIndex >= 0 && axesIndex < axes.length ? axes[axesIndex] : null;
        if (a == null)
            return null;
        switch (axisType)
        {
            case 0:
                return a.getXAxisImpl();
            case 1:
                return a.getYAxisImpl();
            case 2:
                return a.getZAxisImpl();
            default:
                return null;
        }
    }

    /** Puts the series list in the order of the series indexes. */
    public void reorderSeriesIndexes()
    {
        series.sort((a, b) -> Integer.compare(((Series) a).getIndex(), ((Series) b).getIndex()));
    }

    /**
     * The series to draw, in display order; hidden series only with includeHidden.
     */
    public Array getPlottableSeries(boolean includeHidden)
    {
        ArrayList ordered = new ArrayList();
        for (int i = 0; i < series.size(); i++)
        {
            Series s = getSeries(i);
            if (includeHidden || s.m_bVisible)
                ordered.add(s);
        }
        ordered.sort((a, b) -> Integer.compare(((Series) a).getDisplayOrder(), ((Series) b).getDisplayOrder()));
        Array result = new Array(Series.class);
        for (int i = 0; i < ordered.size(); i++)
            result.add(ordered.get(i));
        return result;
    }

    /** The format of the leader lines from moved data labels to their points. */
    public FormattedChartItem getDataLabelLines()
    {
        return dataLabelLines;
    }

    public boolean doDataLabelLines()
    {
        return dataLabelLines.isVisible();
    }

    public void setPlotGrowth(double x, double y)
    {
        growthX = x;
        growthY = y;
    }

    public double getPlotGrowthX()
    {
        return growthX;
    }

    public double getPlotGrowthY()
    {
        return growthY;
    }

    public LocationModel getLocation()
    {
        return location;
    }

    public BackDrop getBackDrop()
    {
        if (backDrop == null)
            backDrop = new BackDrop(m_chart);
        return backDrop;
    }

    class LeaderLines extends FormattedChartItem
    {
        LeaderLines()
        {
            m_line.setNone();
        }

        @Override
        ChartModel getChart()
        {
            return m_chart;
        }
    }

    /** The back and side walls of a three-dimensional plot. */
    public PlotWall getWalls()
    {
        if (walls == null)
            walls = new PlotWall(m_chart);
        return walls;
    }

    /** The floor of a three-dimensional plot. */
    public PlotWall getFloor()
    {
        if (floor == null)
            floor = new PlotWall(m_chart);
        return floor;
    }
}
