package chart;

import app.chart.Series;
import app.chart.DataPoint;

import app.chart.SelectionInfo;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Polygon;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.Array;

/**
 * Draws a series as a line through point markers. Each point keeps one Bounds in points, indexed
 * the same as getSize(); init resizes the array to match.
 */
class LineSeriesRenderer extends SeriesLayoutInfo {
	private Array points;
	
	
	/**
	 * Checks whether the series type is drawn by this renderer.
	 * @param s	The series.
	 * @return true if the series type is handled here.
	 */
	public boolean checkType(Series s) {
		
		short type = s.getType();
		return type == 1 || type == 8;

	}
    /**
     * Creates a line series renderer.
     */
    LineSeriesRenderer(ChartObject host) {
        super(host);
        points = new Array(Bounds.class);
    }

	/**
	 * Adds the bounds of the visible point markers to the plot paint rectangle.
	 * @param plotAlignmentBounds	The rectangle to extend.
	 */
	public void add2PlotPaintRect(Bounds plotAlignmentBounds) {

		super.add2PlotPaintRect(plotAlignmentBounds);

		int x18 = m_painter.m_iX18;
		int y18 = m_painter.m_iY18;

		Bounds clip = getClipBounds();
		Bounds pointRect = null;
		int i = getSize();
		while (i-- > 0) {
			pointRect = getPointRect(i);

			if (pointRect.intersects(clip)) {
				// The rectangle is widened only for the union and then shrunk back, so the stored
				// point bounds stay unchanged for drawing and hit testing.
				pointRect.grow(x18, y18);
				plotAlignmentBounds.add(pointRect);
				pointRect.grow(-x18, -y18);
			}
		}
	}
	
	public void draw(DeviceContextBase dc) {
		// Render the line
		Bounds source = null;
		// With skipping on, every model point is visited, but only plottable ones use up a layout
		// index. A non-plottable point clears source, which breaks the line so no segment joins
		// across the gap.
		if ( isEmptyValuesSkipped() ) {
			int pos = 0;
			int size = m_series.getDataPointCount();
		    source = getStartRect(true);

			for(int i = 0; i < size; i++) {
			    DataPoint dataPoint = getDataPointFromModel(i);

				if (dataPoint.isPlottable()) {
					source = drawSegment(dc, source, pos++);
				} else
				    source = null;
			}
		} else {
		    source = getStartRect(false);
			for(int i = 0; i < getSize(); i++) {
				source = drawSegment(dc, source, i);
			}
		}

		
	}
	

	public Polygon getImageMapPolygon(int i) {
		Bounds b = m_painter.getGlobalRectangle(getPointRect(i));
		// Each side grows by half the shortfall, so small markers get at least an m_iX144 by
		// m_iY144 hot spot. For example, width 40 with m_iX144 100 grows by 30 per side to 100.
		// Larger markers are left as they are.
		int xOffset = m_painter.m_iX144 - b.width;
		int yOffset = m_painter.m_iY144 - b.height;
		b.grow(
		    ClampUtil.MathUtil.max(xOffset / 2, 0),
			ClampUtil.MathUtil.max(yOffset / 2, 0));
		Polygon polygon = b.createPolygon();
		// Release only after the polygon is built, because b is the painter's shared global
		// rectangle.
		m_painter.releaseGlobalRectangle();
		return polygon;
	}
	
	/**
	 * Builds a band around the line. The upper edge runs forward at index i and the lower edge
	 * runs back from 2n-1. With 3 points the upper edge is at 0,1,2 and the lower at 5,4,3.
	 */
	public Polygon getImageMapPolygon() {
		Polygon polygon = new Polygon(getSize() * 2);
		int y = getSize() * 2 - 1;

		Bounds b;
		int x;
		int y1;
		int y2;

		for(int i = 0; i < getSize(); i++) {
			b = getPointRect(i);

			x = b.midX();

			y1 = b.midY() - m_painter.m_iY72;
			y2 = b.midY() + m_painter.m_iY72;

			polygon.xpoints[i] = x;
			polygon.xpoints[y] = x;

			polygon.ypoints[i] = y1;
			polygon.ypoints[y--] = y2;

		}

		return polygon;
	}
	
	public void init(Series s) {
		super.init(s);

		int newSize = getSize();

		ChartObject.resizeArray(points, newSize);

	}
	
	public void layout(DeviceContextBase dc) {
		AxisElement z = getXAxis();
		AxisElement y = getYAxis();

		int x;
		int yPos;

		PlotValues plotValues = getPlotValues();
		PlotValue value;

		for(int i = 0; i < getSize(); i++) {
			value = plotValues.getValue(i);

			x = z.getPointOfValue(value.getXValue(), false);
			yPos = y.getPointOfValue(value.getYValue(), false);

			layoutMarker(dc, i, x, yPos);

			getPointLabelInfo(i).layoutAt(dc, x, yPos, 0);
		}
	}

	/**
	 * Sizes the marker rectangle of a point in the plot layout.
	 * @param dc			The device context.
	 * @param i				The zero based index of the point.
	 * @param x				The x position of the point specified in plot coordinates.
	 * @param y				The y position of the point specified in plot coordinates.
	 */
	public void layoutMarker(DeviceContextBase dc, int i, int x, int y) {
		Bounds r  = getPointRect(i);
		DataPoint dataPoint = getDataPoint(i);

		// Interpolated points get an empty marker rectangle, which still gives the line a
		// position.
		if (dataPoint.isInterpolatedPlotValue())
			MarkerPainter.sizeEmpty(r, x, y);
		else
			MarkerPainter.size(dc, dataPoint.getMarker(), r, dataPoint.getAutoMarkerIndex(), x, y, -1);
	}

	void hitTestLines(SelectionInfo od) {
		Bounds source = null;
		if ( isEmptyValuesSkipped() ) {
			int pos = 0;
			int size = m_series.getDataPointCount();
		    source = getStartRect(true);
			for(int i = 0; i < size; i++) {
			    DataPoint dataPoint = getDataPointFromModel(i);

				if (dataPoint.isPlottable()) {
					source = hitTestSegment(od, source, pos++);
					// A null result means the segment was hit, so the first hit ends the search.
					if (source == null)
						return;
				} else
				    source = null;
			}
		} else {
			source = getStartRect(false);
			for(int i = 0; i < getSize(); i++) {
				source = hitTestSegment(od, source, i);
				if (source == null)
					return;
			}
		}
	}

	/** A hit on the line selects the series. */
	protected void checkBodySelection(SelectionInfo od) {
		hitTestLines(od);
	}

	/** A hit on a marker selects the point. */
	protected void checkMarkerSelection(SelectionInfo od) {
		hitTestPoints(od);
	}

	void hitTestPoints(SelectionInfo od) {
		Bounds r;
		for(int i = 0; i < getSize(); i++) {
			r = getPointRect(i);
			if (r.contains(od.m_x, od.m_y)) {
				compareGUISelection(od, getPointInfo(i));
				break;
			}
		}
	}

	protected void drawMarkers(DeviceContextBase dc) {
		
		Bounds r;
		Bounds clip = getClipBounds();
		MarkerPainter globalMarkerPainter = m_painter.getGlobalMarkerPainter();
		
		for(int i = 0; i < getSize(); i++) {
			
			r = getPointRect(i);
			if (r.intersects(clip)) {
				DataPoint dataPoint = getDataPoint(i);
				if (!dataPoint.isInterpolatedPlotValue()) {
					globalMarkerPainter.draw(
					    dc, dataPoint.getMarker(),
					    r, dataPoint.getAutoMarkerIndex());
				}
			}
			
		}
		
	}

	Bounds getPointRect(int i) {
		return (Bounds)points.getObject(i);
	}

	Bounds getStartRect(boolean valuesSkipped) {
		// A null start means the first point draws no segment into itself.
		return null;
	}

	int getMidYForCategory(int category) {
		int index = getLayoutIndexOfDataPointAtCategory(category);

		if (index != -1) {
			Bounds r = getPointRect(index);
			return r.midY();
		}

		// Returns -1 when no point exists at the category.
		return index;

	}

	int getMidY(int i) {
		return i >= getSize() ? -1 : getPointRect(i).midY();
	}

	int getMidX(int i) {
		return i >= getSize() ? -1 : getPointRect(i).midX();
	}

	private Bounds hitTestSegment(SelectionInfo od, Bounds source, int i) {
		Bounds target = getPointRect(i);

		// A hit on the segment is credited to its end point i.
		if (source != null &&
		    ClampUtil.MathUtil.isPointOnLine(source.midX(), source.midY(),
		    						target.midX(), target.midY(),
		                            od.m_x, od.m_y)) { 
			compareGUISelection(od, getPointInfo(i));
			return null;
		}

		return target;
	}

	/**
	 * Skipping applies only when the empty-value type is 0 and the series really has missing
	 * points.
	 */
	private boolean isEmptyValuesSkipped() {
		return getPlot().getEmptyValuesType() == 0 &&
			isMissingDataPoints();
	}
	
    private Bounds drawSegment(DeviceContextBase dc, Bounds source, int i) {
	    
	    Bounds dest = getPointRect(i);
	    
		if (source != null) {
			// The line style comes from the destination point of the segment.
			setLinePath(dc, getDataPoint(i));
			dc.drawLine(source.midX(), source.midY(), dest.midX(), dest.midY());			
		}
		return dest;
	}

	/**
	 * Adds the rectangles of all points to the selection region.
	 *
	 * @param rgn	The RectRegion.
	 */
	public void getSelectionRgn(RectRegion rgn) {
		SelectionInfo.addRectsRegion(rgn, points);

	}

	/**
	 * Adds the rectangle of a single point to the selection region.
	 *
	 * @param rgn	The RectRegion.
	 * @param point					The index of the point to return selection regions for.
	*/
	 public void getSelectionRgn4DataPoint(RectRegion rgn, int point) {
		Bounds r = getPointRect(point);

		SelectionInfo.addRectRegion(rgn, r);
	 }

}
