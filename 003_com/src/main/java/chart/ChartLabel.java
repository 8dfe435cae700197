package chart;

/**
 * The chart label of the chart package: the text format of a chart part (app.chart.ChartLabel)
 * held by a chart.ChartModel.
 */
public class ChartLabel extends app.chart.ChartLabel
{
    /** The chart that holds the label. */
    final ChartModel chartModel;

    public ChartLabel(ChartModel model)
    {
        super(model);
        chartModel = model;
    }
}
