package chart;

import app.chart.Series;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;

/**
 * A radar series (chart type 11): a line through its points, closed round the radar, each point
 * on the spoke of its category at the distance of its value from the centre, with markers.
 */
class RadarSeries extends LineSeriesRenderer
{
	RadarSeries(ChartObject host)
	{
		super(host);
	}

	public boolean checkType(Series s)
	{
		return s.getType() == 11;
	}

	/** Each point on its category's spoke of the radar of the series' axes. */
	public void layout(DeviceContextBase dc)
	{
		app.chart.RadarGroup radar = ((RadarAxesGroup) m_painter.getBaseChart()).getAxisFor(m_series);
		PlotValues plotValues = getPlotValues();
		CellPoint point = new CellPoint();
		for (int i = 0; i < getSize(); i++)
		{
			PlotValue value = plotValues.getValue(i);
			int category = (int) Math.round(value.getXValue()) - 1;
			RadialAxis spoke = radar.getGroup(Math.max(0, category));
			spoke.computeRadialPoint(point, value.getYValue(), true);
			layoutMarker(dc, i, point.x, point.y);
			getPointLabelInfo(i).layoutAt(dc, point.x, point.y, 0);
		}
	}

	/** The line closes round the radar: the first point is joined to the last. */
	Bounds getStartRect(boolean valuesSkipped)
	{
		int size = getSize();
		return size > 2 ? getPointRect(size - 1) : null;
	}
}
