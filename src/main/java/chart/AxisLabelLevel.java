/*
 * Holds one row of tick labels for an axis and sizes, positions, hit-tests and draws them. Rows
 * are numbered from 0, and each deeper level is placed outward from its parent (level - 1, fetched
 * from the owner), so parents must be laid out before children. layoutLabels must run first to set
 * the level and create one AxisLabelInfo per point. layoutWithAutoOrientation then sizes and
 * positions the labels, optionally rotating the text until they stop crowding.
 */
package chart;

import app.chart.SelectionInfo;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.CellTextFormat;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.util.ObjectArray;

public class AxisLabelLevel
{
	ChartObject painter;
	AxisBase owner;
	int level; // 0 = top level
	/**
	 * Distance from the axis to this level, computed in layoutLabelsAt from the parent's offset,
	 * the parent's offsetPoint and the owner's label offset.
	 */
	int offset;
	/**
	 * Extra extent read by child levels; only x counts for vertical tick labels and only y
	 * otherwise. It is cleared to zero before the labels are sized.
	 */
	CellPoint offsetPoint;
	/** The size of the largest label of the level. */
	com.mirafen.paint.UI maxSize = new com.mirafen.paint.UI();
	/**
	 * Reused between layouts; setLabelInfoCount grows or shrinks it and creates objects only for
	 * new slots.
	 */
	private ObjectArray labelInfos;
	private TextFormat textFormat;
	
	AxisLabelLevel( AxisBase _owner)
	{
		owner = _owner;
		painter = owner.m_painter;
		// The element class is loaded by name once and cached in the static axisLabelInfoClass.
		labelInfos = new ObjectArray( axisLabelInfoClass == null ? axisLabelInfoClass = classForName("chart.AxisLabelInfo") : axisLabelInfoClass);
		offsetPoint = new CellPoint();
		textFormat = new TextFormat();
	}
	
	public void add2PlotPaintRect( Bounds r)
	{
		int iLast = getAxisLabelInfoCount();
		// Grows r so it covers every label of this level.
		for (int i = iLast; i-- > 0;)
		{
			AxisLabelInfo labels = getAxisLabelInfo( i);
			r.add( labels);
		}
	}
	
	public boolean contains(int x, int y)
	{
		int iLast = getAxisLabelInfoCount();
		for (int i = iLast; i-- > 0;)
		{
			AxisLabelInfo lInfo = getAxisLabelInfo( i);
			if ( lInfo.contains(x, y)) return true;
		}
		return false;
	}
	
	public void draw(DeviceContextBase dc, SelectionInfo sel)
	{
		// A null device context means a hit-test pass: in non-API mode the owner axis becomes the
		// new selectable when sel's point lies inside any label.
		if (dc != null)
		{
			painter.setLabelFont( dc, owner.getLabels());
			int iLast = getAxisLabelInfoCount();
			for (int i = 0; i < iLast; i++)
			{
				AxisLabelInfo lInfo = getAxisLabelInfo( i);
				lInfo.draw( dc, textFormat);
			}
		}
		else
		{
			if (!sel.isAPIMode()) 
			{
				if ( contains( sel.m_x, sel.m_y) )
				{
					sel.setNewSelectable( owner);
				}
			}
		}
	}
	
	public AxisLabelInfo getAxisLabelInfo(int index)
	{
		return (AxisLabelInfo) labelInfos.getObject( index);
	}

	public int getAxisLabelInfoCount()
	{
		return labelInfos.getSize();
	}

	void layoutOffset(CellPoint pLabelBegin, CellPoint pLabelEnd, int tickX, int tickY, boolean bEnd)
	{
		// Example: vertical tick labels with offset 10 and offsetPoint.x 5 at tickX 100 give an
		// end x of 115 when bEnd, otherwise a begin x of 85. For horizontal labels bEnd moves the
		// begin y instead.
		if (owner.m_bVerticalForTickLabels)
		{
			int off = offset + offsetPoint.x;
			if (bEnd)
			{
				pLabelEnd.x = tickX + off;
			}
			else
			{
				pLabelBegin.x = tickX -off ;
			}
		}
		else
		{
			int off = offset + offsetPoint.y;
			if(bEnd)
			{
				pLabelBegin.y = tickY - off;
			}
			else
			{
				pLabelEnd.y = tickY + off;
			}
		}
	} // layoutOffset
	
	int getMinLabelGap()
	{
		int gap = Integer.MAX_VALUE;
		boolean bVertical = owner.m_bVerticalForTickLabels;
		int iLast = getAxisLabelInfoCount() - 1;
		// i runs from count - 2 down to 0, and each label is compared with the next one, along y
		// for vertical labels and along x otherwise.
		for (int i = iLast; i-- > 0;)
		{
			AxisLabelInfo current = getAxisLabelInfo( i);
			AxisLabelInfo next = getAxisLabelInfo( i+1);
			int dist = bVertical ? current.getYDistanceFromRectangle( next) : current.getXDistanceFromRectangle( next);
			gap = Math.min(gap, dist);
		}
		return gap;		
	}
	
	/** The smallest gap between two neighbouring labels; Integer.MAX_VALUE with fewer than two. */
	int getSpacing()
	{
		return getMinLabelGap();
	}

	void layoutLabels( int _level, int nPoints)
	{
		level = _level;
		CellTextFormat ro = owner.getLabels().getTextStyle();
		// The top level uses the owner's text style directly; lower levels derive a style with
		// fixed, non-automatic orientation whose type follows the vertical-tick-labels flag.
		if ( isTopLevel())
		{
			textFormat.setTextStyle( ro);
		}
		else
		{
			CellTextFormat tf = textFormat.deriveTextStyle( ro);
			tf.setOrientationAuto(false);
			tf.setOrientationType((byte) (owner.m_bVerticalForTickLabels ? 2 : 0));
		}
		setLabelInfoCount( nPoints);
		int iLast = getAxisLabelInfoCount();
		for (int i = 0; i < iLast; i++)
		{
			AxisLabelInfo lInfo = getAxisLabelInfo( i);
			lInfo.init( level, i);
		}
	} // layoutLabels

	void updateLabelPositions()
	{
		int iLast = getAxisLabelInfoCount();
		for (int i = 0; i < iLast; i++)
		{
			AxisLabelInfo lInfo = getAxisLabelInfo( i);
			lInfo.updatePosition( level);
		}
	}

	void layoutWithAutoOrientation(DeviceContextBase dc, boolean bLayoutLabels)
	{
		CellTextFormat t = textFormat.getTextStyle();
		if (bLayoutLabels && t.isOrientationAuto())
		{
			// Tries angles 0, increment, 2*increment and so on, laying the labels out again each
			// time, until the smallest label gap reaches painter.m_iX144 or the angle is exactly
			// 90; an increment of 15 allows at most seven layouts. Without auto calculation the
			// angle is forced to 0.
			if ( owner.isCalculateAutoOrientation())
			{
				int min = painter.m_iX144;
				int increment = painter.getChartModel().getExtendedFeatures().getAutoAxisOrientationIncrement(); 
				int angle = 0;
				for(;;)
				{
					t.setOrientationValue(angle);
					layoutLabelsAt(dc, bLayoutLabels);
					if (angle == 90) break;
					int g = getMinLabelGap();
					if (g >= min) break;
					angle += increment;
				}
			}
			else
			{
				t.setOrientationValue(0);
				layoutLabelsAt(dc, bLayoutLabels);
			}
		}
		else
		{
			layoutLabelsAt(dc, bLayoutLabels);
		}
	} // layoutWithAutoOrientation

	private void layoutLabelsAt(DeviceContextBase dc, boolean bLayoutLabels)
	{
		int offsetToAxis = owner.getLabelOffset( dc);
		// Example: parent offset 20, parent offsetPoint.x 30 and label offset 8 put a child level
		// of vertical labels at 58.
		if (isTopLevel())
		{
			offset = offsetToAxis;
		}
		else
		{
			AxisLabelLevel prevLevel = parentLevel();
			CellPoint p = prevLevel.offsetPoint;
			int prevOffset = owner.m_bVerticalForTickLabels ? p.x : p.y;
			offset = prevLevel.offset + prevOffset + offsetToAxis;
		}
		int iLast = getAxisLabelInfoCount();
		if(bLayoutLabels)
		{
			if ( isTopLevel())
			{
				// On the top level only the first label's size is initialised, and its width and
				// height are copied to all the others; other levels initialise each label
				// separately.
				if(iLast > 0)
				{
					AxisLabelInfo lInfo = getAxisLabelInfo(0);
					lInfo.initSize();
					for (int i = 1; i < iLast; i++)
					{
						AxisLabelInfo info = getAxisLabelInfo(i);
						info.setSize( lInfo.width, lInfo.height);
					}
				}
			}
			else
			{
				for (int i = 0; i < iLast; i++)
				{
					AxisLabelInfo lInfo = getAxisLabelInfo(i);
					lInfo.initSize();
				}
			}
			offsetPoint.y = 0;
			offsetPoint.x = 0;
			owner.m_delegate.initTextStyleInfo( textFormat);
			// Text style info must be set on textFormat before size is called for each label.
			for (int i = 0; i < iLast; i++)
			{
				AxisLabelInfo lInfo = getAxisLabelInfo( i);
				lInfo.size(dc, textFormat);
			}
		}
		// layout runs even when bLayoutLabels is false, reusing sizes from an earlier call.
		for (int i = 0; i < iLast; i++)
		{
			AxisLabelInfo lInfo = getAxisLabelInfo( i);
			lInfo.layout( dc);
		}
	} // layoutLabelsAt

	private AxisLabelLevel parentLevel() {
		return owner.getAxisLabelLevelInfo(level - 1);
	}
	
	private boolean isTopLevel()
	{
		return 0 == level;
	}
		
	private void setLabelInfoCount(int nCount)
	{
		int nCurrent = getAxisLabelInfoCount();
		if(nCurrent != nCount)
		{
			// Existing entries below the old count are kept and reused; new AxisLabelInfo objects
			// are made only for added slots.
			labelInfos.setSize( nCount , true);
			for (int i = nCurrent; i < nCount; i++)
			{
				labelInfos.setObject( i, new AxisLabelInfo( this));
			}
		}
	}

	
	static Class axisLabelInfoClass;
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class surfaces as NoClassDefFoundError, with the original exception as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
