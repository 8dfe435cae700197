package chart;

import app.chart.BackDrop;
import app.chart.ChartModel;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/** A wall or the floor of a three-dimensional plot: a fill and a border. */
public class PlotWall extends BackDrop
{
    public PlotWall(ChartModel chart)
    {
        super(chart);
    }

    protected PlotWall(PlotWall copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new PlotWall(this, context);
    }
}
