/*
 * Container for a 2-D chart of type 6, 7 or 10 that creates the matching bar, area or pie series
 * infos and hands tiling and paintability to a CombinedLayout. Drawing and selection share one
 * path: a null device context means hit-testing against sel, otherwise painting. init and layout
 * pass through the layout manager before the series are laid out.
 */
package chart;

import app.chart.ChartSeriesContainer;

import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.ImageMapElement;

public class CombinedChart extends ChartSeriesContainer
{
	CombinedLayout	layoutManager = new CombinedLayout( this);
	
	protected CombinedChart( ChartObject parent)
	{
		super( parent);
	}
	
	public boolean checkType( short chartType)
	{
		// The three accepted types are rejected when the chart is three-dimensional, and all other
		// types are rejected outright.
		switch (chartType)
		{
		case 6:
		case 7:
		case 10:
			return !do3Dimensional();
		}
		return false;
	}

	public CircularSeriesInfo createSeriesInfo( short chartType)
	{
		switch (chartType)
		{
		case 6:	return new BarSeriesInfo( m_painter);
		case 7: 	return new AreaSeriesInfo( m_painter);
		case 10: 	return new PieSeriesInfo( m_painter);
		// Unlisted types yield null.
		default: return null;
		}
	}
	
	public void drawElements( DeviceContextBase dc, SelectionInfo sel)
	{
		
		// The backdrop is painted only when drawing. The steps below run in both passes, in this
		// order, so that later items paint over earlier ones.
		if(dc != null)
		{
			drawBackDrop(dc);
		}
		drawSeries( dc, sel);


		/**
		 * Then draw the markers.
		 */
		drawMarkers( dc, sel);

		/*
		 * Draw the trend lines after the markers.
		 */
        drawTrendLines( dc, sel);
	    
	    /**
		 * Then data labels.
		 */
		drawSeriesLabels( dc, sel);
	}
	
	public void init()
	{
		super.init();
		layoutManager.init();
	}
	
	public boolean isPaintable() 
	{
		return layoutManager.isPaintable();
	}

	public void layout( DeviceContextBase dc)
	{
		// Tiling runs first even when nothing is paintable, because paintability is decided by the
		// layout manager.
		layoutManager.tile(); 
		if (isPaintable()) 
		{
			layoutSeries( dc);
		}
	}
	
	public void preLayoutAutoLast( DeviceContextBase dc)
	{
		layoutManager.preLayoutAutoLast();
	}
	
	protected void addToImageMap(DeviceContextBase dc)
	{
		// Each series is cast to CircularSeriesInfo and adds a pie element holding its centre,
		// plus its major and minor axes as the radius.
		for (int i = 0; i < getSize(); i++)
		{
			PieGeometry pieDelegate = ((CircularSeriesInfo) getSeriesInfo(i)).getPieDelegate();
			ImageMapElement element = dc.getImageMap().addChild(ChartMapConstants.ePieElement);
			element.setIndexAttribute(i);
			int x = pieDelegate.m_centerX;
			int y = pieDelegate.m_centerY;
			element.addCoordinates(x,y,"center",true);
			x = pieDelegate.m_majorAxis;
			y = pieDelegate.m_minorAxis;
			element.addCoordinates(x,y,"radius",false);
		}
        super.addToImageMap(dc);
	}
	
	protected void drawSeriesLabels(DeviceContextBase dc, SelectionInfo sel)
	{
		super.drawSeriesLabels(dc, sel);
		// Only type 10 charts carry extra point-label series, and each series is then treated as a
		// PieSeriesInfo.
		if (hasExtraSeries())
	    {
			if (dc == null)
			{
				// In API mode selection is checked in one call; otherwise each paintable label
				// series checks itself. When painting, every point label of every series is drawn.
				if (sel.isAPIMode())
				{
					checkDataPointLabelsSelectionAPI(sel);
				}
				else
				{
					int size = getSize();
					for (int i = 0; i < size; i++)
					{
						PieSeriesInfo pieSeries = (PieSeriesInfo) getSeriesInfo(i);
						PointLabelSeries plSeries = pieSeries.getExtraSeriesInfo();
						if (plSeries.isPaintable()) 
						{
							plSeries.checkSelection( sel);
						}
					}
				}
			}
			else
			{
				int size = getSize();
				for (int i = 0; i < size; i++)
				{
					PieSeriesInfo pieSeries = (PieSeriesInfo) getSeriesInfo(i);
					PointLabelSeries plSeries = pieSeries.getExtraSeriesInfo();
					int size2 = plSeries.getSize();;
					for (int j = 0; j < size2; j++)
					{
						plSeries.getPointLabelInfo(j).draw( dc);
					}
				}
			}
		}
		
	} // drawSeriesLabels
	
	/**
	 * Returns true if this chart has an extra point label series (pie charts).
	 */
	private boolean hasExtraSeries()
	{
		return getChartType() == 10;
	}
}
