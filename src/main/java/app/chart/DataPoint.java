package app.chart;

import chart.DataSource;
import com.mirafen.util.CellValue;

/**
 * One point of a series: its value, read from the chart's data source, and the format it has of
 * its own (fill, marker, explosion, invert-if-negative, label), which overrides the series'.
 * The pie-of-pie "other" point (index -1) stands for the points that are split off.
 */
public class DataPoint
{
    private final Series series;
    private final int index;
    /** In the second pie or bar of a pie-of-pie chart. */
    public boolean split;
    /** The "other" point of a pie-of-pie chart. */
    public boolean dummy;
    public ChartSelection m_dataLabel;
    private BackDrop backDrop;
    private SeriesMarkerData marker;
    private boolean hasExplosion;
    private int explosion;
    private boolean hasInvertNegative;
    private boolean invertNegative;

    public DataPoint(Series series, int index)
    {
        this.series = series;
        this.index = index;
        m_dataLabel = new ChartSelection(series);
    }

    /** The Y value as the data source gives it, or null when there is none. */
    CellValue getValue()
    {
        DataSource source = series.getChart().getDataSource();
        int seriesIndex = series.getIndex();
        if (source == null || index < 0 || seriesIndex < 0 || seriesIndex >= source.getSeriesCount()
                || index >= source.getDataPointCount(seriesIndex))
            return null;
        return source.getDataPointValue(seriesIndex, index, 0);
    }

    /** A point is drawn when its value is a number. */
    public boolean isPlottable()
    {
        if (dummy)
            return true;
        CellValue value = getValue();
        return value != null && value.isNumber();
    }

    /** The point's value; for the "other" point, the sum of the split points. */
    public double getYValue()
    {
        if (dummy)
        {
            double total = 0;
            for (int i = 0; i < series.getPointCount(); i++)
            {
                DataPoint point = series.getDataPointImpl(i);
                if (point.split && point.isPlottable())
                    total += point.getYValue();
            }
            return total;
        }
        CellValue value = getValue();
        return value != null && value.isNumber() ? value.getNumber() : 0;
    }

    public double getYValueAbsolute()
    {
        return Math.abs(getYValue());
    }

    public boolean hasBackDrop()
    {
        return backDrop != null;
    }

    /** Gives the point a fill and border of its own. */
    public BackDrop createBackDrop()
    {
        if (backDrop == null)
            backDrop = new BackDrop(series.getChart());
        return backDrop;
    }

    /** The point's own fill and border, or the series' when it has none. */
    /** The format of the point (fill and border), its own or the series'. */
    public ElementFormat getFormat()
    {
        return getBackDropImpl().getFormat();
    }

    /** Gives the point a format of its own. */
    public void setFormat(ElementFormat format) throws com.mirafen.CellException
    {
        createBackDrop().setFormat(format);
        series.update(false);
    }

    /** The chart type the point is drawn as: its series'. */
    public short getSeriesType()
    {
        return series.getType();
    }

    /** The label of the point. */
    public ChartSelection getDataLabel()
    {
        if (m_dataLabel == null)
            m_dataLabel = new ChartSelection(series);
        return m_dataLabel;
    }

    public BackDrop getBackDropImpl()
    {
        return backDrop != null ? backDrop : series.getBackDrop();
    }

    public boolean hasMarker()
    {
        return marker != null;
    }

    public SeriesMarkerData createMarker()
    {
        if (marker == null)
            marker = new SeriesMarkerData();
        return marker;
    }

    public SeriesMarkerData getMarker()
    {
        return marker != null ? marker : series.m_marker;
    }

    public boolean hasExplosion()
    {
        return hasExplosion;
    }

    public int getExplosion()
    {
        return hasExplosion ? explosion : series.getExplosion();
    }

    public void setExplosion(int explosion)
    {
        this.explosion = explosion;
        hasExplosion = true;
        series.update(false);
    }

    public boolean hasInvertNegative()
    {
        return hasInvertNegative;
    }

    public boolean isInvertNegative()
    {
        return hasInvertNegative ? invertNegative : series.isInvertNegative();
    }

    public void setInvertNegative(boolean invert)
    {
        invertNegative = invert;
        hasInvertNegative = true;
        series.update(false);
    }

    /** Drops the point's own format: it takes the series' again. */
    public void clearFormat()
    {
        backDrop = null;
        marker = null;
        hasExplosion = false;
        hasInvertNegative = false;
        series.update(false);
    }

    public boolean hasLabel()
    {
        return m_dataLabel.hasLabel();
    }

    public boolean hasStyle()
    {
        return m_dataLabel.hasStyle();
    }

    public ChartLabel getLabelImpl()
    {
        return m_dataLabel.getLabelImpl();
    }

    public chart.LabelTextStyle getStyleImpl()
    {
        return m_dataLabel.getStyleImpl();
    }

    /** The series of the point. */
    public Series getSeries()
    {
        return series;
    }

    /** The position of the point in its series; -1 for the pie-of-pie "other" point. */
    public int getIndex()
    {
        return index;
    }

    /** The X value: the series' X values where it has them, else the point's number from 1. */
    public double getXValue()
    {
        DataSource source = series.getChart().getDataSource();
        int seriesIndex = series.getIndex();
        if (source != null && index >= 0 && seriesIndex >= 0 && seriesIndex < source.getSeriesCount()
                && index < source.getDataPointCount(seriesIndex))
        {
            CellValue x = source.getDataPointValue(seriesIndex, index, 1);
            if (x != null && x.isNumber())
                return x.getNumber();
        }
        return index + 1;
    }

    /** Whether the point is fitted by the trend lines of its series: a drawn point with a value. */
    public boolean useForTrendLine()
    {
        return !dummy && index >= 0 && getValue() != null && getValue().isNumber();
    }

    /** Whether the point has no value and is drawn where its neighbours put it (empty cells interpolated). */
    public boolean isInterpolatedPlotValue()
    {
        return !dummy && !isPlottable() && series.getAxisGroup().getEmptyValuesType() == 2;
    }

    /**
     * The index the automatic marker style and colors follow: the point's own in a group whose
     * points vary their colors, else its series'.
     */
    public int getAutoMarkerIndex()
    {
        PlotGroup group = series.getPlotGroup();
        return group != null && group.isVaryColors() ? index : series.getIndex();
    }
}
