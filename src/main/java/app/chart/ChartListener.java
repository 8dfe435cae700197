package app.chart;

/**
 * Registered with a chart model to be told of changes to its parts; chart views are.
 */
public interface ChartListener
{
    void axisChanged(ChartElement element);

    void chartChanged(ChartElement element);

    void dataChanged(ChartElement element);

    void dataPointChanged(ChartElement element);

    void legendChanged(ChartElement element);

    void plotChanged(ChartElement element);

    void seriesChanged(ChartElement element);

    void titleChanged(ChartElement element);

    void modified();
}
