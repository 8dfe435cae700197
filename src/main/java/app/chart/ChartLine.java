package app.chart;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;

/** A line of the chart: an axis line, its major or minor grid lines, the leader lines of data labels. */
public class ChartLine extends FormattedChartItem
{
    private ChartModel chart;

    public ChartLine(ChartModel chart, boolean visible)
    {
        super();
        this.chart = chart;
        setVisible(visible);
    }

    protected ChartLine(ChartLine copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new ChartLine(this, context);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        chart = (ChartModel) CopyUtil.getDstCopy(((ChartLine) source).chart, context);
        super.sharedCopy(source, context);
    }

    @Override
    protected ChartModel getChart()
    {
        return chart;
    }
}
