package chart;

import app.chart.Series;

/**
 * A ring of a doughnut (chart type 7): the slices of one series between two radii; the
 * series lie one ring outside the other round the group's hole.
 */
public class AreaSeriesInfo extends CircularSeriesInfo
{
    public AreaSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 7;
    }

    /** A ring is drawn between its inner radius (its share of the outer one) and its outer radius. */
    void setRing(int centerX, int centerY, int innerRadius, int outerRadius)
    {
        setCircle(centerX, centerY, outerRadius, outerRadius > 0 ? innerRadius / (double) outerRadius : 0);
    }
}
