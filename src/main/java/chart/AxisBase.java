package chart;

import app.chart.ChartLabel;
import app.chart.FormattedChartItem;
import app.chart.RWLineBase;
import app.chart.SelectionInfo;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LineSegment;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.ObjectArray;

/**
 * The layout of one axis as the painter draws it, from the axis model (m_axis) and its scale:
 * its line (m_segment), tick marks, grid lines, rows of tick labels (one AxisLabelLevel a row)
 * and title. The flags are taken from the ...ForInit hooks when the axis is laid out; the
 * subclasses give the geometry: where a value, a tick, a label and the title lie. The axis is
 * selected as a whole (selection type 5, the Axis).
 */
public abstract class AxisBase implements Selectable
{
	public ChartObject m_painter;
	public Axis m_axis;
	public AxisScale m_scale;
	public LineSegment m_segment;
	public AxisTitleLayout m_titleInfo;
	AxisLabelDelegate m_delegate;

	public boolean m_bVisible;
	public boolean m_bLabelsVisible;
	public boolean m_bVertical;
	public boolean m_bVerticalForTickLabels;
	public boolean m_bTickSwitched;
	public boolean m_bLabelsSwitched;
	public boolean m_bReverseOrder;
	public boolean m_bCrossBetween;
	public boolean m_bPaintable;
	public boolean m_bLabelsPaintable;

	private final ObjectArray labelLevels = new ObjectArray(AxisLabelLevel.class);
	private final ObjectArray majorTicks = new ObjectArray(LineSegment.class);
	private final ObjectArray minorTicks = new ObjectArray(LineSegment.class);

	protected AxisBase(ChartObject painter)
	{
		m_painter = painter;
		m_segment = createSegment();
		m_titleInfo = createTitleInfo();
		m_delegate = createDelegate();
	}

	// The parts the subclass makes: the line, the title and the label delegate (none when the
	// axis has no such part).

	public LineSegment createSegment()
	{
		return new LineSegment();
	}

	public AxisTitleLayout createTitleInfo()
	{
		return new AxisTitleLayout(this);
	}

	public AxisLabelDelegate createDelegate()
	{
		return new AxisLabelDelegate(this);
	}

	/** Whether the axis belongs in a chart of that type. */
	public boolean checkType(short chartType)
	{
		return true;
	}

	// The geometry the subclass gives.

	public abstract void getAxisLineCoordinates(CellPoint pBegin, CellPoint pEnd, double dVal, boolean bApplyAntiEllipse);

	public abstract void getGridCoordinates(CellPoint pBegin, CellPoint pEnd, int iTick, boolean bIsMinor, boolean bAntiEllipse);

	public abstract void getLabelCoordinates(CellPoint pLabel, int iTick, int iLabel);

	public abstract void getTitleCoordinates(DeviceContextBase pDC, CellPoint pTitle);

	public abstract void getTickCoordinates(CellPoint pTickBegin, CellPoint pTickEnd, int iTick, int iLength, short nOffset, boolean bIsMinor);

	// The flags, as the axis is laid out.

	public boolean isVisibleForInit()
	{
		return m_axis.isVisible();
	}

	public boolean isLabelsVisibleForInit()
	{
		return getLabelPositionType() != 0;
	}

	public boolean isVerticalForInit()
	{
		return m_axis.isVertical();
	}

	public boolean isVerticalForTickLabelsForInit()
	{
		return m_axis.isVertical();
	}

	public boolean isTickSwitchedForInit()
	{
		return false;
	}

	public boolean isLabelsSwitchedForInit()
	{
		return false;
	}

	public boolean isReverseOrderForInit()
	{
		return m_scale.isReverseOrder();
	}

	public boolean isCrossBetweenForInit()
	{
		return m_scale.doCrossBetween();
	}

	public boolean isPaintableForInit()
	{
		return true;
	}

	public boolean isLabelsPaintableForInit()
	{
		return true;
	}

	public boolean isTitleViewable()
	{
		return true;
	}

	/** Takes the axis (and its scale) the layout is of. */
	public void setAxis(Axis axis)
	{
		m_axis = axis;
		m_scale = axis.getScale();
	}

	/** Reads the flags from the hooks. */
	public void initFlags()
	{
		m_scale = m_axis.getScale();
		m_bVertical = isVerticalForInit();
		m_bVerticalForTickLabels = isVerticalForTickLabelsForInit();
		m_bVisible = isVisibleForInit();
		m_bLabelsVisible = m_bVisible && isLabelsVisibleForInit();
		m_bTickSwitched = isTickSwitchedForInit();
		m_bLabelsSwitched = isLabelsSwitchedForInit();
		m_bReverseOrder = isReverseOrderForInit();
		m_bCrossBetween = isCrossBetweenForInit();
		m_bPaintable = isPaintableForInit();
		m_bLabelsPaintable = isLabelsPaintableForInit();
	}

	/** The scale's labels are read again, and the rows of labels take their texts. */
	public void prepareScale()
	{
		m_scale.updateValues();
		if (m_bVisible && m_bLabelsVisible)
			initLabelTexts();
		else
			setLevelCount(0);
	}

	/** A row of labels a label level of the scale, each label with its text. */
	private void initLabelTexts()
	{
		int levels = m_scale.getLabelLevelCountForLayout();
		setLevelCount(levels);
		int count = m_scale.getLabelCountForLayout();
		for (int level = 0; level < levels; level++)
			getAxisLabelLevelInfo(level).layoutLabels(level, count);
	}

	/**
	 * Fits the scale to the axis and lays out its labels: the label delegate chooses the
	 * divisions (or label frequency) the labels have room for.
	 */
	public void initScale(DeviceContextBase dc)
	{
		if (m_delegate != null && m_bVisible && m_bLabelsVisible)
		{
			m_painter.selectFontForLayout(dc, getLabels());
			m_delegate.scaleForLayout(dc);
		}
		else
		{
			m_scale.scaleLinear(m_scale.getMajorDivisionsForLayout() > 1 ? 5 : 1);
			m_scale.updateValues();
			setLevelCount(0);
		}
		layoutTicks();
	}

	// Labels.

	/** 0 none, 1 low, 2 high, 3 next to the axis. */
	public int getLabelPositionType()
	{
		return m_axis.getMajorTick().getLabelPosition();
	}

	public ChartLabel getLabels()
	{
		return m_axis.getLabels();
	}

	/** Auto-oriented labels of an axis lying down are turned until they no longer overlap. */
	public boolean isCalculateAutoOrientation()
	{
		return !m_bVerticalForTickLabels;
	}

	/** The distance of the labels from the axis: the outer tick marks and a gap. */
	public int getLabelOffset(DeviceContextBase dc)
	{
		short style = m_axis.getMajorTick().getStyle();
		int tick = style == Axis.TICK_OUT || style == Axis.TICK_CROSS ? getTickLength(dc, true) : 0;
		return tick + (m_bVerticalForTickLabels ? m_painter.m_iX36 : m_painter.m_iY36);
	}

	/** The text of a label of that level, as the scale gives it. */
	void getLabelText(int level, int index, NumberFormatBuffer buffer)
	{
		m_scale.valueToBufferForLayout(level, index, buffer);
	}

	public AxisLabelLevel getMainAxisLabelLevelInfo()
	{
		if (labelLevels.getSize() == 0)
			setLevelCount(1);
		return getAxisLabelLevelInfo(0);
	}

	public AxisLabelLevel getAxisLabelLevelInfo(int level)
	{
		return (AxisLabelLevel) labelLevels.getObject(level);
	}

	private void setLevelCount(int count)
	{
		int current = labelLevels.getSize();
		if (current != count)
		{
			labelLevels.setSize(count, true);
			for (int i = current; i < count; i++)
				labelLevels.setObject(i, new AxisLabelLevel(this));
		}
	}

	/**
	 * Lays out the rows of labels: their texts and sizes (bLayoutLabels), then their places at
	 * the ticks, each row beyond the one before.
	 */
	public void layoutLabels(DeviceContextBase dc, boolean bLayoutLabels)
	{
		if (!m_bVisible || !m_bLabelsVisible)
		{
			setLevelCount(0);
			return;
		}
		if (bLayoutLabels)
			initLabelTexts();
		if (dc != null)
			m_painter.selectFontForLayout(dc, getLabels());
		for (int level = 0; level < labelLevels.getSize(); level++)
			getAxisLabelLevelInfo(level).layoutWithAutoOrientation(dc, bLayoutLabels);
	}

	/** Moves the labels to their ticks again, their sizes kept. */
	public void updateLabelPositions()
	{
		for (int level = 0; level < labelLevels.getSize(); level++)
			getAxisLabelLevelInfo(level).updateLabelPositions();
	}

	/** The room the rows of labels take across the axis, their gaps included. */
	int getLabelsExtent(DeviceContextBase dc)
	{
		int extent = 0;
		for (int level = 0; level < labelLevels.getSize(); level++)
		{
			AxisLabelLevel info = getAxisLabelLevelInfo(level);
			extent += getLabelOffset(dc) + (m_bVerticalForTickLabels ? info.offsetPoint.x : info.offsetPoint.y);
		}
		return extent;
	}

	// Ticks.

	public boolean isTicksVisible(boolean bMajor)
	{
		Axis.Tick tick = bMajor ? m_axis.getMajorTick() : m_axis.getMinorTick();
		return m_bVisible && tick.getStyle() != Axis.TICK_NONE;
	}

	/** The length of the tick marks: a sixteenth of an inch (twice that for major ones). */
	public int getTickLength(DeviceContextBase dc, boolean bMajor)
	{
		int length = m_bVerticalForTickLabels ? m_painter.m_iX72 : m_painter.m_iY72;
		return bMajor ? length : Math.max(1, length / 2);
	}

	/** Where the tick mark starts from the axis line: 1 inside, 2 across it, 0 outside. */
	short getTickOffset(boolean bMajor)
	{
		short style = (bMajor ? m_axis.getMajorTick() : m_axis.getMinorTick()).getStyle();
		return style == Axis.TICK_IN ? (short) 1 : style == Axis.TICK_CROSS ? (short) 2 : (short) 0;
	}

	/**
	 * The end of a tick mark that starts on the axis line at pTickBegin: iLength away from the
	 * plot (outside), into it (nOffset 1) or across the line (2, pTickBegin moved back half).
	 */
	public void getTickCoordinatesCartesian(CellPoint pTickBegin, CellPoint pTickEnd, int iTick, int iLength, short nOffset)
	{
		// Outside is left of an upright axis (right when switched), below a lying one (above).
		int outward = m_bTickSwitched ? 1 : -1;
		if (!m_bVertical)
			outward = -outward;
		int direction = nOffset == 1 ? -outward : outward;
		if (nOffset == 2)
		{
			if (m_bVertical)
				pTickBegin.x -= outward * iLength / 2;
			else
				pTickBegin.y -= outward * iLength / 2;
		}
		pTickEnd.x = pTickBegin.x;
		pTickEnd.y = pTickBegin.y;
		if (m_bVertical)
			pTickEnd.x += direction * iLength;
		else
			pTickEnd.y += direction * iLength;
	}

	/** Computes the tick marks (major and minor) at the scale's ticks. */
	public void layoutTicks()
	{
		layoutTicks(majorTicks, false);
		layoutTicks(minorTicks, true);
	}

	private void layoutTicks(ObjectArray ticks, boolean minor)
	{
		int count = isTicksVisible(!minor) ? m_scale.getTickCountForLayout(minor) : 0;
		ticks.setSize(count, true);
		int length = getTickLength(null, !minor);
		short offset = getTickOffset(!minor);
		CellPoint begin = new CellPoint(), end = new CellPoint();
		for (int i = 0; i < count; i++)
		{
			getTickCoordinates(begin, end, i, length, offset, minor);
			LineSegment tick = new LineSegment();
			tick.set(begin, end);
			ticks.setObject(i, tick);
		}
	}

	public int getMajorTickCount()
	{
		return majorTicks.getSize();
	}

	public LineSegment getMajorTickSegment(int i)
	{
		return (LineSegment) majorTicks.getObject(i);
	}

	public int getMinorTickCount()
	{
		return minorTicks.getSize();
	}

	public LineSegment getMinorTickSegment(int i)
	{
		return (LineSegment) minorTicks.getObject(i);
	}

	/** The length of the axis line. */
	public int getLength2D()
	{
		if (m_segment == null)
			return 0;
		return m_bVertical ? Math.abs(m_segment.y2 - m_segment.y1) : Math.abs(m_segment.x2 - m_segment.x1);
	}

	// Painting and hit testing: with no device context, a hit selects the axis.

	/** Adds what the axis paints (its line, ticks and labels) to the rectangle. */
	public void add2PlotPaintRect(Bounds r)
	{
		if (!m_bVisible)
			return;
		Bounds tmp = new Bounds();
		if (m_segment != null && m_bPaintable)
		{
			m_segment.getBounds(tmp);
			r.add(tmp);
			for (int i = 0; i < getMajorTickCount(); i++)
				r.add(getMajorTickSegment(i).getBounds(tmp));
		}
		for (int level = 0; level < labelLevels.getSize(); level++)
			getAxisLabelLevelInfo(level).add2PlotPaintRect(r);
	}

	/** The grid lines, major or minor, across the plot. */
	public void drawGridlines(DeviceContextBase dc, SelectionInfo sel, boolean major)
	{
		FormattedChartItem grid = major ? m_axis.getMajorGrid() : m_axis.getMinorGrid();
		if (!grid.isVisible() || dc == null)
			return;
		dc.setPen(new RWLineBase.LinePen(grid.getLineStyle()));
		int count = m_scale.getTickCountForLayout(!major);
		CellPoint begin = new CellPoint(), end = new CellPoint();
		for (int i = 0; i < count; i++)
		{
			getGridCoordinates(begin, end, i, !major, false);
			dc.drawLine(begin.x, begin.y, end.x, end.y);
		}
	}

	/** The axis line and its tick marks; a hit on the line selects the axis. */
	public void drawAxisLine(DeviceContextBase dc, SelectionInfo sel)
	{
		if (!m_bVisible || !m_bPaintable || m_segment == null)
			return;
		if (dc == null)
		{
			if (sel.isAPIMode())
				sel.checkAPISelection(this);
			else if (hitsLine(sel.m_x, sel.m_y))
				sel.setNewSelectable(this);
			return;
		}
		dc.setPen(new RWLineBase.LinePen(m_axis.getLine().getLineStyle()));
		dc.drawLine(m_segment.x1, m_segment.y1, m_segment.x2, m_segment.y2);
		for (int i = 0; i < getMajorTickCount(); i++)
		{
			LineSegment tick = getMajorTickSegment(i);
			dc.drawLine(tick.x1, tick.y1, tick.x2, tick.y2);
		}
		for (int i = 0; i < getMinorTickCount(); i++)
		{
			LineSegment tick = getMinorTickSegment(i);
			dc.drawLine(tick.x1, tick.y1, tick.x2, tick.y2);
		}
	}

	private boolean hitsLine(int x, int y)
	{
		Bounds r = m_segment.getBounds(new Bounds());
		r.grow(m_painter.m_iX36 + 1, m_painter.m_iY36 + 1);
		return r.contains(x, y);
	}

	/** The rows of labels. */
	public void drawLabels(DeviceContextBase dc, SelectionInfo sel)
	{
		if (!m_bVisible || !m_bLabelsVisible || !m_bLabelsPaintable)
			return;
		for (int level = 0; level < labelLevels.getSize(); level++)
			getAxisLabelLevelInfo(level).draw(dc, sel);
	}

	/** The title, when it shows. */
	public void drawTitle(DeviceContextBase dc, SelectionInfo sel)
	{
		if (m_titleInfo != null && m_titleInfo.isVisible())
			m_titleInfo.paint(dc, sel);
	}

	// Selection.

	public short getSelectedType()
	{
		return 5;
	}

	public Object getSelectedItem()
	{
		return m_axis;
	}

	public String getSelectedTip()
	{
		return m_delegate != null ? m_delegate.getSelectedTip() : m_painter.getRscString(1073741846);
	}

	public boolean isSelectionPaintable()
	{
		return m_bVisible;
	}

	/** Deleting the selected axis hides it. */
	public void delete()
	{
		m_axis.setVisible(false);
	}

	/** The axis line and the labels. */
	public void getSelectionRgn(RectRegion region)
	{
		if (m_segment != null)
			SelectionInfo.addRectRegion(region, m_segment.getBounds(new Bounds()));
		AxisLabelLevel main = labelLevels.getSize() > 0 ? getAxisLabelLevelInfo(0) : null;
		for (int i = 0; main != null && i < main.getAxisLabelInfoCount(); i++)
			SelectionInfo.addRectRegion(region, main.getAxisLabelInfo(i));
	}

	/** The axis's dimension (0 X, 1 Y, 2 Z) and its set of axes (0 primary, 1 secondary). */
	public void getAPISelectionParams(int[] params)
	{
		params[0] = m_axis.getType();
		params[1] = m_axis.getAxes() != null ? m_axis.getAxes().getIndex() : 0;
	}

	/** A value axis (its labels are fitted by choosing the divisions). */
	boolean isValueAxis()
	{
		return m_scale != null && m_scale.getType() == AxisScale.VALUE;
	}
}
