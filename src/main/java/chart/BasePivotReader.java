package chart;

/**
 * The chart API as its callers see it: ChartApi gives it, with the getters and setters of the
 * chart's type, axes, series, points, labels, legend and formats.
 */
public interface BasePivotReader
{
}
