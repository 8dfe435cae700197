package chart;

/**
 * The layout of an axis of items (categories, series, dates taken as items): the axis is cut
 * into equal divisions, one an item (or one a gap between items when the crossing axis doesn't
 * cross between them); item n (from 1) lies in the middle of division n - 1, or on its start.
 * An upright axis runs from the bottom up; a reversed scale runs the other way.
 */
class CategoryAxisLayout extends AxisElement
{
	CategoryAxisLayout(AxisHost owner)
	{
		super(owner);
	}

	private int getDivisions()
	{
		return Math.max(1, m_scale.getMajorDivisionsForLayout());
	}

	/** The pixel a share of the axis's length lies at, from its start. */
	private int toPoint(double percent)
	{
		int offset = (int) Math.round(percent * getLength2D());
		return m_bVertical ? m_segment.y2 - offset : m_segment.x1 + offset;
	}

	/** Enough points for a smooth curve across one division: one every m_iX36 pixels. */
	int getNumTrendLinePoints()
	{
		return Math.max(1, getLengthOfDivision(1) / Math.max(1, m_painter.m_iX36));
	}

	/** Item value (from 1): in the middle of its division when crossed between. */
	int getPointOfValue(double d, boolean ext)
	{
		double division = d - 1 + (m_bCrossBetween ? 0.5 : 0);
		return toPoint(m_scale.getPercentOfValue(division, !ext));
	}

	int getLengthOfDivision(double divisionValue)
	{
		return (int) Math.round(divisionValue * getLength2D() / getDivisions());
	}

	int getPointOfDivision(double divisionValue)
	{
		return toPoint(m_scale.getPercentOfValue(divisionValue, false));
	}

	/** The crossing axis's line, at that position in divisions. */
	int getPointOfValueForAxisLine(double d)
	{
		return getPointOfDivision(d);
	}

	int getPointOfValueForTick(int i, boolean isMinor)
	{
		return getPointOfDivision(m_scale.getTickValueForLayout(i, isMinor));
	}

	/** Label i of a level: at its item, in the middle of the item's division when crossed between. */
	int getPointOfValueForLabel(int i, int j)
	{
		int item = m_scale.getLabelIndexFromLayoutIndex(i);
		return getPointOfDivision(item + (m_bCrossBetween ? 0.5 : 0));
	}

	int getPointOfIntersection()
	{
		return getPointOfDivision(m_scale.getIntersectionForLayout());
	}
}
