package chart;

import app.chart.PointInfo;

/**
 * A laid-out point of a column or bar series, which knows whether its column runs the reverse
 * way (a negative value: down, or to the left for a bar); its data label is placed at the end
 * the column runs to.
 */
public class ReversibleSeriesInfo extends PointInfo
{
    /** The column of the point runs the reverse way. */
    public boolean m_bReverseLayout;
}
