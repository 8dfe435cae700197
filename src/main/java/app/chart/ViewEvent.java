package app.chart;

import java.util.EventObject;

/**
 * A change of the selection or view of a chart view; the source is the view.
 */
public class ViewEvent extends EventObject
{
    public ViewEvent(ChartView view)
    {
        super(view);
    }

    public ChartView getChartView()
    {
        return (ChartView) getSource();
    }
}
