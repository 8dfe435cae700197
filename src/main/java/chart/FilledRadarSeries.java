package chart;

import app.chart.BackDrop;
import app.chart.RWLineBase;
import app.chart.Series;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;

/**
 * A filled radar series (chart type 12): the area enclosed by its points on the spokes, in the
 * series' fill and border; it has no markers.
 */
class FilledRadarSeries extends RadarSeries
{
	private Polygon polygon = new Polygon(0);

	FilledRadarSeries(ChartObject host)
	{
		super(host);
	}

	public boolean checkType(Series s)
	{
		return s.getType() == 12;
	}

	/** The points as for a radar line; the area runs through their centres. */
	public void layout(DeviceContextBase dc)
	{
		super.layout(dc);
		int size = getSize();
		polygon = new Polygon(size);
		for (int i = 0; i < size; i++)
		{
			Bounds r = getPointRect(i);
			polygon.xpoints[i] = r.midX();
			polygon.ypoints[i] = r.midY();
		}
		polygon.npoints = size;
	}

	public void draw(DeviceContextBase dc)
	{
		if (polygon.npoints < 3)
			return;
		BackDrop backDrop = m_series.getBackDrop();
		dc.setFill(backDrop.getFill().getBrush(ChartLimits.getSeriesAutoPaletteIndex(m_series.getIndex(), false)));
		dc.setPen(new RWLineBase.LinePen(backDrop.getLineStyle()));
		dc.polygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
	}

	protected void drawMarkers(DeviceContextBase dc)
	{
	}

	/** A hit inside the area selects the series. */
	protected void checkBodySelection(app.chart.SelectionInfo selectionInfo)
	{
		if (polygon.npoints > 2 && polygon.contains(selectionInfo.m_x, selectionInfo.m_y))
			selectionInfo.setNewSelectable(this);
	}

	public Polygon getImageMapPolygon()
	{
		return polygon.npoints > 2 ? polygon : null;
	}
}
