/*
 * Paints a chart, and hit-tests its parts when no device context is given, as the top element that
 * owns the chart model, the view and the parts drawn inside them. initComponents builds the plot
 * layout from the model's chart type. applyLayout places the title, legend and plot in auto or
 * model-driven mode, and drawChart paints the plot, title, legend, pivot items and overlay in that
 * order. Change notifications only set pending layout and repaint flags. applyPendingLayout and
 * flushInvalidation consume those flags later. Scratch objects come from stack-like pools: each
 * getGlobal call must be matched by a release call in reverse order, and each inset must be
 * followed by an outset, because both change shared state.
 */
package chart;

import app.chart.ChartSeriesContainer;

import app.chart.ChartLabel;

import com.mirafen.spreadsheet.ChartSeriesModel;

import app.chart.LocationModel;

import app.chart.BackDrop;

import app.chart.Plot;
import app.chart.TextLabel;

import app.chart.ChartElement;
import app.chart.ChartView;
import app.chart.ElementFormat;
import app.chart.SelectionInfo;
import chart3d.Layout3D;
import chart3d.NoAxes3DLayout;
import com.mirafen.CellException;
import com.mirafen.paint.Font;
import com.mirafen.paint.Pen;
import com.mirafen.util.Array;
import com.mirafen.util.CharBuffer;

/**
 * The chart's outer bounds are the x, y, width and height inherited from ChartElement; inset and
 * outset shrink and restore them in place.
 */
public class ChartObject extends ChartElement
implements com.mirafen.drawing.ClientPainter
{
	/**
	 * Handed to the device context for each draw and restored afterwards; starts at 100, and
	 * setScale marks the metrics so cacheMetrics measures them again.
	 */
	private int scale;
	/**
	 * Built the first time scaledContext needs it, then reused by every later draw with a new
	 * device context and resolution; disposed at the end of each drawChart.
	 */
	private com.mirafen.drawing.ScaledDrawContext scaledDrawContext = null;

	public ChartObject(ChartModel chartModel, ChartView chartView)
	{
		super(null);

		this.chartModel = chartModel;
		this.chartView = chartView;

		scale = 100;
		// -1 means no layout resolution, which needsPixelScaling treats as no scaling.
		resolutionX = resolutionY = -1;

		legend = new Legend(this);
		titleElement = new ChartTitleElement(this);

		// clipBounds is reset by each drawChart: copied from the device context when painting, and
		// set from the selection when hit testing.
		clipBounds = new com.mirafen.paint.LZ();
		buffer = new com.mirafen.util.FormattedTextBuffer();

		// Initialize pool of recycled objects.
		pointPool = new Array(cellPointClass != null ? cellPointClass :
			(cellPointClass = classForName("com.mirafen.paint.UI")));
		// Each pool is an Array typed by the class of its items; the static Class field is looked
		// up once through classForName and then reused by every later ChartObject.
		regionRectPool = new Array(regionRectClass != null ? regionRectClass :
			(regionRectClass = classForName("com.mirafen.paint.RegionRect")));
		rectanglePool = new Array(boundsClass != null ? boundsClass :
			(boundsClass = classForName("com.mirafen.paint.LZ")));
		arrayPool = new Array(arrayClass != null ? arrayClass :
			(arrayClass = classForName("com.mirafen.util.Array")));
		sizePool = new Array(extentClass != null ? extentClass :
			(extentClass = classForName("com.mirafen.paint.OZ")));

		fontManager = new FontManager();

		// initComponents reads plot, title and legend from the model and builds baseChart, so
		// chartModel must be set first; the two marks make the first draw measure the device and
		// lay out everything.
		initComponents();
		markLayoutDirty();
		markMetricsPending();
	}

	/**
	 * Paints with no selection info passed to the parts.
	 */
	public void draw(com.mirafen.paint.DeviceContextBase dc)
	{
		drawChart(dc, (SelectionInfo)null);
	}

	/** Draws the chart, or with no device context, tests its parts for the selection. */
	public void draw(com.mirafen.paint.DeviceContextBase dc, SelectionInfo info)
	{
		drawChart(dc, info);
	}

	/** The selection of the view, saved to be selected again once the view is restored. */
	public Object saveState()
	{
		// Returns a state even when there is no selection info, in which case nothing is saved
		// into it.
		SelectionState state = new SelectionState();
		SelectionInfo info = getSelectionInfo();
		if (info != null)
			state.save(info);
		// Marked the way endSelection marks its state before restoring after a chart type change.
		state.setTypeChanged(true);
		return state;
	}

	/** Selects again what saveState saved; a part that is gone leaves the selection as it is. */
	public void restoreState(SelectionState state)
	{
		try
		{
			SelectionInfo info = getSelectionInfo();
			if (info != null)
				state.restore(info);
		}
		catch (Throwable t)
		{}
	}

	public String formatRscString(int rscid, String arg1)
	{
		return formatRscString(rscid, arg1, null, null);
	}

	public String formatRscString(int rscid, String arg1, String arg2)
	{
		return formatRscString(rscid, arg1, arg2, null);
	}

	/**
	 * Resources are looked up by the view's group, so without a view every formatting overload
	 * returns null; the shorter overloads pass null for the missing arguments.
	 */
	public String formatRscString(int rscid, String arg1, String arg2, String arg3)
	{
		if (chartView != null)
		{
			return ChartResources.getResources(chartView.getGroup()).formatString(rscid, arg1, arg2, arg3);
		}
		return null;
	}

	public Array getGlobalArray()
	{
		return getGlobalArray(0);
	}

	/**
	 * The pool works as a stack: arrayIndex is the next free slot, and a new typed Array is added
	 * only when every existing one is taken. Items are reused, so a caller must release in reverse
	 * order of taking and must not keep the array afterwards.
	 */
	public Array getGlobalArray(int size)
	{
		if (arrayIndex >= arrayPool.getSize())
			arrayPool.add(new Array(copyableClass != null ? copyableClass :
				(copyableClass = ChartObject.classForName("com.mirafen.util.Copyable"))));
		Array a = (Array)arrayPool.getObject(arrayIndex++);
		a.setSize(size, false);
		return a;
	}

	/**
	 * Fills a pooled array of the source's size with the source's elements in order; release it
	 * like any other pooled array.
	 */
	public Array getGlobalArray(Array sourceArray)
	{
		int size = sourceArray.getSize();
		Array arr = getGlobalArray(size);
		for (int i=0; i<size; i++)
			arr.setObject(i, sourceArray.getObject(i));

		return arr;
	}

	/**
	 * Reset to 0,0 so the caller never sees a previous holder's values.
	 */
	public com.mirafen.paint.UI getGlobalPoint()
	{
		if (pointIndex >= pointPool.getSize())
			pointPool.add(new com.mirafen.paint.UI());
		com.mirafen.paint.UI point = (com.mirafen.paint.UI)pointPool.getObject(pointIndex++);
		point.set(0, 0);
		return point;
	}

	/**
	 * Same stack discipline as the array pool, with the item reset to all zeros.
	 */
	public com.mirafen.paint.RegionRect getGlobalRect()
	{
		if (regionRectIndex >= regionRectPool.getSize())
			regionRectPool.add(new com.mirafen.paint.RegionRect());
		com.mirafen.paint.RegionRect rect = (com.mirafen.paint.RegionRect)regionRectPool.getObject(regionRectIndex++);
		rect.set(0, 0, 0, 0);
		return rect;
	}

	public com.mirafen.paint.LZ getGlobalRectangle()
	{
		if (rectangleIndex >= rectanglePool.getSize())
			rectanglePool.add(new com.mirafen.paint.LZ());
		com.mirafen.paint.LZ rectangle = (com.mirafen.paint.LZ)rectanglePool.getObject(rectangleIndex++);
		rectangle.setBounds(0, 0, 0, 0);
		return rectangle;
	}

	/**
	 * Takes a pooled LZ and sets it to the given bounds; one releaseGlobalRectangle call returns
	 * it.
	 */
	public com.mirafen.paint.LZ getGlobalRectangle(com.mirafen.paint.Bounds copy)
	{
		com.mirafen.paint.LZ rectangle = getGlobalRectangle();
		rectangle.setBounds(copy);
		return rectangle;
	}

	public com.mirafen.paint.OZ getGlobalSize()
	{
		if (sizeIndex >= sizePool.getSize())
			sizePool.add(new com.mirafen.paint.OZ());
		com.mirafen.paint.OZ size = (com.mirafen.paint.OZ)sizePool.getObject(sizeIndex++);
		size.set(0, 0);
		return size;
	}

	public void releaseGlobalArray()
	{
		releaseGlobalArrays(1);
	}

	/**
	 * Only moves the index back; the objects stay in the pool for reuse. For example, with
	 * arrayIndex at 3, releasing 2 makes the next getGlobalArray hand out slot 1 again. count must
	 * equal the number taken since then.
	 */
	public void releaseGlobalArrays(int count)
	{
		arrayIndex -= count;
	}

	public void releaseGlobalPoint()
	{
		releaseGlobalPoints(1);
	}

	public void releaseGlobalPoints(int count)
	{
		pointIndex -= count;
	}

	public void releaseGlobalRect()
	{
		releaseGlobalRects(1);
	}

	public void releaseGlobalRects(int count)
	{
		regionRectIndex -= count;
	}

	public void releaseGlobalRectangle()
	{
		releaseGlobalRectangles(1);
	}

	public void releaseGlobalRectangles(int count)
	{
		rectangleIndex -= count;
	}

	public void releaseGlobalSize()
	{
		releaseGlobalSizes(1);
	}

	public void releaseGlobalSizes(int count)
	{
		sizeIndex -= count;
	}

	public FontManager getGlobalFontManager()
	{
		return fontManager;
	}

	public MarkerPainter getGlobalMarkerPainter()
	{
		if (markerPainter == null)
			markerPainter = new MarkerPainter();
		return markerPainter;
	}

	/**
	 * There is a single shared buffer, cleared on each call, so whatever the previous caller left
	 * in it is lost.
	 */
	public com.mirafen.util.FormattedTextBuffer getGlobalBuffer()
	{
		buffer.clear();
		return buffer;
	}

	/**
	 * One shared state, created on first use and reset on each call; beginSelection takes it for
	 * every draw.
	 */
	public SelectionState getGlobalSelection()
	{
		if (selectionState == null)
			selectionState = new SelectionState();
		selectionState.reset();
		return selectionState;
	}

	/**
	 * Reads width and height while the bounds are inset by m_iX72 and m_iY72, then restores them.
	 */
	public void getInnerSize(com.mirafen.paint.CellPoint size)
	{
		inset();
		size.x = width;
		size.y = height;
		outset();
	}

	/**
	 * Turns percentages of the inner size into absolute sizes. For example, an inner width of 333
	 * with cx 50 gives 333*50/100 = 166, since the integer division truncates.
	 */
	public void getInnerSizeFromPercent(com.mirafen.paint.Extent size)
	{
		com.mirafen.paint.UI innerSize = getGlobalPoint();
		getInnerSize(innerSize);

		size.cx = innerSize.x * size.cx / 100;
		size.cy = innerSize.y * size.cy / 100;
		releaseGlobalPoint();
	}

	public String getRscString(int rncid)
	{
		if (chartView != null)
		{
			return ChartResources.getResources(chartView.getGroup()).getString(rncid);
		}
		return null;
	}

	public int getScale()
	{
		return scale;
	}

	/**
	 * Text overlap is only adjusted under auto layout, and only when the model's extended features
	 * do not allow intersecting text.
	 */
	public boolean isAdjustTextIntersect()
	{
		return m_bAutoLayout && !chartModel.getExtendedFeatures().isAllowTextIntersect();
	}

	public void selectFontForLayout(com.mirafen.paint.DeviceContextBase dc, Font font)
	{
		dc.setFont(font);
	}
	/**
	 * The height is swapped into the label's Font only for the setFont call and put back right
	 * after, so the Font object ends with its own height.
	 */
	public void selectFontForLayout(com.mirafen.paint.DeviceContextBase dc, Font font, int height)
	{
		int oldHt = font.m_nHeight;
		font.m_nHeight = height;
		dc.setFont(font);
		font.m_nHeight = oldHt;
	}
	public void selectFontForLayout(com.mirafen.paint.DeviceContextBase dc, ChartLabel label, int height)
	{
		selectFontForLayout(dc,label.getFont(),height);
	}

	public void selectFontForLayout(com.mirafen.paint.DeviceContextBase dc, ChartLabel label)
	{
		selectFontForLayout(dc,label.getFont());
	}

	/*
	Sets the pixel resolution the chart is laid out for. While both values are
	set (not -1), drawing goes through a scaling draw context.
	*/
	public void setLayoutResolution(int x, int y)
	{
		resolutionX = x;
		resolutionY = y;
	}

	/**
	 * Metrics are marked pending so the next cacheMetrics measures them again.
	 */
	public void setScale(int scale)
	{
		this.scale = scale;
		markMetricsPending();
	}

	void addImageMapElement(com.mirafen.paint.DeviceContextBase dc)
	{
		// Marks the device context's current image map as the chart map, adds a chart child set to
		// this chart's coordinates, and makes that child the device context's image map.
		com.mirafen.paint.ImageMap elem = dc.getImageMap();
		elem.setType(ChartMapConstants.eChartMapElement);
		ChartMapConstants ce = new ChartMapConstants(ChartMapConstants.eChartElement);

		elem.addChild(ce);
		ce.setCoordinates(this);
		dc.setImageMap(ce);
	}

	void updateAutoLayoutFlag()
	{
		m_bAutoLayout = chartModel.isAutoLayout();
	}

	/**
	 * Only the vertical extent is checked, against the inset bounds.
	 */
	public boolean checkBestFitBounds(com.mirafen.paint.LZ r)
	{
		inset();
		boolean within = r.y >= y && r.bottom() <= bottom();
		outset();
		return within;
	}

	/**
	 * Moves r into the inset bounds, and clips it where it is too large. Horizontally, a too-wide
	 * r is clipped to the full width only when fillWidth is set. Otherwise it is shifted left to
	 * end at the right edge and then clamped to the left edge, so a wider r still extends past the
	 * right edge.
	 */
	void fitToDrawingArea(com.mirafen.paint.LZ r, boolean fillWidth, boolean tight)
	{
		inset();

		// Fit for width.
		if (fillWidth &&
			r.width > width)
		{
			r.x = x;
			r.width = width;
		}
		else
		{
			if (r.right() > right())
				r.x -= r.right()-right();
			if (r.x < x)
				r.x = x;
		}

		// With tight, the top limit is the inset top; otherwise it is the bottom of the subtitle
		// area plus m_iY72.
		int minTop = tight? y : getSubtitleArea().bottom() + m_iY72;
		// For example, with inset y 72, height 1000 and minTop 300, maxHt is 1000-228 = 772, so an
		// r of height 900 becomes y 300 and height 772.
		int maxHt = height-(minTop-y);
		if (r.height > maxHt)
		{
			r.y = minTop;
			r.height = maxHt;
		}
		else
		{
			if (r.bottom() > bottom())
				r.y -= r.bottom()-bottom();
			if (r.y < minTop)
				r.y = minTop;
		}

		outset();
	}

	/**
	 * A chart layout makes the plot and legend marks unneeded, because markLayoutDirty sets both.
	 * Likewise a whole-chart repaint makes the per-part repaint flags unneeded. The view is asked
	 * for an update in every case.
	 */
	void applyChangeFlags(PlotChangeEvent pce)
	{
		if (pce.isInitPlotLayout())
			baseChart.initPlotLayout();

		if (pce.isLayoutChart() )
		{
			if ( isPivotDisplayed() )
			{
				// pivot UI elements also need repainting
				getHost().invalidateOverlays();
			}
			ChartObject.this.markLayoutDirty();
		}
		else
		{
			if (pce.isLayoutPlot() || pce.isLayoutSeries() || pce.isLayoutDataPoint())
				markPlotDirty();
	
			if (pce.isLayoutLegend())
				markLegendDirty();
		}

		if (pce.isRepaintChart())
		{
			repaintChartPending = true;
		}
		else
		{
			if (pce.isRepaintLegend())
				repaintLegendPending = true;

			if (pce.isRepaintPlot() ||pce.isRepaintSeries() || pce.isRepaintDataPoint())
				repaintPlotPending = true;

			if (pce.isRepaintTitle())
				repaintTitlePending = true;
		}

		chartView.requestUpdate(4);
	}

	/**
	 * A part of the chart changed (the chart listeners' events; null or the chart itself: the
	 * whole chart, its plot built again): that part is laid out and drawn again.
	 */
	public void elementChanged(ChartElement element)
	{
		// The chart itself and null both get the whole-chart flags; the legend gets its own set,
		// and every other element shares a third set.
		PlotChangeEvent pce = new PlotChangeEvent(element == null ? this : element);
		if (element == null || element == this)
			pce.setFlags(0x800 | 0x400 | 0x200);
		else if (element == legend)
			pce.setFlags(0x8 | 0x4);
		else
			pce.setFlags(0x20 | 0x10 | 0x2 | 0x1);
		applyChangeFlags(pce);
	}

	/** The chart is laid out again before it is next drawn. */
	public void invalidateLayout()
	{
		markLayoutDirty();
	}

	/** Asks the view to draw again what changed (the parts marked by elementChanged). */
	public void refresh()
	{
		flushInvalidation();
	}

	/** The view the chart is drawn in. */
	public void setView(ChartView view)
	{
		chartView = view;
	}

	/**
	 * Either invalidates the whole view, or invalidates only the parts flagged. The same pooled
	 * rectangle is passed to each getRepaintBounds call and released once. All four flags are
	 * cleared in finally, so a failing invalidate does not leave them set for the next flush.
	 */
	void flushInvalidation()
	{
		try
		{
			if (repaintChartPending)
			{
				chartView.invalidate();
			}
			else
			{
				com.mirafen.paint.LZ helper = getGlobalRectangle();
				if (repaintLegendPending)
					chartView.invalidate(legend.getRepaintBounds(helper));
				if (repaintPlotPending)
					chartView.invalidate(baseChart.getRepaintBounds(helper));
				if (repaintTitlePending)
					chartView.invalidate(titleElement.getRepaintBounds(helper));
				releaseGlobalRectangle();
			}
		}
		finally
		{
			repaintTitlePending =
			repaintPlotPending =
			repaintLegendPending =
			repaintChartPending = false;
		}
	}

	/**
	 * The flag is cleared only after applyLayout returns, so a layout that throws is tried again
	 * on the next draw.
	 */
	void applyPendingLayout(com.mirafen.paint.DeviceContextBase dc)
	{
		if (layoutPending)
		{
			applyLayout(dc);
			layoutPending = false;
		}
	}

	/*
	Applies pending layout and repaints the chart parts through the view's drawing context.
	*/
	void paintAllOverlays(ChartView view)
	{
		if ( hasPivotFields() && hasPendingChanges() )
		{
			if (view.ensureDC())
			{
				applyPendingLayout(view.deviceContext);
				baseChart.repaint(view.deviceContext);
				legend.repaint(view.deviceContext);
				legendItems.repaint(view.deviceContext);
				view.releaseDC();
			}
		}
		
		if (metricsPending)
		{
			if (view.ensureDC())
			{
				cacheMetrics(view.deviceContext);
				view.releaseDC();
			}
		}
	}

	/**
	 * Runs three passes. First, each title is moved off the visible legend and chart title until
	 * it no longer overlaps them. Next, titles that overlap each other go back to their default
	 * layout. Last, each entry of layouts is moved off every title and both overlays.
	 */
	public void checkAxisTitleIntersection(com.mirafen.paint.DeviceContextBase dc, Array layouts, Array titles)
	{
		int layoutsSize = layouts.getSize();
		int titlesSize = titles.getSize();

		for (int i=0; i<titlesSize; i++)
		{
			AxisTitleLayout amt = (AxisTitleLayout)titles.getObject(i);

			com.mirafen.paint.UI m = getGlobalPoint();
			// The loop ends only when no overlap is measured. m holds the offset the overlap asked
			// for and is zeroed after each move, so the next test starts fresh.
			while (measureOverlays(amt, m))
			{
				amt.layoutAtOffset(dc, m);
				m.set(0, 0);
			}

			releaseGlobalPoint();
		}

		// Dodge numbers or axis titles for intersections then revert to default.
		// Make sure axis titles don't mess up each other by doing
		// this step first.

		Array temp = getGlobalArray();

		// Compares every ordered pair of distinct titles; find keeps each overlapping title in
		// temp only once.
		for (int i=0; i<titlesSize; i++)
		{
			AxisTitleLayout at = (AxisTitleLayout)titles.getObject(i);

			for (int j=0; j<titlesSize; j++)
			{
				AxisTitleLayout at2 = (AxisTitleLayout)titles.getObject(j);
				if (i != j && measureOverlap(at, at2, null))
				{
					if (temp.find(at) == -1)
						temp.add(at);

					if (temp.find(at2) == -1)
						temp.add(at2);
				}
			}
		}

		int tempSize = temp.getSize();
		for (int k=0; k<tempSize; k++)
		{
			AxisTitleLayout a = (AxisTitleLayout)temp.getObject(k);
			a.layoutAtDefault(dc);
		}

		releaseGlobalArray();

		for (int i=0; i<layoutsSize; i++)
		{
			AxisTitleLayout amt = (AxisTitleLayout)layouts.getObject(i);

			com.mirafen.paint.UI dodge = getGlobalPoint();
			while (true)
			{
				boolean overlaps = false;
				for (int j=0; j<titlesSize; j++)
					overlaps |= measureOverlap(amt, (AxisTitleLayout)titles.getObject(j), dodge);

				// The non-short-circuit | makes the overlays add to dodge even when a title
				// already overlapped.
				if ( !(overlaps | measureOverlays(amt, dodge)) )
					break;

				amt.layoutAtOffset(dc, dodge);
				dodge.set(0, 0);
			}

			releaseGlobalPoint();
		}
	}

	/**
	 * Tests a copy of amt against rtOverlap in a pooled LZ. On a hit, dodge takes the larger of
	 * its value and rt's height for vertical tick labels, or its width otherwise. For example, a
	 * dodge.y of 8 and a height of 12 give 12.
	 */
	private boolean measureOverlap(AxisTitleLayout amt, com.mirafen.paint.LZ rtOverlap, com.mirafen.paint.UI dodge)
	{
		boolean overlaps = false;
		com.mirafen.paint.LZ rt = getGlobalRectangle();
		rt.copy(amt);
		if (rt.intersection(rtOverlap))
		{
			overlaps = true;
			if (dodge != null)
			{
				if (amt.m_axisInfo.m_bVerticalForTickLabels)
					dodge.y = Math.max(dodge.y, rt.height);
				else
					dodge.x = Math.max(dodge.x, rt.width);
			}
		}
		releaseGlobalRectangle();
		return overlaps;
	}

	// Checks the title against the visible legend and chart title.
	private boolean measureOverlays(AxisTitleLayout amt, com.mirafen.paint.UI dodge)
	{
		boolean result = false;

		if (legend.isVisible())
			result |= measureOverlap(amt, legend, dodge);

		if (titleElement.isVisible())
			result |= measureOverlap(amt, titleElement, dodge);

		return result;
	}

	/*
	Helps with wedge label layout. yIntercept is the slope of the wedge leg; it is
	used along with the wedge leg end point to approximate fitting the wedge leg into
	the inset bounds. moveWedge is translated by the needed offset; returns true if
	it was moved.
	*/

	public boolean checkWedgeBounds(double yIntercept, com.mirafen.paint.LZ expWedge, com.mirafen.paint.LZ moveWedge)
	{
		int x = expWedge.x;
		int y = expWedge.y;

		inset();

		if (x < this.x)
		{
			y = (int)(y - yIntercept * (x - this.x) + .5);
			x = this.x;
		}
		else if (x + expWedge.width > this.x + width)
		{
			y = (int)(y - yIntercept * (x - (this.x + width - expWedge.width)) + .5);
			x = this.x + width - expWedge.width;
		}

		if (y < this.y)
		{
			x = (int)(x - (y - this.y) / yIntercept + .5);
			y = this.y;
		}
		else if (y + expWedge.height > this.y + height)
		{
			x = (int)(x - (y - (this.y + height - expWedge.height)) / yIntercept + .5);
			y = this.y + height - expWedge.height;
		}

		if (x != expWedge.x || y != expWedge.y)
		{
			moveWedge.translate(x - expWedge.x, y - expWedge.y);
			outset();
			return true;
		}
		outset();
		return false;
	}

	/**
	 * Null unless the current selection is of exactly the requested type.
	 */
	Object getSelectedValueOfType(short selType)
	{
		Object obj = null;

		SelectionInfo selInfo = getSelectionInfo();
		if (selInfo != null && selInfo.getCurSelectedType() == selType)
			obj = selInfo.getSelectedObject();
		return obj;
	}

	/** Makes the rectangle square about its centre, as the plot of a radar is. */
	public static void insetPlotArea(com.mirafen.paint.Bounds r)
	{
		// Squares a copy, then writes it back through setBounds.
		com.mirafen.paint.LZ square = new com.mirafen.paint.LZ(r);
		makeSquare(square);
		r.setBounds(square);
	}

	/**
	 * The side becomes the smaller of width and height, centred along the longer one. For example,
	 * 300 by 200 gives x += 50 and a 200 by 200 square.
	 */
	static void makeSquare(com.mirafen.paint.LZ r)
	{
		int bestSize = r.height;
		if (r.width > bestSize)
		{
			r.x += (r.width-bestSize)/2;
			r.height = bestSize;
			r.width = bestSize;
		}
		else
		{
			r.y += (r.height-r.width)/2;
			r.width = r.height = r.width;
		}
	}

	boolean intersectsClipBounds(com.mirafen.paint.LZ r)
	{
		return clipBounds.intersects(r);
	}

	/**
	 * With a device context it paints; with none it hit-tests, using the same part calls for both.
	 */
	void drawChart(com.mirafen.paint.DeviceContextBase dc, SelectionInfo paintApiSelection)
	{
		int nMapMode = -1;
		short nPolyfill = -1;
        
		// The device context may be swapped for the shared scaled context.
		dc = scaledContext(dc);

		// Remember the selection so it can be restored after a chart type change.
		SelectionState selectState = beginSelection();

		short chartStatus = chartModel.validateData();
		// Only status 1 counts as ready. For painting, status 0 together with the no-data label
		// option chooses which message resource is shown.
		boolean chartReady = (chartStatus == 1);

		if (dc == null)
		{
			if (paintApiSelection.isAPIMode())
			{
				// In API mode the clip covers -100000 to 100000 on both axes, so every part is
				// tested; a selection found at the chart level ends the test.
				clipBounds.setBounds(-100000, -100000, 200000, 200000); 
				if (paintApiSelection.checkAPISelection(this))
				{
					return;
				}
			}
			else
			{
				try
				{
					if (!chartReady)
						return;
				}
				catch (Throwable t)
				{
					if (dc != null)
						drawMessage(dc, t.toString());
				}
				// A point test clips to the single pixel at the point, and starts with the chart
				// as the candidate.
				clipBounds.setBounds(paintApiSelection.m_x, paintApiSelection.m_y, 1, 1);
				setAnchorSelection(paintApiSelection);
			}
		}
		else
		{
			// The device's scale and antialiasing are saved and restored at the end. The -1
			// starting values mark the hit-testing case, which has nothing to restore.
			nMapMode = dc.getScale();
			nPolyfill = dc.getAntialiasing();
			dc.setScale(scale);
			dc.setAntialiasing(chartModel.isAntialiasing() ? (short) 1 : (short) 0);

			// A chart that is not ready shows a message instead, and undoes the scale,
			// antialiasing, selection and scaled context before returning.
			if (!chartReady)
			{
				drawMessage(dc, getRscString(chartStatus == 0 && chartModel.getExtendedFeatures().isShowNoDataLabel()?
					1073741854 : 1073741853));
				dc.setScale(nMapMode);
				dc.setAntialiasing(nPolyfill);
				endSelection(selectState);
				disposeScaledContext();
				return;
			}

			// The clip bounds are copied before layout so the parts can test against them with
			// intersectsClipBounds; the background is painted before every part.
			clipBounds.copy(dc.getClipBounds());
			applyPendingLayout(dc);
			paintBackground(dc,this);
		}

		// Parts are painted in this order, so later ones cover earlier ones; pivot items only
		// exist while pivot fields are displayed.
		baseChart.paintPlot(dc, paintApiSelection);

		titleElement.paint(dc, paintApiSelection);

		legend.paint(dc, paintApiSelection);

		if (hasPivotFields())
		legendItems.paint(dc, paintApiSelection);
		
		if (dc != null)
			paintOverlay(dc,this);

		endSelection(selectState);

		if (nMapMode != -1)
		{
			dc.setScale(nMapMode);
		}
		if (nPolyfill != -1)
		{
			dc.setAntialiasing(nPolyfill);
		}

		disposeScaledContext();
	}

	com.mirafen.paint.LZ getClipBoundsRect()
	{
		return clipBounds;
	}

	protected LocationModel getModelLocation()
	{
		return chartModel.getLabel().getLocation();
	}

	protected BackDrop getBackDrop()
	{
		return getLabel();
	}

	protected ChartLabel getLabel()
	{
		return chartModel.getLabel();
	}

	Legend getLegend()
	{
		return legend;
	}

	public ChartSeriesContainer getBaseChart()
	{
		return baseChart;
	}

	public LegendItemsHolder getPivotFieldsArea()
	{
		return this.legendItems;
	}

	ChartTitleElement getSubtitleArea()
	{
		return titleElement;
	}

	public ChartModel getChartModel()
	{
		return chartModel;
	}

	public Plot getPlotArea()
	{
		return plotApi;
	}

	ChartSeriesModel getPivotGraph()
	{
		return chartModel.getPivotGraph();
	}

	TextLabel getTitleArea()
	{
		return title;
	}

	LegendLayout getLegendArea()
	{
		return legendStyle;
	}

	/**
	 * Null when no view is set, which turns selection saving and restoring off.
	 */
	public SelectionInfo getSelectionInfo()
	{
		return this.chartView == null ? null : chartView.getSelectionInfo();
	}

	public ChartView getHost()
	{
		return chartView;
	}

	/**
	 * A point hit test starts with the chart itself as the candidate when the point lies in it: a
	 * part that is hit afterwards replaces it.
	 */
	void setAnchorSelection(SelectionInfo sel)
	{
		if (contains(sel.m_x, sel.m_y))
			sel.setNewSelectable(this);
	}

	/** Whether the user may select that part: the host of the view allows selections. */
	boolean canSelect(Selectable part)
	{
		// True without a view or a view source; the part argument is not consulted.
		return chartView == null || chartView.getViewSource() == null
				|| chartView.getViewSource().isAllowSelection();
	}

	// Creates the chart layout for the model's chart type. An existing layout is
	// kept if it still fits the chart type.
	void initComponents()
	{
		//Attach to model components: plot, title, legend
		plotApi = chartModel.getPlot();
		title = chartModel.getTitle();
		legendStyle = chartModel.getLegend();

		final short shNewType = chartModel.getChartType();

		boolean bChangeType;

		// bChangeType is true only when an existing baseChart's checkType accepts the new type; in
		// that case the layout is kept. Otherwise a new layout is built. When one already existed,
		// chartTypeChanged makes endSelection restore the selection after the draw.
		if (this.baseChart == null)
			bChangeType = false;
		else
			bChangeType = this.baseChart.checkType(shNewType);

		if (!bChangeType)
		{
			if (this.baseChart != null)
				chartTypeChanged = true;

			// Axes and 3D give Layout3D; polar axes give RadarAxesGroup; other axes give
			// YAxisGroup. Without axes, 3D gives NoAxes3DLayout and everything else gives
			// CombinedChart.
			if (chartModel.usesAxes())
			{
				if (plotApi.do3Dimensional())
				{
					try
					{
						this.baseChart = new Layout3D(this);
					}
					catch (Exception ctor)
					{}
				}
				else
				{
					if (chartModel.usesAxesPolar())
						this.baseChart = new RadarAxesGroup(this);
					else
						this.baseChart = new YAxisGroup(this);
				}
			}
			else
			{
				if (plotApi.do3Dimensional())
				{
					try
					{
						this.baseChart = new NoAxes3DLayout(this);
					}
					catch (Exception ctor)
					{}
				}
				else
					this.baseChart = new CombinedChart(this);
			}
		}

		// The pivot holder is created once and kept while pivot fields are displayed, and dropped
		// otherwise; hasPivotFields reports which case holds.
		if (isPivotDisplayed())
		{
			if (legendItems == null)
			{
				legendItems = new LegendItemsHolder(this);
			}
		}
		else
			legendItems = null;
	}

	SelectionState beginSelection()
	{
		chartTypeChanged = false;
		SelectionInfo paintApiSelection = getSelectionInfo();

		if (paintApiSelection != null)
		{
			SelectionState selectState = getGlobalSelection();
			selectState.save(paintApiSelection);
			return selectState;
		}
		return null;
	}

	/**
	 * Restores the selection only after a type change this draw, and failures during the restore
	 * are ignored.
	 */
	void endSelection(SelectionState selectState)
	{
		if (chartTypeChanged)
		{
			try
			{
				if (selectState != null)
				{
					selectState.setTypeChanged(true);
					selectState.restore(getSelectionInfo());
				}
			}
			catch (Throwable t)
			{}

			chartTypeChanged = false;
		}
	}

	/**
	 * Converts 18, 36, 72, 144 and 360 twips to device units for each axis, with each result at
	 * least 1, so a device that converts 18 twips to 0 still yields 1. The one-pixel and log-pixel
	 * values are not clamped.
	 */
	void cacheMetrics(com.mirafen.paint.DeviceContextBase dc)
	{
		if (metricsPending)
		{
			m_iX18 = Math.max(dc.twips2DeviceX(18), 1);
			m_iY18 = Math.max(dc.twips2DeviceY(18), 1);

			m_iX36 = Math.max(dc.twips2DeviceX(36), 1);
			m_iY36 = Math.max(dc.twips2DeviceY(36), 1);

			m_iX72 = Math.max(dc.twips2DeviceX(72), 1);
			m_iY72 = Math.max(dc.twips2DeviceY(72), 1);

			m_iX144 = Math.max(dc.twips2DeviceX(144), 1);
			m_iY144 = Math.max(dc.twips2DeviceY(144), 1);

			m_iX360 = Math.max(dc.twips2DeviceX(360), 1);
			m_iY360 = Math.max(dc.twips2DeviceY(360), 1);
			onePixelX = dc.draw2DeviceX(1);
			onePixelY = dc.draw2DeviceY(1);
			logPixelsX = dc.getLogPixelsX();
			logPixelsY = dc.getLogPixelsY();

			metricsPending = false;
		}
	}

	public final int getOnePixelX()
	{
		return onePixelX;
	}

	public final int getOnePixelY()
	{
		return onePixelY;
	}

	/**
	 * New slots get fresh LZ objects; shrinking only sets the size.
	 */
	static void resizeArray(Array array, int size)
	{
		int oldSize = array.getSize();
		if (oldSize != size)
		{
			array.setSize(size, true);
			for (int i=oldSize; i<size; i++)
				array.setObject(i, new com.mirafen.paint.LZ());
		}
	}

	void markLayoutDirty()
	{
		layoutPending = fullLayoutPending = true;
		markPlotDirty();
		markLegendDirty();
	}

	/**
	 * The plot layout is reset at once, while the metrics and layout are redone on the next draw.
	 */
	@Override
	public void invalidateAll()
	{
		getBaseChart().initPlotLayout();
		markMetricsPending();
		markLayoutDirty();
	}

	void markLegendDirty()
	{
		legendLayoutPending = true;
		legend.invalidateLayout();
	}

	void markPlotDirty()
	{
		plotLayoutPending = true;
	}

	void markMetricsPending()
	{
		metricsPending = true;
	}

	public boolean hasPivotFields()
	{
		return legendItems != null;
	}

	/**
	 * Order matters. initComponents may replace baseChart for a new type. cacheMetrics fills the
	 * m_iY144 and similar values used below. The model then gets the chart size in twips. Auto
	 * layout places the parts and writes their positions back to the model; otherwise positions
	 * are taken from the model.
	 */
	void applyLayout(com.mirafen.paint.DeviceContextBase dc)
	{
		initComponents();
		cacheMetrics(dc);
		updateAutoLayoutFlag();
		chartModel.setTwipsDimensions(dc.device2TwipsX(width), dc.device2TwipsY(height));
		int innerY;

		if (m_bAutoLayout)
		{
			baseChart.preLayoutAutoFirst(dc);
			if (titleElement.isVisible())
			{
				// layout chart title and move the plot area below it
				titleElement.layoutTitle(dc);
				// For example, a title height of 300 and an m_iDefaultY of 50 give innerY 400, and
				// with m_iY144 at 100 the plot moves down by 300.
				innerY = titleElement.height+titleElement.m_iDefaultY*2;
				baseChart.moveY(innerY - m_iY144);
				titleElement.view2Model();
			}
			if (legend.isVisible())
			{
				legend.layoutLegend(dc);
			}
			baseChart.preLayoutAutoLast(dc);
			baseChart.view2Model();

		}
		else
		{
			baseChart.model2View();

			if (titleElement.isVisible())
			{
				titleElement.layoutTitle(dc);
				titleElement.model2View();
			}
			if (legend.isVisible())
			{
				legend.model2View();
				legend.layoutLegend(dc);
			}
		}
	}

	/**
	 * sizeAdjustment becomes the font height itself rather than being added to it; the text colour
	 * is set too, and the Font's own height is put back afterwards.
	 */
	public void selectFontForPaint(com.mirafen.paint.DeviceContextBase dc, ChartLabel label, int sizeAdjustment)
	{
		Font font = label.getFont();

		int oldHt = font.m_nHeight;
		font.m_nHeight = sizeAdjustment;
		dc.setFont(font);
		dc.setTextColor(label.getFontColorIndex() );
		font.m_nHeight = oldHt;
	}

	void setLabelFont(com.mirafen.paint.DeviceContextBase dc, ChartLabel label)
	{
		dc.setFont(label.getFont());
		dc.setTextColor(label.getFontColorIndex());
	}

	void setPenOrAuto(com.mirafen.paint.DeviceContextBase dc, Pen border, int defaultColor, int defaultWidth)
	{
		// An auto border uses the default colour and width; otherwise the border's own pen is
		// used.
		if (border.isAuto())
			dc.setPen(1, defaultWidth, defaultColor);
		else
			dc.setPen(border);
	}

	void drawLabelText(com.mirafen.paint.DeviceContextBase dc,
						ChartLabel uLabel,
						com.mirafen.paint.LZ      rt,
						CharBuffer      str,
						int    xBox,
						int    yBox,
						int    forceHeight,
						boolean boxBasedOnScale,
						boolean tryDrawToBox)
	{
		// A null or empty string draws nothing and reports a 0 by 0 size in rt.
		if (str == null ||
			str.getLength() <= 0)
		{
			rt.height =
			rt.width = 0;
			return;
		}

		// The label's text style is changed in place here: ellipses, orientation and the wrap
		// settings below.
		com.mirafen.paint.CellTextFormat f = uLabel.getTextStyle();
		ExtendedFeatures extendedFeatures = chartModel.getExtendedFeatures();
		if (extendedFeatures.isShowMissingTextIndicator())
		 	f.setEllipses(false );

		if (f.isOrientationAuto())
			f.setOrientationValue(0);

		// xBox and yBox are then percentages of the inner size. For example, 50 on an inner width
		// of 800 gives a box width of 400.
		if (boxBasedOnScale)
		{
			com.mirafen.paint.OZ chartSize = getGlobalSize();
			chartSize.cx = xBox;
			chartSize.cy = yBox;
			getInnerSizeFromPercent(chartSize);
			xBox = chartSize.cx; yBox = chartSize.cy;
			releaseGlobalSize();
		}

		long nOrientation;

		// Orientation type 0 gets one text flag and types 1 to 3 another. Any other type shares
		// the second flag but never retries to fit the box.
		switch (f.getOrientationType())
		{
			case 0:
				nOrientation = 32768L;
				break;
			case 1:
			case 2:
			case 3:
				nOrientation = 8192L;
				break;
			default:
				nOrientation = 8192L;
				tryDrawToBox = false;
				break;
		}

		// Text at other than a right angle never word-wraps. Right-angle text wraps only when the
		// label auto wraps, and character wrap is allowed only together with word wrap.
		boolean bRightAngle = f.isOrientationRightAngle();
		if (!bRightAngle ||
			uLabel.isAutoWordWrap())
			f.setWordWrap(bRightAngle);
		f.setCharacterWrap(uLabel.isAllowCharacterWrap() && f.isWordWrap());
		f.setTopLineAdjustment(bRightAngle);

		// select the font and font size
		if (forceHeight == -1)
			selectFontForLayout(dc,uLabel);
		else
			selectFontForLayout(dc,uLabel, forceHeight);

		// rt starts as the box; after drawText the code reads rt's width and height as the text's
		// extent.
		rt.width = xBox;
		rt.height = yBox;
		dc.drawText(str, rt, f, nOrientation);

		// When the text exceeds the box, rt is clipped to the box and right-angle text is drawn
		// again with a different flag.
		if (tryDrawToBox)
			if (rt.width > xBox || rt.height > yBox)
			{
				rt.width = Math.min(rt.width, xBox);
				rt.height = Math.min(rt.height, yBox);

				if (bRightAngle)
					dc.drawText(str, rt, f, 67108864L);

				// Show ellipses on the cut-off text when the missing-text indicator is on.
				if (extendedFeatures.isShowMissingTextIndicator())
				 	f.setEllipses(true);
			}
	}

	/**
	 * The rectangle is drawn at the origin of a translated context, so each translate must be
	 * undone. In model view, one drawing unit converted to device units is added to width and
	 * height.
	 */
	static void drawRect(com.mirafen.paint.DeviceContextBase dc, com.mirafen.paint.LZ r, boolean isModelView)
	{
		drawRectAt(dc, r.x,r.y, r.width, r.height, isModelView);
	}

	static void drawRectAt(com.mirafen.paint.DeviceContextBase dc, int x, int y, int width, int height, boolean isModelView)
	{
		dc.translate(x, y);

		if (isModelView)
		{
			width += dc.draw2DeviceX(1);
			height += dc.draw2DeviceY(1);
		}
		dc.rectangle(0, 0, width, height);

		dc.translate(-x, -y);
	}

	/**
	 * Translates to the top-left corner of the two points. In model view the larger coordinate of
	 * each pair grows by one; for example, with left 10 and right 5, left becomes 11 and the
	 * rectangle spans 6 to 0 after the shift.
	 */
	static void drawRoundRect(com.mirafen.paint.DeviceContextBase dc, int left, int top, int right, int bottom, int width, int height, boolean isModelView)
	{
		int minX = Math.min(left, right);
		int minY = Math.min(top, bottom);

		dc.translate(minX, minY);

		if (isModelView)
		{
			if (right >= left)
				right++;
			else
				left++;

			if (bottom >= top)
				bottom++;
			else
				top++;
		}
		dc.rectangle(left-minX, top-minY, right-minX, bottom-minY, width, height);

		dc.translate(-minX, -minY);
	}

	/**
	 * Both the context and the polygon are shifted so the polygon is drawn at the origin; the
	 * polygon's own coordinates are moved back afterwards.
	 */
	static void drawPolygonShape(com.mirafen.paint.DeviceContextBase dc, com.mirafen.paint.ChartPolygon coords)
	{
		com.mirafen.paint.LZ r = coords.getBounds();
		int x = r.x;
		int y = r.y;

		dc.translate(x, y);
		coords.translate(-x, -y);
		
		dc.polygon(coords);
		coords.translate(x, y);

		dc.translate(-x, -y);
	}

	static void drawPieSlice(com.mirafen.paint.DeviceContextBase dc, LayoutBounds lb)
	{
		com.mirafen.paint.LZ r = lb.rect;
		// The last two arguments are built from the layout's originX and originY as
		// -(originX+originY) and originY.
		dc.pieSlice(r.x, r.y, r.width, r.height, -(lb.originX+lb.originY), lb.originY);
	}

	// Converts twips to logical pixels.
	int twipsToLogicalX(int twips)
	{
		// There are 1440 twips to an inch; for example, with logPixelsX 96, 720 twips give 48. The
		// result is 0 until cacheMetrics has set the log pixels.
		return twips * logPixelsX / 1440;
	}

	int twipsToLogicalY(int twips)
	{
		return twips * logPixelsY / 1440;
	}

	/**
	 * Positions relative to the inner area are scaled to units of 4000 per inner size, rounded to
	 * nearest. For example, with cx 800 and left at m_iX72+200, (200*4000+400)/800 gives 1000.
	 */
	void toChartAnchor(ChartAnchor di, long left, long top, long right, long bottom)
	{
		com.mirafen.paint.UI size = getGlobalPoint();
		getInnerSize(size);
		int cx = size.x;
		int cy = size.y;
		releaseGlobalPoint();

		di.left = (((int) left - m_iX72)*4000 + cx/2)/cx;
		di.top = (((int) top - m_iY72)*4000 + cy/2)/cy;
		di.right = (((int) right - m_iX72)*4000 + cx/2)/cx;
		di.bottom = (((int) bottom - m_iY72)*4000 + cy/2)/cy;
	}

	// Screen resolution at which no pixel scaling is needed.
	private static final int PIXELS_PER_INCH = 96;

	// The resolutionX and resolutionY members turn on scaling
	// for the graph to map to an abstracted resolution.
	private int resolutionX;
	private int resolutionY;
	/**
	 * The device context is wrapped only when there is a device context and a view, scaling is
	 * needed and the context is not default info. The single shared wrapper is pointed at the
	 * current context and resolution.
	 */
	private com.mirafen.paint.DeviceContextBase scaledContext(com.mirafen.paint.DeviceContextBase dc)
	{
		if (dc != null && chartView != null && needsPixelScaling(dc) && !dc.isDefaultInfo() )
		{
			if (scaledDrawContext == null)
				scaledDrawContext = new com.mirafen.drawing.ScaledDrawContext();
			scaledDrawContext.setDC(dc);
			scaledDrawContext.setPixelRes(resolutionX, resolutionY);
			return scaledDrawContext;
		}
		else
			return dc;
	}

	/**
	 * Both resolutions must be set. Each axis then scales when the requested resolution differs
	 * from the device's actual pixels or the device is not at 96. For example, 96 on a 96 device
	 * does not scale, while 96 on a 120 device does.
	 */
	private boolean needsPixelScaling(com.mirafen.paint.DeviceContextBase dc)
	{
		return resolutionX != -1 &&
			   resolutionY != -1 && (
			   resolutionX != dc.getActualPixelsX() || dc.getActualPixelsX() != PIXELS_PER_INCH) &&
			   (resolutionY != dc.getActualPixelsY() || dc.getActualPixelsY() != PIXELS_PER_INCH);
	}

	private void disposeScaledContext()
	{
		if (scaledDrawContext != null)
			scaledDrawContext.dispose();
	}

	/**
	 * Fills the chart bounds and draws the message with the chart label's font and style through
	 * the shared text buffer.
	 */
	private void drawMessage(com.mirafen.paint.DeviceContextBase dc, String message)
	{
		dc.setFill(1);
		dc.rectangle(this);

		com.mirafen.util.FormattedTextBuffer buffer = getGlobalBuffer();
		buffer.init(message);
		ChartLabel label = getLabel();
		setLabelFont(dc,label);
		dc.drawText(buffer, this, label.getTextStyle());
	}

	private boolean	hasPendingChanges()
	{
		return layoutPending || plotLayoutPending
		|| legendLayoutPending || axisLayoutPending || fullLayoutPending;
	}

	/**
	 * True only with a view whose source is a drawing client, and only when the model displays
	 * pivot fields.
	 */
	private boolean isPivotDisplayed()
	{
		return
			chartView != null
			&& chartView.getViewSource() != null
			&& chartView.getViewSource().isDrawingClient()
			&& chartModel.isPivotFieldsDisplayed();
	}

	/**
	 * Shrinks the bounds by the m_iX72 and m_iY72 margins; every caller pairs it with outset
	 * before returning a value read in between.
	 */
	private void inset()
	{
		grow(-m_iX72, -m_iY72);
	}

	private void outset()
	{
		grow(m_iX72, m_iY72);
	}

	public void delete()
	{
		getHost().getViewSource().deleteChart();
	}

	public void getSelectionRgn(com.mirafen.paint.RectRegion region)
	{
		SelectionInfo.addInsetRectRegion(region, this);
	}

	public ElementFormat getSelectedFormat()
	{
		return chartModel.getFormat();
	}

	public Object getSelectedItem()
	{
		return chartModel;
	}

	public String getSelectedTip()
	{
		return getRscString(1073741833);
	}

	public short getSelectedType()
	{
		return 1;
	}

	public boolean isSelectionDraggable()
	{
		return false;
	}

	public void setSelectedFormat(ElementFormat format) throws CellException
	{
		chartModel.setFormat(format);
	}

	/**
	 * An existing anchor is cloned before the conversion, so the caller's anchor is left
	 * untouched.
	 */
	public com.mirafen.drawing.ShapeRegion getClientAnchor(com.mirafen.drawing.ShapeRegion pictureAnchor, long left, long top, long right, long bottom)
	{
		ChartAnchor di = pictureAnchor != null ?
			(ChartAnchor)pictureAnchor.clone(null) :
			new ChartAnchor();
		toChartAnchor(di, left,top,right,bottom);
		return di;
	}

	public com.mirafen.drawing.ShapeRegion getClientAnchorForEditPaste(com.mirafen.drawing.ShapeRegion a)
	{
		return a;
	}

	/**
	 * Always reports an empty rectangle.
	 */
	public void getCurrentRect(com.mirafen.paint.LongRect rt)
	{
		rt.set(0L, 0L, 0L, 0L);
	}

	public void getClientRect(com.mirafen.paint.IntRect rt)
	{
		inset();
		rt.set(this);
		outset();
	}

	/**
	 * The full bounds, unlike getClientRect, which reports the inset area.
	 */
	public void getDrawingClipRect(com.mirafen.paint.IntRect rt)
	{
		rt.set(this);
	}

	public void getDocBounds(com.mirafen.paint.LongRect rt)
	{
		inset();
		rt.set(this);
		outset();
	}

	public void getDocBounds(com.mirafen.paint.IntRect rt)
	{
		getClientRect(rt);
	}

	/**
	 * The inverse of toChartAnchor for model coordinates. For example, with cx 800 and left 1000,
	 * (1000*800+2000)/4000 gives 200, which is added to m_iX72. Other anchors are copied as they
	 * are.
	 */
	public void getRect(com.mirafen.drawing.ShapeRegion anchor, com.mirafen.paint.LongRect rt)
	{
		ChartAnchor di = (ChartAnchor)anchor;

		if (di.isModelCoordinates())
		{
			com.mirafen.paint.UI size = getGlobalPoint();
			getInnerSize(size);
			int cx = size.x;
			int cy = size.y;
			releaseGlobalPoint();

			rt.left = m_iX72 + (di.left*cx + 2000)/4000;
			rt.top = m_iY72 + (di.top*cy + 2000)/4000;
			rt.right = m_iX72 + (di.right*cx + 2000)/4000;
			rt.bottom = m_iY72 + (di.bottom*cy + 2000)/4000;
		}
		else
		{
			rt.left = di.left;
			rt.top = di.top;
			rt.right = di.right;
			rt.bottom = di.bottom;
		}
	}

	public boolean isInDrawingClient(int x, int y)
	{
		inset();

		boolean inDrawingClient = contains(x, y);
		outset();
		return inDrawingClient;
	}

	/**
	 * Every anchor is treated as in view.
	 */
	public boolean isInView(com.mirafen.drawing.ShapeRegion a, int colTopLeft, double dyRowTopLeft)
	{
		return true;
	}

	public void snapToGrid(com.mirafen.paint.IntPoint p){}
	public void snapToGrid(com.mirafen.paint.IntRect rt){}
	public void paintTextbox(com.mirafen.paint.DeviceContextBase dc, com.mirafen.ss.ClientTextbox textbox, com.mirafen.paint.IntRect rect)
	{
	}

	// Estimates of twip dimensions.
	public int m_iX18;
	public int m_iX36;
	/**
	 * m_iX72 and m_iY72 also serve as the inset margin and as the origin of anchor coordinates.
	 */
	public int m_iX72;
	public int m_iX144;
	public int m_iX360;
	public int m_iY18;
	public int m_iY36;
	public int m_iY72;
	public int m_iY144;
	public int m_iY360;

	// Pending layout state.
	public boolean layoutPending;
	public boolean plotLayoutPending;
	boolean legendLayoutPending;
	boolean axisLayoutPending;
	boolean fullLayoutPending;
	boolean metricsPending;
	/**
	 * Set when initComponents replaces an existing layout, and cleared by beginSelection and
	 * endSelection.
	 */
	public boolean chartTypeChanged;
	/**
	 * The repaint flags are gathered by applyChangeFlags and cleared together by
	 * flushInvalidation.
	 */
	private boolean repaintChartPending;
	private boolean repaintLegendPending;
	private boolean repaintPlotPending;
	private boolean repaintTitlePending;

	// Component references
	private ChartView chartView;
	private ChartModel chartModel;
	private Plot plotApi;
	private TextLabel title;
	private LegendLayout legendStyle;
	/**
	 * Rebuilt by initComponents whenever the chart type no longer fits it.
	 */
	private ChartSeriesContainer baseChart;
	private ChartTitleElement titleElement;
	private Legend legend;
	/**
	 * Null while pivot fields are not displayed.
	 */
	private LegendItemsHolder legendItems;
	private com.mirafen.paint.LZ clipBounds;
	private FontManager fontManager;
	private MarkerPainter markerPainter;
	private com.mirafen.util.FormattedTextBuffer buffer;

	private Array pointPool;
	private Array regionRectPool;
	private Array arrayPool;
	private Array rectanglePool;
	private Array sizePool;
	private SelectionState selectionState;

	/**
	 * Refreshed from the model at every applyLayout.
	 */
	public boolean m_bAutoLayout;

	private int logPixelsX;
	private int logPixelsY;

	private int onePixelX;
	private int onePixelY;

	/**
	 * Each index is the next free slot, and so the number of items currently taken, in its pool.
	 */
	private int arrayIndex;
	private int pointIndex;
	private int regionRectIndex;
	private int rectangleIndex;
	private int sizeIndex;

	// Used for lazy class initialization
	static Class cellPointClass;
	static Class regionRectClass;
	static Class boundsClass;
	static Class arrayClass;
	static Class extentClass;
	static Class copyableClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError with the original cause, so the
	 * constructor's pool set-up needs no checked exception handling.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe));
		}
	}

}
