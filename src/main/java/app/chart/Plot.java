package app.chart;

import chart.Axes;
import chart.PlotWall;
import com.mirafen.CellException;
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
    /** How empty cells are plotted: 0 as gaps, 1 as zero, 2 interpolated. */
    private short emptyValuesType;
    private chart.View3DSettings threed;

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

    /** The 3-D view of the plot (rotation, elevation, perspective...), made on first use. */
    public chart.View3DSettings getThreed()
    {
        if (threed == null)
            threed = new chart.View3DSettings(this);
        return threed;
    }

    /** Where the plot area inside the axes of the primary (0) or secondary (1) axes stands; both share the plot's. */
    public LocationModel getAxisLocation(int axesIndex)
    {
        return location;
    }

    /** Deleting the selected plot area clears its format: it gets the default fill and border again. */
    public void delete()
    {
        backDrop = null;
        notifyChanged();
    }

    /** The format of the plot area (its fill and border), as the format API hands it out. */
    public ElementFormat getFormat()
    {
        return getBackDrop().getFormat();
    }

    public void setFormat(ElementFormat format) throws CellException
    {
        getBackDrop().setFormat(format);
    }

    /** The category axis of the primary (0) or secondary (1) axes. */
    public chart.Axis getXAxisImpl(int axesIndex)
    {
        return axes[axesIndex] != null ? axes[axesIndex].getXAxisImpl() : null;
    }

    /** The value axis of the primary (0) or secondary (1) axes. */
    public chart.Axis getYAxis(int axesIndex)
    {
        return axes[axesIndex] != null ? axes[axesIndex].getYAxisImpl() : null;
    }

    /** The number of series that are drawn. */
    public int getPlottableSeriesCount()
    {
        return getPlottableSeries(false).getSize();
    }

    /** The first series drawn, or null. */
    public Series getPrimarySeries()
    {
        Array plottable = getPlottableSeries(false);
        return plottable.getSize() == 0 ? null : (Series) plottable.getObject(0);
    }

    /** The number of trend lines of all series. */
    public int getTrendLineCountTotal()
    {
        int total = 0;
        for (int i = 0; i < series.size(); i++)
            total += getSeries(i).getTrendLineCount();
        return total;
    }

    /** The number of series of the plot. */
    public int getSeriesCount()
    {
        return series.size();
    }

    /** The stock (high-low-close) groups of the plot. */
    public Array getStockPlotGroups()
    {
        Array all = getPlotGroups(false);
        Array stock = new Array(PlotGroup.class);
        for (int i = 0; i < all.getSize(); i++)
        {
            PlotGroup group = (PlotGroup) all.getObject(i);
            if (group.doPercent())
                stock.add(group);
        }
        return stock;
    }

    /** Whether the up and down (open-close) bars of the plot's stock group show. */
    public boolean isStockOpenCloseBarsVisible()
    {
        PlotGroup stock = getFirstStockPlotGroup();
        return stock != null && stock.isUpDownBarsVisible();
    }

    /** The first stock group of the plot, or null. */
    public PlotGroup getFirstStockPlotGroup()
    {
        Array stock = getStockPlotGroups();
        return stock.getSize() == 0 ? null : (PlotGroup) stock.getObject(0);
    }

    /**
     * One set of axes (count 1) or primary and secondary axes (2). Going back to one set moves
     * the series of the secondary axes to the group of their type on the primary axes.
     */
    public void setAxesCountExtended(int count, boolean notify)
    {
        if (count >= 2)
        {
            if (axes[1] == null)
                setAxes(createAxesImpl(1), 1);
        }
        else if (axes[1] != null)
        {
            for (int i = series.size(); i-- > 0; )
            {
                Series s = getSeries(i);
                if (s.getPlotGroup() != null && s.getPlotGroup().getAxes() == axes[1])
                    s.setYAxisIndex(0);
            }
            axes[1] = null;
        }
        if (notify)
            notifyChanged();
    }

    /** How empty cells are plotted: 0 as gaps, 1 as zero, 2 interpolated. */
    public short getEmptyValuesType()
    {
        return emptyValuesType;
    }

    public void setEmptyValuesType(short type)
    {
        emptyValuesType = type;
        invalidateGroups(true);
    }

    // The settings of the chart's groups as the chart API reads and sets them: those of the
    // primary group.

    public boolean is3Dimensional()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null && group.is3Dimensional();
    }

    /** Makes every group of the plot three-dimensional, or flat; with notify the chart listeners hear of it. */
    public void set3Dimensional(boolean threeD, boolean notify)
    {
        Array groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); i++)
            ((PlotGroup) groups.getObject(i)).set3D(threeD);
        if (notify)
            notifyChanged();
    }

    public boolean isStacked()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null && group.isStacked();
    }

    public void setStacked(boolean stacked)
    {
        PlotGroup group = getPrimaryPlotGroup();
        if (group != null)
            group.setStacked(stacked);
    }

    public boolean isPercent()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null && group.isPercent();
    }

    public void setPercent(boolean percent)
    {
        PlotGroup group = getPrimaryPlotGroup();
        if (group != null)
            group.setPercent(percent);
    }

    public boolean isVaryColors()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null && group.isVaryColors();
    }

    public void setVaryColors(boolean varyColors)
    {
        PlotGroup group = getPrimaryPlotGroup();
        if (group != null)
            group.setVaryColors(varyColors);
    }

    public int getBarGapRatio()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null ? group.getBarGapRatio() : 0;
    }

    public void setBarGapRatio(int ratio)
    {
        PlotGroup group = getPrimaryPlotGroup();
        if (group != null)
            group.setOverlap(ratio);
    }

    /** The explosion of the primary group's slices: that of its first series. */
    public int getExplosion()
    {
        PlotGroup group = getPrimaryPlotGroup();
        return group != null && group.getSeriesCount() > 0 ? group.getSeries(0).getExplosion() : 0;
    }

    /** Explodes every slice of the primary group by that percentage. */
    public void setExplosion(int explosion)
    {
        PlotGroup group = getPrimaryPlotGroup();
        if (group == null)
            return;
        for (int i = 0; i < group.getSeriesCount(); i++)
            group.getSeries(i).setExplosion(explosion);
    }

    /** The series must be laid out again (their legend entries changed). */
    public void invalidateSeries()
    {
        invalidateGroups(false);
    }

    private void invalidateGroups(boolean buildPlotData)
    {
        Array groups = getPlotGroups(false);
        for (int i = 0; i < groups.getSize(); i++)
            ((PlotGroup) groups.getObject(i)).invalidate(buildPlotData);
    }

    /** The chart listeners hear that the chart changed. */
    private void notifyChanged()
    {
        for (int i = 0; i < m_chart.getChartListenerCount(); i++)
            m_chart.getChartListener(i).chartChanged(null);
    }

    class LeaderLines extends FormattedChartItem
    {
        LeaderLines()
        {
            m_line.setNone();
        }

        @Override
        protected ChartModel getChart()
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
