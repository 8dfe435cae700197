package chart;

/**
 * An object that holds a chart.
 */
public interface ChartHolder
{
    ChartModel getChart();
}
