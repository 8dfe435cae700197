package app.chart;

// SKELETON-H9
public interface ChartListener
{
}
