/*
 * Manages the Y axis hosts of a two-dimensional chart and lays out and draws the plot through
 * them. init sizes the hosts from the plot's Y axes: plot axes 0 and 1 share host 0, and each
 * later plot axis n uses host n - 1, the same mapping that getYAxisFor follows. layout splits the
 * group's bounds among the hosts by length ratio, lays out each host, forms the plot area from
 * their plot areas and then lays out series infos and labels. drawElements paints per-host layers
 * and series layers in a fixed back-to-front order.
 */
package chart;

import app.chart.PointLabelGroup;

import app.chart.ChartSeriesContainer;

import app.chart.Plot;

import app.chart.Series;

import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.util.Array;

public class YAxisGroup extends ChartSeriesContainer
{
	/**
	 * One AxisHost per entry; index 0 is the main host, which also serves plot axis 1.
	 */
	private Array yAxes;

	protected YAxisGroup( ChartObject db )
	{
		super( db );
		yAxes = new Array( AxisHost.class );
	}
	
	public void add2PlotPaintRect( com.mirafen.paint.LZ rect )
	{
		super.add2PlotPaintRect( rect );

		int yAxisCount = getYAxisCount();
		// Walks the hosts from last to first, adding each host's rect after the base class has
		// added its own.
		while ( yAxisCount-- > 0 )
		{
			getYAxis(yAxisCount).add2PlotPaintRect(rect);
		}
	}

	public boolean checkType( short chartType )
	{
		// Only types 0-5, 8 and 9 are accepted, and only when the chart is not drawn in 3D.
		return ( chartType == 0 || chartType == 1 || chartType == 2 || chartType == 3
				|| chartType == 4 || chartType == 5 || chartType == 8 || chartType == 9 )
				&& !do3Dimensional();
	}

	public PointLabelGroup createSeriesInfo( short type )
	{
		switch ( type )
		{
			case 0:  
			case 4:
				return new LineSeriesInfo( m_painter );

			case 1:
			case 8:  
				return new LineSeriesRenderer( m_painter );

			case 2:
				return new ColumnSeriesInfo( m_painter  );

			case 3:
				return new BandPlot( m_painter );

			case 9:
				return new RadarSeriesInfo( m_painter );
		}

		// Any type without a case above returns null.
		return null;
	}

	public void drawElements( DeviceContextBase dc, SelectionInfo di )
	{
		// For types 1, 8 and 9 the host areas go under the plot background; otherwise they are
		// painted after the plot border.
		boolean firstDrawAxes = eAxesAreaElement();

		checkAxisTitleIntersection( dc, di );
		bottom( dc, di, true );
		if( firstDrawAxes )
		{
			add2PlotPaintRect( dc, di );
		}

		drawPlotBackground( dc, di );
		drawPlotBorder( dc, di );
		bottom( dc, di, false );
		
		if( !firstDrawAxes )
		{
			add2PlotPaintRect( dc, di );
		}

		// Series are drawn over the areas and gridlines, followed by axis lines, data label lines,
		// series labels and markers, with each host's foreground last so it sits on top.
		checkInit( dc, di );
		drawAxisLines( dc, di );
		drawDataLabelLines( dc, di );
		drawSeriesInfos( dc, di );
		drawSeriesLabels(dc, di);
		drawMarkers(dc, di);
		addChild( dc, di );
	}
	
	public void init()
	{
		super.init();

		// Update the cached axes.
		Plot plot = getPlot();
		int chartAxes = plot.getYAxisCount();
		// Plot axis 1 has no host of its own, so 3 plot axes need 2 hosts, while 0 or 1 plot axes
		// need that many hosts.
		int needed = chartAxes <= 1
				? chartAxes
				: chartAxes - 1;
		int available = getYAxisCount();
		if ( available != needed )
		{
			// Only the slots from the old count upward get new hosts, so hosts that already exist
			// keep their objects.
			yAxes.setSize( needed, true );
			for ( int n = available; n < needed; n++ )
			{
				yAxes.setObject( n, new AxisHost( m_painter  ) );
			}
		}

		getMainYAxis().setMultipleAxes( chartAxes > 1 );
		for ( int n = 0; n < needed; n++)
		{
			// Host 0 takes plot axis 0 and host n takes plot axis n + 1, skipping axis 1.
			Axis axis = plot.getYAxis( n == 0
				? 0
				: n + 1 );
			getYAxis(n).setAxis(axis);
		}
	}

	public boolean isPaintable()
	{
		// True only if every host is paintable, which includes the case of no hosts.
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			if ( getYAxis(n).isPaintable() == false )
			{
				return false;
			}
		}

		return true;
	}

	public void layout( DeviceContextBase dc )
	{
		// Axis bounds and layout run before the paintable check, so they happen even when the rest
		// of the layout is skipped.
		find( dc );
		if (isPaintable())
		{
			layoutPlot( dc );
			forName( dc );
			getChartType( dc );

			int count = getYAxisCount();
			for ( int n = 0; n < count; n++ )
			{
				getYAxis(n).layoutText(dc);
			}
			
			if( m_painter.isAdjustTextIntersect() )
				{
				// Two painter arrays collect the text rects of every host, one for each flag
				// value; releaseGlobalArrays(2) hands both back after the check.
				Array XRect = m_painter.getGlobalArray(),
					xRect = m_painter.getGlobalArray();
				for ( int n = 0; n < count; n++)
					{
					AxisHost axis = getYAxis(n);
					axis.collectTextRects(XRect, true);
					axis.collectTextRects(xRect, false);
				}
				
				m_painter.checkAxisTitleIntersection( dc, XRect, xRect );
				m_painter.releaseGlobalArrays( 2 );
			}
		}
	}

	public void preLayoutAutoLast( DeviceContextBase dc )
	{
		// Each host adds its needed space into one shared rect from the painter, and the group is
		// inset by the total before the rect is released.
		checkInit();
		com.mirafen.paint.RegionRect rects = m_painter.getGlobalRect();

		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).preLayout( dc, rects );
		}

		inset( rects  );
		m_painter.releaseGlobalRect();				
	}

	protected void addToImageMap( DeviceContextBase dc )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			com.mirafen.paint.LZ rect = getYAxis( n ).paintRect;
			// Adds one axes-area element per host, tagged with the host's index.
			com.mirafen.paint.ImageMapElement me = dc.getImageMap().addChild( ChartMapConstants.eAxesAreaElement );
			me.setCoordinates( rect  );
			me.setIndexAttribute( n );
		}

		super.addToImageMap( dc );
	}

	AxisHost getYAxis( int n )
	{
		return (AxisHost) yAxes.getObject( n );
	}
	
	int indexOfYAxis( AxisHost targetAxis )
	{
		return yAxes.find( targetAxis );
	}

	int getYAxisCount()
	{
		return yAxes.getSize();
	}

	// Return the axis for a series.
	AxisHost getYAxisFor( Series series )
	{
		int iAxis = series.getYAxisIndex();
		// Plot axis indexes 0 and 1 both resolve to the main host, index 2 to host 1, and so on,
		// as set up in init.
		AxisHost site = iAxis > 1
				? getYAxis( iAxis - 1 )
				: getMainYAxis();

		return site;
	}

	public PointLabelGroup getSeriesInfo(int iIndex)
	{
		return (PointLabelGroup)m_seriesInfos.getObject(iIndex);
	}

	// Return the main y-axis.
	AxisHost getMainYAxis()
	{
		return getYAxis( 0 );
	}

	/**
	 * Return main bounds when single y-axis or all axis bounds otherwise.
	*/
	com.mirafen.paint.LZ getPaintRect()
	{
		// With zero or several hosts this returns the group itself, whose bounds layoutPlot sets
		// to the union of the host plot areas.
		return getYAxisCount() != 1
				? this
				: getMainYAxis().paintRect;
	}

	/**
	 * Return the axis specific bounds.
	 */
	com.mirafen.paint.LZ getPaintRectFor( Series series )
	{
		AxisHost pSite = series != null
				? getYAxisFor( series )
				: getMainYAxis();
		return pSite.paintRect;
	}

	// info helper methods.
	AxisElement getLabelInfo( Series series )
	{
		AxisHost pSite = getYAxisFor( series );
		return pSite.labelInfo;
	}

	AxisElement getTitleInfo( Series series )
	{
		AxisHost pSite = getYAxisFor( series );
		// Axis index 1 shares the main host, so it uses that host's secondary title instead of the
		// main title.
		return (series.getYAxisIndex() != 1) ? pSite.titleInfo : pSite.secondaryTitleInfo;
	}

	// private code.
	private void add2PlotPaintRect( DeviceContextBase dc, SelectionInfo di )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).drawArea( dc, di );
		}
	}

	private void addChild( DeviceContextBase dc, SelectionInfo di )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).drawForeground( dc, di );
		}
	}

	private void bottom( DeviceContextBase dc, SelectionInfo di, boolean drawGrid )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).drawGridlines( dc, di, drawGrid );
		}
	}

	private void checkAxisTitleIntersection( DeviceContextBase dc, SelectionInfo di )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).drawBackground( dc, di );
		}
	}

	private void checkInit( DeviceContextBase dc, SelectionInfo di )
	{
		int size = getSize();
		for (int n = 0; n < size; n++)
		{
			getSeriesInfo( n ).drawSeries( dc, di );
		}
	}

	private void drawAxisLines( DeviceContextBase dc, SelectionInfo di )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			getYAxis( n ).drawAxisLine( dc, di );
		}
	}

	private void drawSeriesInfos( DeviceContextBase dc, SelectionInfo di )
	{
		int size = getSize();
		for (int n = 0; n < size; n++)
		{
			getSeriesInfo( n ).drawSeriesLabels( dc, di );
		}
	}

	private boolean eAxesAreaElement()
	{
		boolean drawAreaBackgroundFirst = false;

		short type = getChartType();
		switch( type )		{
			case 1:
			case 8:
			case 9:
				drawAreaBackgroundFirst = true;
				break;
		}

		return drawAreaBackgroundFirst;
	}

	private void find( DeviceContextBase dc )
	{
		// Total of the length ratios, used as the denominator for each host's share below.
		int count = getGlobalArray();

		int count2 = getYAxisCount();

		com.mirafen.paint.UI point = m_painter.getGlobalPoint();
		// The shared point starts as the group's x and right() when vertical, and as y and
		// bottom() otherwise; every host's layoutAxis and finishLayout receive it.
		point.x = m_bVertical ? x : y;
		point.y = m_bVertical ? right() : bottom();

		int top = m_bVertical
				? y
				: right();

		// layout individual axes, accounting for ratio of y-axis lengths.
		for ( int n = 0; n < count2; n++ )
		{
			AxisHost axis = getYAxis( n );
			int ratio = axis.titleInfo.m_axis.getLengthRatioForLayout();
			if ( m_bVertical )
			{
				// Share rounded to nearest: ratios 50 and 30 over a total of 80 with height 400
				// give (50*400+40)/80 = 250 and (30*400+40)/80 = 150, stacked downward from y.
				int axisHeight = ( ratio * height + ( count / 2 ) ) / count;
				axis.setBounds(x, top, width, axisHeight );
				top += axisHeight;
			}
			else
			{
				int axisWidth = ( ratio * width + ( count / 2 ) ) / count;
				// Horizontally the hosts are placed right to left, each taking its width off the
				// running edge before setting its bounds.
				top -= axisWidth;
				axis.setBounds(top, y, axisWidth, height );
			}

			axis.layoutAxis( dc, point );
		}

		// finishLayout runs only after every host has been laid out.
		for ( int n = 0; n < count2; n++ )
		{
			getYAxis( n ).finishLayout( dc, point );
		}
		
		m_painter.releaseGlobalPoint();
	}

	private void forName( DeviceContextBase dc )
	{
		int size = getSize();
		for (int n = 0; n < size; n++)
		{
			getSeriesInfo( n ).layout( dc );
		}
	}

	private void getChartType( DeviceContextBase dc )
	{
		int size = getSize();
		for (int n = 0; n < size; n++)
		{
			getSeriesInfo( n ).layoutLabels( dc );
		}
	}

	/**
	 * The plot area after the axes are laid out: the plot areas of the Y axis hosts together,
	 * so the plot's fill and border lie on its axes.
	 */
	private void layoutPlot( DeviceContextBase dc )
	{
		int count = getYAxisCount();
		for ( int n = 0; n < count; n++ )
		{
			com.mirafen.paint.LZ area = getYAxis( n ).plotArea;
			// The first host's plot area sets the bounds, and later host areas are added to them.
			if ( n == 0 )
				setBounds( area );
			else
				add( area );
		}
	}

	private int getGlobalArray()
	{
		// Sum of the length ratios of all y-axes except the one at index 1.
		int count = 0;

		Plot plotApi = getPlot();
		int nAxes = plotApi.getYAxisCount();

		int n = nAxes;
		while ( n-- > 0 )
		{
			// Axis 1 is skipped because it shares the main host and gets no band of its own, so
			// the main host's share comes from axis 0's ratio.
			if ( n != 1 )
			{
				Axis axis = plotApi.getYAxis( n );
				int nRatio = axis.getLengthRatioForLayout();
				count += nRatio;
			}
		}
		
		return count;
	}
}
