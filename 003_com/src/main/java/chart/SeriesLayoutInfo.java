package chart;

import app.chart.BackDrop;
import app.chart.DataPoint;
import app.chart.PointLabelGroup;
import app.chart.RWLineBase;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DC;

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

    /** Selects the pen of the line that runs to the point: the point's own line, or the series'. */
    void setLinePath(DC dc, DataPoint point)
    {
        BackDrop backDrop = point.hasBackDrop() ? point.getBackDropImpl() : m_series.getBackDrop();
        dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
    }

    private YAxisGroup getAxesLayout()
    {
        return (YAxisGroup) m_painter.getBaseChart();
    }
}
