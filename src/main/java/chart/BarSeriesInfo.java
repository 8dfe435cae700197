package chart;

import app.chart.Series;

/**
 * A pie (chart type 6): one series drawn as full slices round the centre.
 */
public class BarSeriesInfo extends CircularSeriesInfo
{
    public BarSeriesInfo(ChartObject painter)
    {
        super(painter);
    }

    @Override
    public boolean checkType(Series series)
    {
        return series.getType() == 6;
    }
}
