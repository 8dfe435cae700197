package chart;

import app.chart.FillFormat;
import app.chart.LineStyle;
import app.chart.Series;
import app.chart.SeriesMarkerData;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;

/**
 * The legend entry of a series (type 1): its name, and a key in the series' format: a line
 * (with the markers) for line, scatter and radar series, else a box in the series' fill.
 */
public class SeriesLegendItem extends LegendItem
{
    private Series series;

    public SeriesLegendItem(Series series)
    {
        this.series = series;
    }

    protected SeriesLegendItem(SeriesLegendItem other, UndoContext context)
    {
        super(other, context);
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return new SeriesLegendItem(this, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        super.copy(value, context);
        series = (Series) ChartLimits.getDstCopy(((SeriesLegendItem) value).series, context);
    }

    public Series getSeries()
    {
        return series;
    }

    /** The width of an automatic line: the series' line weight as set, 0 for the default. */
    public int getAutoLineWidth()
    {
        return series.getBackDrop().getLineStyle().getWeight();
    }

    public int getAutoMarkerIndex()
    {
        return series.getIndex();
    }

    public int getAutoPaletteIndex()
    {
        return ChartLimits.getSeriesAutoPaletteIndex(series.getIndex(), false);
    }

    /** The series' index, as a chart file numbers legend entries. */
    public int getIndexForFile()
    {
        return series.getIndex();
    }

    public FillFormat getFill()
    {
        return isKeyLine() ? null : series.getBackDrop().getFill();
    }

    public LegendLayout getLegend()
    {
        return series.getAxisRange();
    }

    public SeriesMarkerData getMarker()
    {
        return series.m_marker;
    }

    public LineStyle getLineStyle()
    {
        return series.getBackDrop().getLineStyle();
    }

    public short getType()
    {
        return 1;
    }

    /** Line (1), scatter (8) and radar (11) series show a line as their key. */
    public boolean isKeyLine()
    {
        short type = series.getType();
        return type == 1 || type == 8 || type == 11;
    }

    public boolean isKeyWide()
    {
        return isKeyLine();
    }

    public boolean usesMarkers()
    {
        return isKeyLine() && !series.m_marker.isNone();
    }

    public NumberFormatBuffer valueToBuffer(NumberFormatBuffer buffer)
    {
        buffer.append(series.getName());
        return buffer;
    }
}
