package app.chart;

import chart.Axes;

import java.util.ArrayList;

/**
 * A chart group: the series of one chart type drawn against one set of axes, with the settings
 * of that type (grouping, gaps, pie angles and holes, bubble scale, stock lines and bars, and the
 * bar-of-pie / pie-of-pie split, which PieSplitOptions keeps).
 */
public class PlotGroup
{
    private Axes axes;
    private final ChartModel chart;
    private short type;
    private final ArrayList series = new ArrayList();

    private boolean stacked;
    private boolean percent;
    private boolean clustered = true;
    private boolean varyColors;
    private boolean stock;
    private boolean threeD;
    public boolean m_bWireframe;
    /** The radar style: 0 filled, 1 with markers, 2 standard. */
    public int m_nRadarStyle;
    /** Whether a radar group labels its category axis. */
    public boolean m_bRadarAxisLabels = true;
    private boolean upDownBarsVisible;

    private int gapWidth = 150;
    /** The gap between bars as a ratio; the file's overlap is its negation. */
    private int barGapRatio;
    private int gapDepth = 150;
    private int bubbleScale = 100;
    private int startAngle;
    private int holeSize = 50;

    /** False once a setting changed and the plot data must be rebuilt. */
    private boolean plotDataValid;

    private final PieSplitOptions split = new PieSplitOptions(this);
    private final GroupLine dropLines = new GroupLine();
    private final GroupLine highLowLines = new GroupLine();
    private final GroupLine seriesLines = new GroupLine();
    private BackDrop upBars;
    private BackDrop downBars;

    public PlotGroup(Axes axes, ChartModel chart, short type)
    {
        this.axes = axes;
        this.chart = chart;
        this.type = type;
        split.resetDefaults();
    }

    public ChartModel getChart()
    {
        return chart;
    }

    public short getType()
    {
        return type;
    }

    public void setType(short type)
    {
        if (this.type != type)
        {
            this.type = type;
            invalidate(true);
        }
    }

    public Axes getAxes()
    {
        return axes;
    }

    public void setAxes(Axes axes)
    {
        this.axes = axes;
        invalidate(true);
    }

    public void addSeries(Series s)
    {
        series.add(s);
        s.setPlotGroup(this);
        invalidate(true);
    }

    /** Takes the series out of this group. */
    public void removeSeries(Series s)
    {
        if (series.remove(s))
            invalidate(true);
    }

    public Series getSeries(int index)
    {
        return (Series) series.get(index);
    }

    public Series getSeriesImpl(int index)
    {
        return getSeries(index);
    }

    public int getSeriesCount()
    {
        return series.size();
    }

    /**
     * Marks the group changed; with buildPlotData the plot data is built again before the next
     * draw.
     */
    public void invalidate(boolean buildPlotData)
    {
        if (buildPlotData)
            plotDataValid = false;
    }

    public boolean isPlotDataValid()
    {
        return plotDataValid;
    }

    /**
     * Brings the plot data up to date after invalidate(true): a pie of pie or bar of pie (type
     * 10) puts its points in the second plot anew by its split options (a custom split keeps
     * the points' own flags).
     */
    public void validatePlotData()
    {
        if (plotDataValid)
            return;
        plotDataValid = true;
        if (getType() == 10 && getSeriesCount() > 0)
            split.applySplit();
    }

    /** Whether the series are stacked, to their sum or to a hundred percent. */
    public boolean doStack()
    {
        return stacked || percent;
    }

    public boolean isStacked()
    {
        return stacked;
    }

    public void setStacked(boolean stacked)
    {
        this.stacked = stacked;
        invalidate(true);
    }

    public boolean isPercent()
    {
        return percent;
    }

    public void setPercent(boolean percent)
    {
        this.percent = percent;
        invalidate(true);
    }

    public boolean isClustered()
    {
        return clustered;
    }

    public void setClustered(boolean clustered)
    {
        this.clustered = clustered;
        invalidate(true);
    }

    public boolean isRadarAxisLabels()
    {
        return m_bRadarAxisLabels;
    }

    public boolean isVaryColors()
    {
        return varyColors;
    }

    public void setVaryColors(boolean varyColors)
    {
        this.varyColors = varyColors;
        invalidate(false);
    }

    /** Makes this line group a stock chart (high-low-close). */
    public void setStock()
    {
        stock = true;
        invalidate(true);
    }

    /** True for a stock group: the writer writes it as a stock chart. */
    public boolean doPercent()
    {
        return stock;
    }

    public void set3D(boolean threeD)
    {
        this.threeD = threeD;
        invalidate(true);
    }

    public boolean is3Dimensional()
    {
        return threeD;
    }

    public boolean do3Dimensional()
    {
        return threeD;
    }

    public int getGapWidth()
    {
        return gapWidth;
    }

    public void setGapWidth(int gapWidth)
    {
        this.gapWidth = gapWidth;
        invalidate(false);
    }

    /** The reader passes the negated file overlap. */
    public void setOverlap(int ratio)
    {
        barGapRatio = ratio;
        invalidate(false);
    }

    public int getBarGapRatio()
    {
        return barGapRatio;
    }

    public int getGapDepth()
    {
        return gapDepth;
    }

    public void setGapDepth(int gapDepth)
    {
        this.gapDepth = gapDepth;
        invalidate(false);
    }

    public void setBubbleScale(int scale)
    {
        bubbleScale = scale;
        invalidate(false);
    }

    public int getBubbleSize()
    {
        return bubbleScale;
    }

    public void setFirstSliceAngle(int angle)
    {
        startAngle = angle;
        invalidate(false);
    }

    public int getStartAngle()
    {
        return startAngle;
    }

    public void setHoleSize(int holeSize)
    {
        this.holeSize = holeSize;
        invalidate(false);
    }

    public int getDoughnutPercent()
    {
        return holeSize;
    }

    public boolean isUpDownBarsVisible()
    {
        return upDownBarsVisible;
    }

    public void setUpDownBarsVisible(boolean visible)
    {
        upDownBarsVisible = visible;
        invalidate(false);
    }

    public BackDrop getStockUpBars()
    {
        if (upBars == null)
            upBars = new chart.StockBars(this);
        return upBars;
    }

    public BackDrop getStockDownBars()
    {
        if (downBars == null)
            downBars = new chart.StockBars(this);
        return downBars;
    }

    public FormattedChartItem getStockDropLines()
    {
        return dropLines;
    }

    public FormattedChartItem getStockHighLowLines()
    {
        return highLowLines;
    }

    public FormattedChartItem getSeriesLines()
    {
        return seriesLines;
    }

    // bar-of-pie and pie-of-pie settings, kept by the split options

    public PieSplitOptions getSplitOptions()
    {
        return split;
    }

    public void setBarOfPie(boolean barOfPie)
    {
        split.m_bBarOfPie = barOfPie;
        split.refresh(true, false);
    }

    public boolean isBOPPOPTypeBar()
    {
        return split.isBarOfPie();
    }

    public void setAutoSplit(boolean autoSplit)
    {
        split.m_bAutoSplit = autoSplit;
        split.refresh(true, true);
    }

    public boolean isBOPPOPAutoSplit()
    {
        return split.isAutoSplit();
    }

    public void setSecondPieSize(int percent)
    {
        split.m_iSizePercent = percent;
        split.refresh(true, false);
    }

    public int getBOPPOPSizePercent()
    {
        return split.getSizePercent();
    }

    /**
     * The file's split type: 1 percent, 2 position, 3 value, 4 custom; the split options count
     * 0 position, 1 value, 2 percent, 3 custom. Setting one turns the automatic split off.
     */
    public void setSplitType(short fileType)
    {
        switch (fileType)
        {
            case 1: split.m_sSplitType = 2; break;
            case 2: split.m_sSplitType = 0; break;
            case 3: split.m_sSplitType = 1; break;
            case 4: split.m_sSplitType = 3; break;
            default: return;
        }
        split.m_bAutoSplit = false;
        split.refresh(true, true);
    }

    public int getBOPPOPSplitType()
    {
        switch (split.getSplitType())
        {
            case 0: return 2;
            case 1: return 3;
            case 2: return 1;
            case 3: return 4;
            default: return 0;
        }
    }

    public void setSplitPercent(int percent)
    {
        split.m_iSplitPercent = percent;
        split.m_bAutoSplit = false;
        split.refresh(true, true);
    }

    public int getBOPPOPSplitPercent()
    {
        return split.getSplitPercent();
    }

    public void setSplitPosition(int position)
    {
        split.m_iSplitPosition = position;
        split.m_bAutoSplit = false;
        split.refresh(true, true);
    }

    public int getBOPPOPSplitPosition()
    {
        return split.getSplitPosition();
    }

    public void setSplitValue(double value)
    {
        split.m_dSplitValue = value;
        split.m_bAutoSplit = false;
        split.refresh(true, true);
    }

    public double getBOPPOPSplitValue()
    {
        return split.getSplitValue();
    }

    /** Puts a point of the plotted series into the second pie. */
    public void setCustomSplit(int pointIndex)
    {
        split.setSplitCustom(pointIndex, true);
    }

    public boolean isCustomSplit(int pointIndex)
    {
        return split.isSplitCustom(pointIndex);
    }

    /** The drop, high-low and series lines of this group. */
    class GroupLine extends FormattedChartItem
    {
        GroupLine()
        {
            // a group's lines are hidden until the file or the user shows them
            m_line.setNone();
        }

        @Override
        protected ChartModel getChart()
        {
            return chart;
        }

        @Override
        void onFormatChanged()
        {
            invalidate(false);
        }
    }
}
