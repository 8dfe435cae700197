package chart;

import app.chart.BackDrop;
import app.chart.PlotGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * The up or down bars of a stock chart group (the bars between the open and close values): a
 * fill and border that belongs to the group.
 */
public class StockBars extends BackDrop
{
    public StockBars(PlotGroup group)
    {
        super(group.getChart());
    }

    protected StockBars(StockBars copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new StockBars(this, context);
    }

    /** Back to the default bars: an automatic fill and border. */
    public void reset()
    {
        init(true);
    }

    /** An automatic fill and border, or none. */
    public void init(boolean automatic)
    {
        if (automatic)
            m_fill.setAuto();
        else
            m_fill.setNone();
        m_line.resetTo(automatic);
    }
}
