package chart;

import app.chart.ChartModel;
import app.chart.FormattedChartItem;
import app.chart.Plot;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;

/**
 * A line of a chart group that its plot owns, such as the drop and high-low lines of a stock
 * style: a line item, hidden until it is shown.
 */
public class LineFormat extends FormattedChartItem
{
    private Plot plot;

    public LineFormat(Plot plot)
    {
        this.plot = plot;
        reset();
    }

    /** The plot is not set here; sharedCopy maps it to the copy's plot. */
    protected LineFormat(LineFormat copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new LineFormat(this, context);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        plot = (Plot) CopyUtil.getDstCopy(((LineFormat) source).plot, context);
        super.sharedCopy(source, context);
    }

    @Override
    protected ChartModel getChart()
    {
        return plot.getChart();
    }

    /** Back to the default: no line. */
    public void reset()
    {
        m_line.setNone();
    }
}
