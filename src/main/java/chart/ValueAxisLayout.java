package chart;

/**
 * The layout of a value axis: values lie along it in proportion between the scale's minimum
 * and maximum (logarithmically on a logarithmic scale); an upright axis runs from the bottom up,
 * a reversed scale the other way. Its labels are fitted by choosing the scale's divisions
 * (AxisLabelLayout).
 */
class ValueAxisLayout extends AxisElement
{
	ValueAxisLayout(AxisHost owner)
	{
		super(owner);
	}

	public AxisLabelDelegate createDelegate()
	{
		return new AxisLabelLayout(this);
	}

	/** The pixel a share of the axis's length lies at, from its start. */
	private int toPoint(double percent)
	{
		int offset = (int) Math.round(percent * getLength2D());
		return m_bVertical ? m_segment.y2 - offset : m_segment.x1 + offset;
	}

	/** Enough points for a smooth curve across one major division: one every m_iX36 pixels. */
	int getNumTrendLinePoints()
	{
		return Math.max(1, getLengthOfDivision(1) / Math.max(1, m_painter.m_iX36));
	}

	/**
	 * A value outside the scale lies off the axis; unless extended (ext), no further than one
	 * axis length past either end, where the plot's clipping cuts it anyway.
	 */
	int getPointOfValue(double d, boolean ext)
	{
		double percent = m_scale.getPercentOfValue(d, false);
		if (!ext)
			percent = Math.max(-1, Math.min(2, percent));
		return toPoint(percent);
	}

	int getLengthOfDivision(double divisionValue)
	{
		return (int) Math.round(divisionValue * getLength2D() / Math.max(1, m_scale.getMajorDivisionsForLayout()));
	}

	int getPointOfDivision(double divisionValue)
	{
		double percent = divisionValue / Math.max(1, m_scale.getMajorDivisionsForLayout());
		return toPoint(m_bReverseOrder ? 1 - percent : percent);
	}

	/** The crossing axis's line, at that value. */
	int getPointOfValueForAxisLine(double d)
	{
		return getPointOfValue(d, false);
	}

	int getPointOfValueForTick(int i, boolean isMinor)
	{
		return getPointOfValue(m_scale.getTickValueForLayout(i, isMinor), false);
	}

	/** The labels stand at the major ticks. */
	int getPointOfValueForLabel(int i, int j)
	{
		return getPointOfValue(m_scale.getTickValueForLayout(i, false), false);
	}

	int getPointOfIntersection()
	{
		return getPointOfValue(m_scale.getIntersectionForLayout(), false);
	}
}
