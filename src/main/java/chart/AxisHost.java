package chart;

import app.chart.Plot;
import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.UI;
import com.mirafen.util.Array;

/**
 * The site of one value (Y) axis in the plot layout of a YAxisGroup: the rectangle its plot
 * takes (its bounds, kept as plotArea), the layouts of the category (X) axis (labelInfo), of the
 * Y axis (titleInfo) and, when the plot has secondary axes, of the secondary Y axis, which
 * shares this site on the far side (secondaryTitleInfo). Each axis lies where the other one
 * crosses it; the labels and titles lie outside the plot area, in the room the auto layout
 * keeps for them (preLayout).
 */
class AxisHost extends LZ
{
	ChartObject painter;
	AxisElement labelInfo;
	AxisElement titleInfo;
	AxisElement secondaryTitleInfo;
	/** The axis a secondary axis is compared with: the main Y axis. */
	AxisElement primaryAxis;
	/** The plot area of the site, inside its axes. */
	LZ plotArea = new LZ();
	/** What the site paints: its plot area, axes, labels and titles. */
	LZ paintRect = new LZ();
	private boolean multipleAxes;

	AxisHost(ChartObject painter)
	{
		this.painter = painter;
	}

	// The axes of the site.

	/** Whether the plot has secondary axes, whose Y axis this site shows too. */
	void setMultipleAxes(boolean multiple)
	{
		multipleAxes = multiple;
	}

	/**
	 * Takes the Y axis of the site, the category axis of its set of axes and, with secondary
	 * axes, the secondary Y axis; a layout is made again when the kind of an axis's scale
	 * changed (category or value).
	 */
	void setAxis(Axis axis)
	{
		titleInfo = layoutFor(titleInfo, axis);
		primaryAxis = titleInfo;
		Axes axes = axis.getAxes();
		labelInfo = layoutFor(labelInfo, axes != null ? axes.getXAxisImpl() : axis);
		Plot plot = painter.getPlotArea();
		Axis secondary = multipleAxes && plot.getAxesCount() > 1 ? plot.getYAxis(1) : null;
		secondaryTitleInfo = secondary != null ? layoutFor(secondaryTitleInfo, secondary) : null;
	}

	private AxisElement layoutFor(AxisElement current, Axis axis)
	{
		boolean value = axis.getScale() != null && axis.getScale().getType() == AxisScale.VALUE;
		if (current == null || (current instanceof ValueAxisLayout) != value)
			current = value ? new ValueAxisLayout(this) : new CategoryAxisLayout(this);
		current.setAxis(axis);
		return current;
	}

	private AxisElement[] getElements()
	{
		return secondaryTitleInfo != null ? new AxisElement[] { labelInfo, titleInfo, secondaryTitleInfo }
				: new AxisElement[] { labelInfo, titleInfo };
	}

	/** The site can be drawn once its axes are known and its plot has room. */
	boolean isPaintable()
	{
		return labelInfo != null && titleInfo != null && plotArea.width > 0 && plotArea.height > 0;
	}

	boolean isSecondaryAxis(AxisElement axis)
	{
		return axis == secondaryTitleInfo;
	}

	/** Whether the site is one of several Y axes stacked in the plot. */
	boolean isInAxisGroup(AxisElement axis)
	{
		return getYAxisGroup().getYAxisCount() > 1;
	}

	/** The axis crossing that one: the category axis for a Y axis, the main Y axis for it. */
	AxisElement getOppositeAxis(AxisElement axis)
	{
		return axis == labelInfo ? titleInfo : labelInfo;
	}

	/**
	 * Whether the ticks of the axis point to the far side (right of an upright axis, above a
	 * lying one): a secondary axis always; another when the crossing axis crosses it at its far
	 * end, reversed or not.
	 */
	boolean isTickSwitched(AxisElement axis)
	{
		if (isSecondaryAxis(axis))
			return true;
		AxisScale crossing = getOppositeAxis(axis).m_scale;
		return crossing.isCrossMax() != crossing.isReverseOrder();
	}

	/** Labels low (1) or high (2) on the plot, else beside the axis on its tick side. */
	boolean isLabelsSwitched(AxisElement axis)
	{
		switch (axis.getLabelPositionType())
		{
			case 1:
				return false;
			case 2:
				return true;
			default:
				return isTickSwitched(axis);
		}
	}

	/** The place of the site among the Y axes of the plot. */
	int getAxisIndex()
	{
		return getYAxisGroup().indexOfYAxis(this);
	}

	YAxisGroup getYAxisGroup()
	{
		return (YAxisGroup) painter.getBaseChart();
	}

	// Layout.

	/**
	 * Lays out the axes of the site in its bounds: the flags of each axis, its line along the
	 * plot, its scale and labels, and its place where the crossing axis crosses it. The shared
	 * point holds the span of the category axis that all sites share (x to y); it is narrowed to
	 * this site's plot.
	 */
	void layoutAxis(DeviceContextBase dc, UI point)
	{
		plotArea.setBounds(this);
		layoutElements(dc);
		boolean categoryUpright = labelInfo.m_bVertical;
		point.x = Math.max(point.x, categoryUpright ? plotArea.y : plotArea.x);
		point.y = Math.min(point.y, categoryUpright ? plotArea.bottom() : plotArea.right());
	}

	/** Gives the category axis the span all sites share, and places the axes again. */
	void finishLayout(DeviceContextBase dc, UI point)
	{
		if (point.y <= point.x)
			return;
		if (labelInfo.m_bVertical)
			plotArea.setBounds(plotArea.x, point.x, plotArea.width, point.y - point.x);
		else
			plotArea.setBounds(point.x, plotArea.y, point.y - point.x, plotArea.height);
		placeElements();
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
		{
			elements[i].layoutTicks();
			elements[i].updateLabelPositions();
		}
	}

	private void layoutElements(DeviceContextBase dc)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
			elements[i].initFlags();
		placeElements();
		for (int i = 0; i < elements.length; i++)
			elements[i].initScale(dc);
		placeElements();
		for (int i = 0; i < elements.length; i++)
		{
			elements[i].layoutTicks();
			elements[i].updateLabelPositions();
		}
	}

	/**
	 * Each axis runs along the plot area; across it, a Y axis lies where the category axis
	 * crosses it and the other way round; the secondary Y axis on the far side.
	 */
	private void placeElements()
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
		{
			AxisElement axis = elements[i];
			if (axis.m_bVertical)
			{
				axis.m_segment.y1 = plotArea.y;
				axis.m_segment.y2 = plotArea.bottom();
			}
			else
			{
				axis.m_segment.x1 = plotArea.x;
				axis.m_segment.x2 = plotArea.right();
			}
		}
		for (int i = 0; i < elements.length; i++)
		{
			AxisElement axis = elements[i];
			int across;
			if (isSecondaryAxis(axis))
				across = axis.m_bVertical ? plotArea.right() : plotArea.y;
			else
				across = getOppositeAxis(axis).getPointOfIntersection();
			if (axis.m_bVertical)
				axis.m_segment.x1 = axis.m_segment.x2 = across;
			else
				axis.m_segment.y1 = axis.m_segment.y2 = across;
		}
	}

	/**
	 * The room the labels and titles of the axes need around the plot, as the auto layout
	 * takes it from the plot's rectangle: each side raised to what this site needs there.
	 */
	void preLayout(DeviceContextBase dc, RegionRect rects)
	{
		if (labelInfo == null || titleInfo == null)
			return;
		setBounds(getYAxisGroup());
		plotArea.setBounds(this);
		layoutElements(dc);
		AxisElement[] elements = getElements();
		int left = 0, top = 0, right = 0, bottom = 0;
		for (int i = 0; i < elements.length; i++)
		{
			AxisElement axis = elements[i];
			if (!axis.m_bVisible)
				continue;
			int labels = axis.m_bLabelsVisible ? axis.getLabelsExtent(dc) : 0;
			RegionRect title = painter.getGlobalRect();
			if (axis.m_titleInfo != null)
				axis.m_titleInfo.getInsets(dc, title);
			if (axis.m_bVerticalForTickLabels)
			{
				if (axis.m_bLabelsSwitched)
					right = Math.max(right, labels + title.right);
				else
					left = Math.max(left, labels + title.left);
				if (axis.m_bLabelsVisible && axis.m_delegate != null)
				{
					int overhang = axis.m_delegate.adjustInsetsForVertical(axis.getMainAxisLabelLevelInfo().maxSize.y);
					top = Math.max(top, overhang);
					bottom = Math.max(bottom, overhang);
				}
			}
			else
			{
				if (axis.m_bLabelsSwitched)
					top = Math.max(top, labels + title.top);
				else
					bottom = Math.max(bottom, labels + title.bottom);
			}
			painter.releaseGlobalRect();
		}
		rects.left = Math.max(rects.left, left);
		rects.top = Math.max(rects.top, top);
		rects.right = Math.max(rects.right, right);
		rects.bottom = Math.max(rects.bottom, bottom);
	}

	/**
	 * Lays out the titles of the axes, once the plot is laid out: the site's bounds become its
	 * plot with the axes and their labels, which the titles stand outside of.
	 */
	void layoutText(DeviceContextBase dc)
	{
		AxisElement[] elements = getElements();
		setBounds(plotArea);
		for (int i = 0; i < elements.length; i++)
			elements[i].add2PlotPaintRect(this);
		for (int i = 0; i < elements.length; i++)
		{
			AxisTitleLayout title = elements[i].m_titleInfo;
			if (title != null && title.isVisible())
				title.layoutAtDefault(dc);
		}
	}

	/** Adds the shown titles of the category axis (categories) or of the Y axes to the array. */
	void collectTextRects(Array titles, boolean categories)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
		{
			AxisElement axis = elements[i];
			if ((axis == labelInfo) == categories && axis.m_titleInfo != null && axis.m_titleInfo.isVisible())
				titles.add(axis.m_titleInfo);
		}
	}

	/** Adds what the site paints to the rectangle. */
	void add2PlotPaintRect(LZ rect)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
		{
			elements[i].add2PlotPaintRect(rect);
			AxisTitleLayout title = elements[i].m_titleInfo;
			if (title != null && title.isVisible())
				rect.add(title);
		}
	}

	// Drawing, in the order YAxisGroup.drawElements calls it; with no device context, the hit
	// tests of the selection.

	/** Takes the rectangle the site paints (its plot area, axes, labels and titles). */
	void drawBackground(DeviceContextBase dc, SelectionInfo di)
	{
		paintRect.setBounds(plotArea);
		add2PlotPaintRect(paintRect);
	}

	/**
	 * The grid lines, major and minor, once: under the plot's border where the plot has no
	 * fill (underPlot), else over its fill.
	 */
	void drawGridlines(DeviceContextBase dc, SelectionInfo di, boolean underPlot)
	{
		boolean plotFilled = !getYAxisGroup().getPlot().getBackDrop().getFill().isNone();
		if (underPlot == plotFilled)
			return;
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
		{
			elements[i].drawGridlines(dc, di, false);
			elements[i].drawGridlines(dc, di, true);
		}
	}

	/** The tick labels of the axes. */
	void drawArea(DeviceContextBase dc, SelectionInfo di)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
			elements[i].drawLabels(dc, di);
	}

	/** The axis lines and their tick marks. */
	void drawAxisLine(DeviceContextBase dc, SelectionInfo di)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
			elements[i].drawAxisLine(dc, di);
	}

	/** The titles of the axes, over everything else. */
	void drawForeground(DeviceContextBase dc, SelectionInfo di)
	{
		AxisElement[] elements = getElements();
		for (int i = 0; i < elements.length; i++)
			elements[i].drawTitle(dc, di);
	}
}
