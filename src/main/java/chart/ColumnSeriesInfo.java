package chart;

import app.chart.BackDrop;
import app.chart.RWLineBase;
import app.chart.Series;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;

/**
 * An area series (chart type 2): one filled polygon whose top edge runs through the values and
 * whose bottom edge is the value axis' crossing line. The polygon holds room for two points per
 * value on each edge, as the bands of BandPlot use it.
 */
public class ColumnSeriesInfo extends SeriesLayoutInfo
{
    /** The outline of the area: the top edge forward, then the bottom edge back. */
    Polygon polygon = new Polygon(0);

    public ColumnSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 2;
    }

    @Override
    public void init(Series series)
    {
        super.init(series);
        polygon = new Polygon(4 * getSize());
    }

    /** The top edge through each value, the bottom edge along the crossing of the value axis. */
    @Override
    public void layout(DeviceContextBase dc)
    {
        AxisElement xAxis = getXAxis();
        AxisElement yAxis = getYAxis();
        PlotValues values = getPlotValues();
        int size = getSize();
        int base = yAxis.getPointOfValue(0, false);
        polygon.npoints = 2 * size;
        for (int i = 0; i < size; i++)
        {
            PlotValue value = values.getValue(i);
            int x = xAxis.getPointOfValue(value.getXValue(), false);
            int y = yAxis.getPointOfValue(value.getYValue(), false);
            polygon.xpoints[i] = x;
            polygon.ypoints[i] = y;
            polygon.xpoints[2 * size - 1 - i] = x;
            polygon.ypoints[2 * size - 1 - i] = base;
            getPointLabelInfo(i).layoutAt(dc, x, y, 0);
        }
    }

    /** The area in the series' fill and border. */
    @Override
    public void draw(DeviceContextBase dc)
    {
        if (polygon.npoints < 3)
            return;
        BackDrop backDrop = m_series.getBackDrop();
        dc.setFill(backDrop.getFill().getBrush(ChartLimits.getSeriesAutoPaletteIndex(m_series.getIndex(), false)));
        dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
        dc.polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
    }

    /** A hit inside the area selects the series. */
    @Override
    protected void checkBodySelection(app.chart.SelectionInfo selectionInfo)
    {
        if (polygon.npoints > 2 && polygon.contains(selectionInfo.m_x, selectionInfo.m_y))
            selectionInfo.setNewSelectable(this);
    }

    @Override
    public Polygon getImageMapPolygon()
    {
        return polygon.npoints > 2 ? polygon : null;
    }
}
