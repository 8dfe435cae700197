package chart;

import app.chart.DataPoint;
import app.chart.FillFormat;
import app.chart.LineStyle;
import app.chart.Series;
import app.chart.SeriesMarkerData;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;

/**
 * The legend entry of one point of a single-series legend (type 2), as a pie or a chart that
 * varies its colours by point shows: the point's category, and a key in the point's format.
 */
public class DataPointLegendItem extends LegendItem
{
    private Series series;
    private int pointIndex;

    public DataPointLegendItem(Series series, int pointIndex)
    {
        this.series = series;
        this.pointIndex = pointIndex;
    }

    protected DataPointLegendItem(DataPointLegendItem other, UndoContext context)
    {
        super(other, context);
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return new DataPointLegendItem(this, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        super.copy(value, context);
        DataPointLegendItem other = (DataPointLegendItem) value;
        series = (Series) ChartLimits.getDstCopy(other.series, context);
        pointIndex = other.pointIndex;
    }

    private DataPoint getPoint()
    {
        return series.getDataPointImpl(pointIndex);
    }

    public int getAutoLineWidth()
    {
        return getPoint().getBackDropImpl().getLineStyle().getWeight();
    }

    public int getAutoMarkerIndex()
    {
        return getPoint().getAutoMarkerIndex();
    }

    /**
     * The point's automatic colour as its slice or column is drawn: its own in a group whose
     * points vary their colours, else its series' (DataPoint.getAutoMarkerIndex).
     */
    public int getAutoPaletteIndex()
    {
        return ChartLimits.getSeriesAutoPaletteIndex(getPoint().getAutoMarkerIndex(), false);
    }

    public int getIndexForFile()
    {
        return pointIndex;
    }

    public FillFormat getFill()
    {
        return isKeyLine() ? null : getPoint().getBackDropImpl().getFill();
    }

    public LegendLayout getLegend()
    {
        return series.getAxisRange();
    }

    public SeriesMarkerData getMarker()
    {
        return getPoint().getMarker();
    }

    public LineStyle getLineStyle()
    {
        return getPoint().getBackDropImpl().getLineStyle();
    }

    public short getType()
    {
        return 2;
    }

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
        return isKeyLine() && !getMarker().isNone();
    }

    /** The point's category label (its number when the categories have none). */
    public NumberFormatBuffer valueToBuffer(NumberFormatBuffer buffer)
    {
        app.chart.ChartModel chart = series.getChart();
        DataSource source = chart.getDataSource();
        if (source != null)
        {
            Array levels = source.getAxisScaleValues((short) 0, 0, new Array(Array.class));
            if (levels.getSize() > 0)
            {
                Array first = (Array) levels.getObject(0);
                if (pointIndex < first.getSize() && first.getObject(pointIndex) != null)
                {
                    buffer.append(chart.formatValue((CellValue) first.getObject(pointIndex), null, chart.createBuffer()).toString());
                    return buffer;
                }
            }
        }
        buffer.append(String.valueOf(pointIndex + 1));
        return buffer;
    }
}
