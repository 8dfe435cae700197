package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PointLabelGroup;
import app.chart.RWLineBase;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;

/**
 * The layout of a series drawn against the axes of a YAxisGroup (lines, columns, bands): the
 * layouts of the series' category (X) and value (Y) axes, which the chart's layout keeps for the
 * Y axis the series is drawn on, the painter's clip rectangle, and the pen of the line to a point.
 */
public abstract class SeriesLayoutInfo extends PointLabelGroup
{
    protected SeriesLayoutInfo(ChartObject painter)
    {
        super(painter);
    }

    AxisElement getXAxis()
    {
        return getAxesLayout().getLabelInfo(m_series);
    }

    AxisElement getYAxis()
    {
        return getAxesLayout().getTitleInfo(m_series);
    }

    Bounds getClipBounds()
    {
        return m_painter.getClipBoundsRect();
    }

    /**
     * The series' trend lines, each through the points its fit gives (getNumTrendLinePoints a gap
     * along the category axis), forecasts past the axis's ends included; a trend line is not hit
     * tested. The labels of the points are drawn by the chart (ChartSeriesContainer.drawSeriesLabels).
     */
    @Override
    protected void drawInfo(DeviceContextBase dc, app.chart.SelectionInfo selectionInfo)
    {
        int count = m_series.getTrendLineCount();
        if (dc == null || count == 0)
            return;
        AxisElement xAxis = getXAxis();
        AxisElement yAxis = getYAxis();
        // On a category axis a trend line's x is the category's position from 0, not its number.
        double categoryShift = ((ChartModel) getChart()).isXValueScale() ? 0 : 1;
        for (int t = 0; t < count; t++)
        {
            TrendLine trendLine = m_series.getTrendLineImpl(t);
            PlotValues values = trendLine.getPlotValues(xAxis.getNumTrendLinePoints());
            if (values == null || values.getSize() < 2)
                continue;
            m_painter.setPenOrAuto(dc, new RWLineBase.LinePen(trendLine.m_line), trendLine.getAutoPaletteIndex(), trendLine.getAutoLineWidth());
            for (int i = 0; i < values.getSize(); i++)
            {
                PlotValue value = values.getValue(i);
                double y = value.getYValue();
                if (Double.isNaN(y))
                    continue;
                int px = xAxis.getPointOfValue(value.getXValue() + categoryShift, true);
                int py = yAxis.getPointOfValue(y, true);
                if (i == 0 || Double.isNaN(values.getValue(i - 1).getYValue()))
                    dc.moveTo(px, py);
                else
                    dc.lineTo(px, py);
            }
        }
    }

    /** Selects the pen of the line that runs to the point: the point's own line, or the series'. */
    void setLinePath(DeviceContextBase dc, DataPoint point)
    {
        BackDrop backDrop = point.hasBackDrop() ? point.getBackDropImpl() : m_series.getBackDrop();
        dc.setPen(linePen(backDrop.getLineStyle()));
    }

    private YAxisGroup getAxesLayout()
    {
        return (YAxisGroup) m_painter.getBaseChart();
    }
}
