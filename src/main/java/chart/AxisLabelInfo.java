package chart;

import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Extent;
import com.mirafen.paint.LZ;
import com.mirafen.util.NumberFormatBuffer;

/**
 * One tick label of an axis: its text (from the axis's scale) and the box it takes, laid out
 * on its level's band beside the axis, centred on its tick.
 */
public class AxisLabelInfo extends LZ
{
	/** The text of the label. */
	public NumberFormatBuffer text = new NumberFormatBuffer();
	private final AxisLabelLevel owner;
	/** The label's place in its level. */
	int index;

	public AxisLabelInfo(AxisLabelLevel owner)
	{
		this.owner = owner;
	}

	/** Takes the text of label i of that level from the axis's scale. */
	void init(int level, int i)
	{
		index = i;
		text.clear();
		owner.owner.getLabelText(level, i, text);
	}

	/**
	 * The largest box the label may take: along the axis, its share of the axis's length; across
	 * it, a part of the chart (30% of its width beside an upright axis, 48% of its height under a
	 * lying one).
	 */
	void initSize()
	{
		AxisBase axis = owner.owner;
		int count = Math.max(1, owner.getAxisLabelInfoCount());
		int along = Math.max(1, axis.getLength2D() / count);
		Extent across = new Extent(30, 48);
		owner.painter.getInnerSizeFromPercent(across);
		if (axis.m_bVerticalForTickLabels)
			setSize(Math.max(1, across.cx), along);
		else
			setSize(along, Math.max(1, across.cy));
	}

	/** Measures the text in its box; the level's band grows to the widest (or tallest) label. */
	void size(DeviceContextBase dc, TextFormat format)
	{
		if (text.getLength() == 0)
			setSize(0, 0);
		else
			dc.drawText(text, this, format.getStyle(), format.getFlags() | DeviceContextBase.CALCRECT | DeviceContextBase.CALCWIDTH | DeviceContextBase.WORDBREAK);
		CellPoint band = owner.offsetPoint;
		band.x = Math.max(band.x, width);
		band.y = Math.max(band.y, height);
		CellPoint max = owner.maxSize;
		max.x = index == 0 ? width : Math.max(max.x, width);
		max.y = index == 0 ? height : Math.max(max.y, height);
	}

	/** Places the label at its tick, on its level's band. */
	void layout(DeviceContextBase dc)
	{
		updatePosition(owner.level);
	}

	/**
	 * Places the label at its tick of that level: centred on the tick along the axis, and across
	 * it on the level's band, against the side nearer the axis.
	 */
	void updatePosition(int level)
	{
		AxisBase axis = owner.owner;
		CellPoint tick = new CellPoint();
		axis.getLabelCoordinates(tick, index, level);
		CellPoint begin = new CellPoint(tick.x, tick.y);
		CellPoint end = new CellPoint(tick.x, tick.y);
		boolean switched = axis.m_bLabelsSwitched;
		owner.layoutOffset(begin, end, tick.x, tick.y, switched);
		CellPoint band = owner.offsetPoint;
		if (axis.m_bVerticalForTickLabels)
		{
			x = switched ? end.x - band.x : begin.x + band.x - width;
			y = tick.y - height / 2;
		}
		else
		{
			x = tick.x - width / 2;
			y = switched ? begin.y + band.y - height : end.y - band.y;
		}
	}

	/** Draws the text in its box. */
	void draw(DeviceContextBase dc, TextFormat format)
	{
		if (text.getLength() > 0 && width > 0 && height > 0)
			dc.drawText(text, this, format.getStyle(), DeviceContextBase.CENTER | DeviceContextBase.VCENTER | DeviceContextBase.WORDBREAK);
	}

	/** The gap between this label and another one beside it; negative when they overlap. */
	int getXDistanceFromRectangle(LZ other)
	{
		return other.x >= x ? other.x - right() : x - other.right();
	}

	/** The gap between this label and another one above or below it; negative when they overlap. */
	int getYDistanceFromRectangle(LZ other)
	{
		return other.y >= y ? other.y - bottom() : y - other.bottom();
	}
}
