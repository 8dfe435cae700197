package chart3d;

import chart.ChartObject;
import chart.YAxisGroup;

/**
 * STAND-IN for the three-dimensional chart renderer, which is not part of this code: a 3-D chart
 * with axes (column, bar, line, area and the like) is laid out and drawn as its flat form, with
 * the plain axes of YAxisGroup and no depth or perspective.
 */
public class Layout3D extends YAxisGroup
{
    public Layout3D(ChartObject painter)
    {
        super(painter);
    }

    /** The chart types with axes, drawn in 3-D. */
    @Override
    public boolean checkType(short chartType)
    {
        switch (chartType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                return do3Dimensional();
            default:
                return false;
        }
    }
}
