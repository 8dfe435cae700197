/*
 * A spoke of a radar chart: it runs from the centre of the host group's bounds out to the
 * half-width radius at the angle set by setAngle, and maps scale values to points along it. Grid
 * and axis lines join a point on this spoke to the same value on the next spoke from the host,
 * forming rings. The ...ForInit overrides fix the axis as vertical, never reversed, never crossing
 * between, and without a title.
 */
package chart;

import app.chart.FormattedChartItem;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LineSegment;
import util.MathUtil;

public class RadialAxis extends AxisBase
{

	double	angle;
	private app.chart.RadarGroup host;

	public RadialAxis(app.chart.RadarGroup _owner) 
	{
		super( _owner.chart);
		host = _owner;
	}
	
	public void add2PlotPaintRect( Bounds r)
	{
		super.add2PlotPaintRect( r);
		// The last major tick's bounds, grown by m_iX72 and m_iY72, are added; the shared global
		// rectangle is released after use.
		if (m_bVisible)
		{
			LineSegment lastTick = getLastTickSegment();
			if (lastTick != null)
			{
				Bounds tmp = m_painter.getGlobalRectangle();
				lastTick.getBounds( tmp);
				tmp.grow( m_painter.m_iX72, m_painter.m_iY72);
				r.add( tmp);
				m_painter.releaseGlobalRectangle();
			}
		}
	}
	
	public boolean checkType (short chartType)
	{
		return chartType == 1;
	}
	
	public AxisLabelDelegate createDelegate()
	{
		return new AxisLabelLayout( this);
	}
	
	public LineSegment createSegment()
	{
		return new LineSegment();
	}
	
	public AxisTitleLayout createTitleInfo()
	{
		return null;
	}
	
	public void getAxisLineCoordinates(CellPoint pBegin, CellPoint pEnd, double dVal, boolean bApplyAntiEllipse)
	{
		// Connects the value's point on this spoke to the same value on the next spoke.
		computeRadialPoint(pBegin, dVal, true);
		host.getNextItem(this).computeRadialPoint(pEnd, dVal, true);
	}
	
	public void getGridCoordinates (CellPoint pBegin, CellPoint pEnd, int iTick, boolean bIsMinor, boolean bAntiEllipse)
	{
		setTickPoint(pBegin, iTick, !bIsMinor);
		host.getNextItem( this).setTickPoint( pEnd, iTick, !bIsMinor);
	}
	
	public void	getLabelCoordinates (CellPoint pLabel, int iTick, int iLabel)
	{
		setTickPoint(pLabel, iTick, true);
	}
	
	public int getLabelOffset(DeviceContextBase dc)
	{
		return getTickLength(dc, true) + m_painter.m_iX72;
	}
	
	public int getLength2D() 
	{
		return host.bounds.halfWidth();
	}
	
	public void	getTickCoordinates(CellPoint pTickBegin, CellPoint pTickEnd, int iTick, int iLength, short nOffset, boolean bIsMinor)
	{
		setTickPoint(pTickBegin, iTick, !bIsMinor);
		// Only ticks after the first, with a non-zero offset, get a perpendicular line of length
		// iLength; otherwise start and end coincide and the tick has zero length.
		if ( (iTick > 0) && (nOffset != 0) )
		{
			GeometryUtil.getPerpendicularLine(pTickBegin.x, pTickBegin.y, iLength, angle, pTickBegin, pTickEnd);
		}
		else	
		{
			pTickEnd.set(pTickBegin.x, pTickBegin.y);	
		}
	}
	
	public void	getTitleCoordinates (DeviceContextBase pDC, CellPoint pTitle)
	{
		// radial axes have no title
	}
		
	public boolean isCrossBetweenForInit() 
	{
		return false;
	}
	
	public boolean	isLabelsSwitchedForInit ()	
	{ 
		return isTickSwitchedForInit();
	}
	
	public boolean isLabelsVisibleForInit() 
	{
		boolean labelVisible = super.isLabelsVisibleForInit();
		return labelVisible && host.hasLabels(this);
	}
	
	public boolean	isReverseOrderForInit ()	
	{ 
		return false;
	}
		
	public boolean isTicksVisible(boolean bMajor)
	{
		FormattedChartItem gridLine;
		if ( bMajor )
		{
			gridLine = m_axis.getMajorGrid();
		}
		else	
		{
			gridLine = m_axis.getMinorGrid();	
		}
		// Ticks are hidden whenever the matching major or minor grid line is visible.
		return super.isTicksVisible(bMajor) && !gridLine.isVisible();
	}
	
	public boolean isTickSwitchedForInit () { return !host.isTickInside();}
		
	public boolean isTitleViewable () {	return false;}
		
	public boolean isVerticalForInit() {return true;}

	public boolean isVerticalForTickLabelsForInit() {return true;}
	
	public boolean isVisibleForInit()	
	{ 
		return m_axis.isVisible();
	}

	LineSegment getLastTickSegment()
	{
		// Returns null when the axis has no major ticks.
		int iLast = getMajorTickCount() - 1;
		if (iLast < 0)	
		{
			return null;	
		}
		return getMajorTickSegment(iLast);
	}
	public void computeRadialPoint(CellPoint pRet, double dVal, boolean isMajor)
	{
		// Example: radius 200 and percent 0.25 give len (int)(50 + 0.5) = 50. Major points are
		// clamped to the segment's bounding box so they stay within the spoke's extent.
		double percent = m_scale.getPercentOfValue(dVal, isMajor); // percent in [0,1]
		int len = (int) ((double)getLength2D() * percent + 0.5);
		int x = getRadialX(len);
		int y = getRadialY(len);
		if (isMajor)
		{
			x = MathUtil.bound(m_segment.minX(), x, m_segment.maxX());
			y = MathUtil.bound(m_segment.minY(), y, m_segment.maxY());
		}
		pRet.x = x;
		pRet.y = y;
	}

	private int getRadialX(int length) 
	{
		return (int)(m_segment.x1 + GeometryUtil.getAdjacent(length, angle) + 0.5);
	}
	
	private void setTickPoint(CellPoint pRet, int iTick, boolean isMajor)
	{
		double val;
		// Major ticks read their value from the scale and minor ticks from the minor value list;
		// both are then placed with clamping on.
		if ( isMajor ) 
		{
			val = m_scale.getValue(0, iTick).getNumber();
		}
		else  
		{
			val = m_scale.getMinorValues().getValue(iTick);
		}
		computeRadialPoint(pRet, val, true);
	}

	private int getRadialY(int length) 
	{
		return (int)(m_segment.y1 + GeometryUtil.getOpposite(length, angle) + 0.5);
	}


	/**
	 * The segment is computed from host.bounds at call time. Call again whenever the plot area
	 * changes.
	 */
	public void setAngle(double _angle)
	{
		angle = _angle;
		
		Bounds boundingRect = host.bounds;
		int length = boundingRect.halfWidth();
		
		// The spoke starts at the centre of the bounds and ends half the width away. angle is
		// assigned first because getRadialX and getRadialY read it.
		m_segment.x1 = boundingRect.midX();
		m_segment.y1 = boundingRect.midY();
		m_segment.x2 = getRadialX(length);
		m_segment.y2 = getRadialY(length);
	}
	
	boolean isPolarAxisClosed() { return false; }

}
