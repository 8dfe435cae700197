package chart;

import java.util.EventObject;

/**
 * A change of a chart, sent to its view listeners; the source is the chart.
 */
public class ChartSourceEvent extends EventObject
{
    public ChartSourceEvent(ChartModel chart)
    {
        super(chart);
    }

    public ChartModel getChartModel()
    {
        return (ChartModel) getSource();
    }
}
