package chart3d;

import chart.ChartObject;
import chart.CombinedChart;

/**
 * STAND-IN for the three-dimensional chart renderer, which is not part of this code: a 3-D chart
 * without axes (pie, doughnut, pie of pie) is laid out and drawn as its flat form by
 * CombinedChart, with no depth or tilt.
 */
public class NoAxes3DLayout extends CombinedChart
{
    public NoAxes3DLayout(ChartObject painter)
    {
        super(painter);
    }

    /** The chart types without axes, drawn in 3-D. */
    @Override
    public boolean checkType(short chartType)
    {
        switch (chartType)
        {
            case 6:
            case 7:
            case 10:
                return do3Dimensional();
            default:
                return false;
        }
    }
}
