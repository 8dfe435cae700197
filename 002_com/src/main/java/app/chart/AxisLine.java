package app.chart;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;

/** A line of an axis: the axis line itself or its major or minor grid lines. */
public class AxisLine extends FormattedChartItem
{
    private ChartModel chart;

    public AxisLine(ChartModel chart, boolean visible)
    {
        super();
        this.chart = chart;
        setVisible(visible);
    }

    protected AxisLine(AxisLine copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new AxisLine(this, context);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        chart = (ChartModel) CopyUtil.getDstCopy(((AxisLine) source).chart, context);
        super.sharedCopy(source, context);
    }

    @Override
    ChartModel getChart()
    {
        return chart;
    }
}
