/*
 * Abstract base for a Cartesian chart axis that turns scale values into device coordinates for
 * axis lines, grid lines, ticks, labels and titles. Subclasses supply the abstract getPointOf...
 * mappings. The concrete methods combine those positions with this axis's own segment and the
 * opposite axis's segment, which they reach through the owner AxisHost. The ...ForInit methods
 * answer layout questions by asking the owner whether this axis is secondary, grouped or switched,
 * and by comparing it with the primary axis.
 */
package chart;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LineSegment;

abstract class AxisElement extends AxisBase
{
	/**
	 * Host shared with the opposite and primary axes; every cross-axis lookup here goes through
	 * it.
	 */
	AxisHost	owner; 

	AxisElement(AxisHost _owner) 
	{
		// owner is still null while the super constructor runs, so only the painter is available
		// there.
		super( _owner.painter);
		owner = _owner;
	}
	
	abstract int getNumTrendLinePoints();
	abstract int getPointOfValue(double d, boolean ext);
	abstract int getLengthOfDivision(double divisionValue);
	abstract int getPointOfDivision(double divisionValue);
	abstract int getPointOfValueForAxisLine(double d);
	abstract int getPointOfValueForTick(int i, boolean isMinor); 
	abstract int getPointOfValueForLabel(int i, int j);
	abstract int getPointOfIntersection();

	public boolean isReverseOrderForInit ()		{ return m_scale.isReverseOrder();	}

	public boolean isCrossBetweenForInit() 		{ return m_scale.doCrossBetween();}

	public int adjustInsetsForIntersection(int inset)
	{
		// Only label position type 3 changes the inset; every other type returns it unchanged.
		switch(getLabelPositionType())
		{
		case 3:
			// Labels next to the axis: the inset depends on where the opposite axis is crossed.
			if (!owner.isSecondaryAxis( this))
			{
				// Only the primary axis adjusts the inset. Example for a vertical, unswitched
				// axis: opposite segment x1 = 100, inset 20 and intersection 250 give 100 + 20 -
				// 250 = -130.
				AxisElement oppAxis = getOppositeAxis();
				int intersection = oppAxis.getPointOfIntersection();
				if (m_bVertical)
				{
					if (m_bTickSwitched)
					{
						inset = intersection - (oppAxis.m_segment.x2 - inset);
					}
					else
					{
						inset = oppAxis.m_segment.x1 + inset - intersection;
					}
				}
				else
				{
					if (m_bTickSwitched)
					{
						inset = oppAxis.m_segment.y1 + inset - intersection;
					}
					else
					{
						inset = intersection - (oppAxis.m_segment.y2 - inset);
					}
				}
			}
			break;
		}
		return inset;
	}

	public 	boolean	isVisibleForInit ()							
	{
		/*
		 * For an axis in a group, visibility is also determined by the opposite axis.
		 */
		boolean v = m_axis.isVisible();
		// The opposite axis is consulted only when this axis is itself visible; inside a group,
		// that axis's show-adjacent flag then becomes the result.
		if(v && owner.isInAxisGroup( this))
		{
			AxisElement oppAxis = getOppositeAxis();
			v = oppAxis.m_axis.isShowAdjacentForLayout();
		}
		return v;
	}

	public boolean isTickSwitchedForInit()		{ return owner.isTickSwitched(this);}
	
	public boolean isVerticalForInit() 			{return m_axis.isVertical();}

	public boolean isVerticalForTickLabelsForInit() {return m_axis.isVertical();}
	
	public boolean	isPaintableForInit()
	{ 
		// A primary axis is always paintable; a secondary one only when its tick-switched state
		// differs from the primary axis's.
		if(!owner.isSecondaryAxis(this))
		{
			return true;
		}
		boolean b = isTickSwitchedForInit() != owner.primaryAxis.isTickSwitchedForInit();
		return b;
	} // isPaintableForInit

	public boolean isLabelsPaintableForInit()
	{
		boolean v = true;
		if(owner.isSecondaryAxis(this))
		{
			/*
			 * On a secondary axis the labels are drawn only if their position differs from the primary axis.
			 */
			v = isLabelsSwitchedForInit() != owner.primaryAxis.isLabelsSwitchedForInit();
		}
		return v;
	}

	public boolean isLabelsSwitchedForInit() 
	{
		return owner.isLabelsSwitched(this);
	}	
	
	public LineSegment createSegment()
	{
		return new LineSegment();
	}
	
	public boolean isTitleViewable ()	
	{
		// Outside an axis group, or with at most one y-axis, the title is always viewable.
		// Otherwise the first axis shows it only when tick-switched, the last only when not, and
		// middle axes never.
		boolean b = owner.isInAxisGroup( this);
		if(b)
		{
			YAxisGroup labelSet = getLabelSet();
			int numGroups = labelSet.getYAxisCount();
			if (numGroups > 1)
			{
				/** 
				 * With several y-axes, the title is shown only on the first and on the last axis.
				 */
				int axisIndex = owner.getAxisIndex();
				if (axisIndex == 0)
				{
					return m_bTickSwitched;
				}
				if (axisIndex == (numGroups-1))
				{
					return !m_bTickSwitched;
				}
				return false;
			}
		}
		return true;
	}
	
	public AxisTitleLayout createTitleInfo()
	{
		return new AxisTitleLayout( this);
	}
	
	YAxisGroup getLabelSet() {
		return owner.getYAxisGroup();
	}

	private AxisElement getOppositeAxis() {
		return owner.getOppositeAxis(this);
	}

	public void getAxisLineCoordinates(CellPoint pBegin, CellPoint pEnd, double dVal, boolean bApplyAntiEllipse)
	{
		// The scale value becomes one coordinate along this axis; the line then spans the opposite
		// axis's segment.
		int val = getPointOfValueForAxisLine( dVal);
		setAxisLinePoints( pBegin, pEnd, val); 
	}

	public void getGridCoordinates(CellPoint pBegin, CellPoint pEnd, int iTick, boolean bIsMinor, boolean bAntiEllipse)
	{
		int val = getPointOfValueForTick( iTick, bIsMinor);
		setAxisLinePoints( pBegin, pEnd, val); 
	}	

	private void setAxisLinePoints( CellPoint pBegin, CellPoint pEnd, int val) {
		// The extent across the axis comes from the opposite segment. Example: a vertical axis
		// with val 240 and opposite x1 50, x2 450 gives a horizontal line from (50,240) to
		// (450,240).
		LineSegment opp = getOppositeSegment();
		if (m_bVertical)
		{
			pBegin.x = opp.x1;
			pEnd.x = opp.x2;
			pBegin.y = pEnd.y = val;
		}
		else
		{
			pBegin.x = pEnd.x = val;
			pBegin.y = opp.y1;
			pEnd.y = opp.y2;
		}

	}

	public void getLabelCoordinates (CellPoint pLabel, int iTick, int iLabel)
	{
		int val = getPointOfValueForLabel( iTick, iLabel);
		if (m_bVertical)
		{
			pLabel.y = val;
		}
		else
		{
			pLabel.x = val;
		}
		// Types 1 and 2 put labels at the plot area's edge and type 3 on this axis's own line; any
		// other type leaves the cross-axis coordinate as the caller passed it.
		switch(getLabelPositionType())
		{
		case 1:
		case 2:
			getLabelPositionOuter( pLabel);
			break;			
		case 3:
			if (m_bVertical)
			{
				pLabel.x = m_segment.x1;
			}
			else
			{
				pLabel.y = m_segment.y1;
			}
			break;
		}
	} // getLabelCoordinates
	
	public void getLabelPositionOuter(CellPoint pLabel)
	{
		Bounds bounds = owner.plotArea;
		// Vertical axes use the right or left plot edge and horizontal axes the top or bottom
		// edge, chosen by the labels-switched flag.
		if (m_bVertical)
		{
			pLabel.x = m_bLabelsSwitched ? bounds.right() : bounds.x;
		}
		else
		{
			pLabel.y = m_bLabelsSwitched ? bounds.y : bounds.bottom();
		}
	}
	
	public void getTitleCoordinates (DeviceContextBase pDC, CellPoint pTitle)
	{
		// The title sits dist beyond the host's bounds on the tick side and is centred along the
		// segment; e.g. a horizontal axis with x1 80 and length 400 centres at x 280.
		int dist = m_titleInfo.getOffsetFromLabels(pDC);
		
		if (m_bVertical)
		{
			pTitle.x = m_bTickSwitched ? (owner.right()  +dist): (owner.x -dist);
			pTitle.y = m_segment.y1 + getLength2D()/2;
		}
		else
		{
			pTitle.x = m_segment.x1 + getLength2D()/2;
			pTitle.y = m_bTickSwitched ? (owner.y -dist ): (owner.bottom() + dist);
		}
	}
	
	public void getTickCoordinates (CellPoint pTickBegin, CellPoint pTickEnd, int iTick, int iLength, short nOffset, boolean bIsMinor)
	{
		// The tick starts on the axis line at the tick's position; getTickCoordinatesCartesian
		// then receives both points with the length and offset.
		int tickPos = getPointOfValueForTick( iTick, bIsMinor);
		if (m_bVertical)
		{
			pTickBegin.x = m_segment.x1;
			pTickBegin.y = tickPos;
		}
		else
		{
			pTickBegin.x = tickPos;
			pTickBegin.y = m_segment.y1;
		}
		getTickCoordinatesCartesian( pTickBegin, pTickEnd, iTick, iLength, nOffset);
	}

	private LineSegment getOppositeSegment() {
		return getOppositeAxis().m_segment;
	}
}
