/*
 * Lays out and draws the bubbles of a series, and hit-tests them. Layout first finds the largest
 * size value among the points, then builds one circular polygon per point at its axis position and
 * centres its label there. These polygons are kept in bubbles, which draw, selection, the image
 * map and the selection region all read. Layout must therefore run before any of them; until it
 * does, the array is empty and they find nothing.
 */
package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PlotGroup;
import app.chart.RWLineBase;
import app.chart.SelectionInfo;
import app.chart.Series;
import chart.DataSource;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;
import com.mirafen.paint.RectRegion;
import com.mirafen.paint.ChartPolygon;
import com.mirafen.util.CellValue;

/**
 * A bubble series (chart type 9): a circle at each point's X and Y value whose area follows its
 * size value; the largest bubble of the series is a quarter of the plot's smaller side across at
 * a bubble scale of 100%.
 */
public class RadarSeriesInfo extends SeriesLayoutInfo
{
    /**
     * One polygon per laid-out point, indexed like the points; layout replaces it as a whole.
     */
    private ChartPolygon[] bubbles = new ChartPolygon[0];

    public RadarSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 9;
    }

    /** The size value of the point (the series' third values), 0 when it has none. */
    private double getBubbleValue(DataPoint point)
    {
        DataSource source = m_series.getChart().getDataSource();
        int series = m_series.getIndex();
        // A missing data source, or a point or series index outside its data, gives 0, so that
        // point gets no area.
        if (source == null || point.getIndex() < 0 || series >= source.getSeriesCount()
                || point.getIndex() >= source.getDataPointCount(series))
            return 0;
        // Value index 2 is the point's third value. Its magnitude is used, so a size of -4 sizes
        // like 4.
        CellValue size = source.getDataPointValue(series, point.getIndex(), 2);
        return size != null && size.isNumber() ? Math.abs(size.getNumber()) : 0;
    }

    @Override
    public void layout(DeviceContextBase dc)
    {
        AxisElement xAxis = getXAxis();
        AxisElement yAxis = getYAxis();
        PlotGroup group = m_series.getPlotGroup();
        int size = getSize();
        bubbles = new ChartPolygon[size];
        double largest = 0;
        for (int i = 0; i < size; i++)
            largest = Math.max(largest, getBubbleValue(getDataPoint(i)));
        int plotSide = Math.min(m_painter.getBaseChart().width, m_painter.getBaseChart().height);
        // For example, a 400 by 300 plot at a bubble scale of 150 gives 300 / 8 * 150 / 100 =
        // 56.25.
        double maxRadius = plotSide / 8.0 * (group != null ? group.getBubbleSize() : 100) / 100.0;
        for (int i = 0; i < size; i++)
        {
            DataPoint point = getDataPoint(i);
            int x = xAxis.getPointOfValue(point.getXValue(), false);
            int y = yAxis.getPointOfValue(point.getYValue(), false);
            // The radius grows with the square root of the share of the largest size, so area
            // follows size. With maxRadius 50, a size of 25 against a largest of 100 gives 50 *
            // 0.5 = 25. If every size is 0, every radius is 0.
            int radius = largest > 0 ? (int) Math.round(maxRadius * Math.sqrt(getBubbleValue(point) / largest)) : 0;
            bubbles[i] = CircularSeriesInfo.makeSlice(x, y, radius, 0, 0, 360);
            getPointLabelInfo(i).layoutCentered(dc, x, y);
        }
    }

    @Override
    public void draw(DeviceContextBase dc)
    {
        for (int i = 0; i < bubbles.length; i++)
        {
            if (bubbles[i] == null)
                continue;
            BackDrop backDrop = getDataPoint(i).getBackDropImpl();
            dc.setFill(backDrop.getFill().getBrush(ChartLimits.getSeriesAutoPaletteIndex(m_series.getIndex(), false)));
            dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
            dc.polygon(bubbles[i].xpoints, bubbles[i].ypoints, bubbles[i].npoints);
        }
    }

    /** A hit on a bubble selects the series, or, when it is selected already, that point. */
    @Override
    protected void checkBodySelection(SelectionInfo selectionInfo)
    {
        // Runs from the last bubble to the first, so the one drawn on top wins a hit where bubbles
        // overlap.
        for (int i = bubbles.length; i-- > 0; )
        {
            if (bubbles[i] != null && bubbles[i].contains(selectionInfo.m_x, selectionInfo.m_y))
            {
                compareGUISelection(selectionInfo, getPointInfo(i));
                return;
            }
        }
    }

    @Override
    public Polygon getImageMapPolygon(int layoutIndex)
    {
        // An index past the laid-out bubbles, as before layout, gives no polygon.
        return layoutIndex < bubbles.length ? bubbles[layoutIndex] : null;
    }

    @Override
    public void getSelectionRgn4DataPoint(RectRegion region, int layoutIndex)
    {
        if (layoutIndex < bubbles.length && bubbles[layoutIndex] != null)
            SelectionInfo.addRectRegion(region, bubbles[layoutIndex].getBounds());
    }
}
