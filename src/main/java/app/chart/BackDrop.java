package app.chart;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;

/**
 * The fill and border of a chart area (the plot, a series or a point, the walls and floor, the
 * up and down bars of a stock chart): a line item with a fill.
 */
public class BackDrop extends FormattedChartItem
{
    private ChartModel chart;
    /** The fill. */
    public FillFormat m_fill;

    public BackDrop(ChartModel chart)
    {
        super();
        this.chart = chart;
        m_fill = new FillFormat(chart);
    }

    /** m_fill is not created here; sharedCopy clones it from the source. */
    protected BackDrop(BackDrop copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new BackDrop(this, context);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        BackDrop copy = (BackDrop) source;
        chart = (ChartModel) CopyUtil.getDstCopy(copy.chart, context);
        m_fill = (FillFormat) CopyUtil.clone(copy.m_fill, context);
        super.sharedCopy(source, context);
    }

    @Override
    protected ChartModel getChart()
    {
        return chart;
    }

    public FillFormat getFill()
    {
        return m_fill;
    }

    /** A backdrop registers no part of its own with the chart's format; the floor does (C.PlaneBackDrop). */
    protected void registerWith(chart.ChartFormat chartFormat)
    {
    }
}
