package chart;

import app.chart.BackDrop;
import app.chart.PlotGroup;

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
}
