/*
 * Fits an axis's tick labels to its scale: scaleForLayout repeatedly rescales, lays out labels and
 * drops a division until a value axis's labels have enough spacing, while the other members set
 * label text flags, the vertical inset and the tip string.
 */
package chart;

import com.mirafen.paint.DeviceContextBase;

public class AxisLabelLayout extends AxisLabelDelegate
{
	public AxisLabelLayout( AxisBase site )
	{
		super( site  );
	}

	int adjustInsetsForVertical( int iInset )
	{
		int iY72 = getChartObject().m_iY72;

		// Halves the inset and adds the chart's m_iY72, so 40 becomes 20 + m_iY72.
		iInset = iInset / 2 + iY72;

		return iInset;
	}

	void scaleForLayout( DeviceContextBase dc )
	{
		AxisScale axisScale = getScale();
		ChartObject db = getChartObject();

		boolean m_bVerticalForTickLabels = site.m_bVerticalForTickLabels;

		boolean checkLevel = site.isValueAxis();

		int count = 10;
		while (true)
		{
			axisScale.scaleLinear( count );

			axisScale.updateValues();

			layoutLabels( dc );

			count = axisScale.getMajorDivisionsForLayout();
			if ( count > 1 )
			{
				int iIF = 0;

				// If the labels need more room than they have, retry with fewer divisions.
				if ( checkLevel )
				{
					com.mirafen.paint.UI size = site.getMainAxisLabelLevelInfo().maxSize;
					// Needed spacing is half the label height when vertical, otherwise half the
					// width but at least m_iX360; a non-value axis keeps 0 here, so its first pass
					// ends the loop.
					iIF = m_bVerticalForTickLabels
							? size.y * 50 / 100
							: Math.max( size.x * 50 / 100, db.m_iX360 );
				}

				if ( site.getMainAxisLabelLevelInfo().getSpacing() < iIF )
				{
					count--;
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
	}

	void initTextStyleInfo( TextFormat  zf )
	{
		com.mirafen.paint.CellTextFormat Nf = zf.getStyle();

		long wrapFlag = site.m_bVerticalForTickLabels
				? 8192L
				: 32768L;

		Nf.setWordWrap( false );
		zf.setFlags(wrapFlag, false);
	}

	void sizeLabelMax( com.mirafen.paint.LZ text, int nAxisOld, int nLabels )
	{
	}

	String getSelectedTip()
	{
		return getChartObject().getRscString( 1073741845 );
	}
}
