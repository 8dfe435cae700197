/*
 * Keeps one series info (PointLabelGroup) for each plottable series of the plot and drives layout,
 * painting and hit-testing of the plot area through them. initPlotLayout sets a pending flag, and
 * checkInit then runs init, which resizes m_seriesInfos to the plottable series and replaces any
 * info whose checkType rejects its series. On every call, checkInit also revalidates the plot
 * groups and reloads the data label lines. The draw methods take a device context: with one they
 * paint, and with null they hit-test against a SelectionInfo, by coordinates or, in API mode, by
 * matching a requested selection. Subclasses supply the info type, the layout and drawElements,
 * and paintPlot lays out before it draws.
 */
package app.chart;

import com.mirafen.CellException;
import com.mirafen.util.Array;

abstract public class ChartSeriesContainer extends ChartElement 
{
	/**
	 * Ordered like plot.getPlottableSeries(false) once init has run; an entry is kept across inits
	 * while its checkType accepts the series at that position.
	 */
	public com.mirafen.util.TypedList	 m_seriesInfos = new com.mirafen.util.TypedList( PointLabelGroup.class );
	/**
	 * Copied from the plot in init and not updated until the next init.
	 */
	public boolean				m_bVertical;  
	/**
	 * Loaded from the plot's settings in init, then reloaded from this container or cleared by
	 * updateDataLabelLines on every checkInit.
	 */
	public PolylineSegments		m_dataLabelLinesInfo;

	public ChartSeriesContainer( chart.ChartObject db )
	{
		super( db );

		m_dataLabelLinesInfo = new PolylineSegments( m_painter, 1073741844, (short)13, true, false );
		// Marks the infos as pending, so the first checkInit builds them from the plot.
		initPlotLayout();
	}

	abstract public boolean checkType( short iType );
	abstract public void drawElements( com.mirafen.paint.DeviceContextBase graphics, SelectionInfo selectionInfo );
	abstract public PointLabelGroup createSeriesInfo( short iType );
	abstract public void layout( com.mirafen.paint.DeviceContextBase dc );
	abstract public boolean isPaintable();

	@Override
	public void add2PlotPaintRect( com.mirafen.paint.Bounds rcPaint )
	{
		// Each series info may widen rcPaint; computePlotPaintRect calls this after the element's
		// own rectangle is filled.
		for( int iSeries = getSize(); iSeries-- > 0; )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeries );
			seriesInfo.add2PlotPaintRect( rcPaint );
		}
	}

	public void checkInit()
	{
		// init runs once per initPlotLayout call, but data label lines are reloaded on every call.
		if( initPending )
		{
			init();
			initPending = false;
		}
		// the groups' plot data (a pie of pie's split) follow data that changed since
		com.mirafen.util.Array groups = getPlot().getPlotGroups( false );
		for( int i = 0; i < groups.getSize(); i++ )
			( (PlotGroup) groups.getObject( i ) ).validatePlotData();
		updateDataLabelLines();
	}

	/**
	 * For kind 10, the shared DataLabelsSelection is pointed at the selected series info and, if
	 * the requested selection matches it, attached to that info. For kind 12, the label of the
	 * selected point is checked. Other kinds are ignored.
	 */
	public void checkDataPointLabelsSelectionAPI( SelectionInfo selectionInfo )
	{
		switch( selectionInfo.getSelectionKind() )
		{
		case 10:
		{
			PointLabelGroup seriesInfo = getSelectedSeriesInfo( selectionInfo );
			this.selectionInfo.setSeriesInfo( seriesInfo );
			if( selectionInfo.checkAPISelection( this.selectionInfo ) )
				seriesInfo.setSelectionInfo( this.selectionInfo );
			break;
		}
		case 12:
			selectionInfo.checkAPISelection( getSelectedPointInfo( selectionInfo ).labelInfo );
			break;
		default:
			break;
		}
	}

	public void checkDataLabelLinesSelectionAPI( SelectionInfo selectionInfo )
	{
		m_dataLabelLinesInfo.checkSelectionAPI( selectionInfo );
	}

	/**
	 * Kind 9 matches the request against the selected series info and kind 11 against the selected
	 * point; other kinds do nothing.
	 */
	public void checkSeriesSelectionAPI( SelectionInfo selectionInfo )
	{
		switch( selectionInfo.getSelectionKind() )
		{
		case 9:
			selectionInfo.checkAPISelection( getSelectedSeriesInfo( selectionInfo ) );
			break;
		case 11:
			selectionInfo.checkAPISelection( getSelectedPointInfo( selectionInfo ) );
			break;
		default:
			break;
		}
	}

	@Override
	public boolean doInvalidateAfterOnScreenDrag()
	{
		return true;
	}

	/**
	 * Rebuilds the series infos from the plot. A slot with no info, or whose info rejects its
	 * series, gets a new one from createSeriesInfo.
	 */
	public void init()
	{
		Plot plot = getPlot();
		m_bVertical = plot.isVertical();
		m_dataLabelLinesInfo.loadLabelPolylines( plot.getDataLabelLines() );
		
		Array arrayPlottableSeries = plot.getPlottableSeries( false );
		// The painter has a selection info, so a replaced series info must be reported as a chart
		// type change.
		boolean bChartLayer = null != m_painter.getSelectionInfo();

		int iSeries;
		final int iSizeNew = arrayPlottableSeries.getSize();

		m_seriesInfos.setSize( iSizeNew, true );
		for( iSeries = 0; iSeries < iSizeNew; iSeries++ )
		{
			Series sdSeries = (Series)arrayPlottableSeries.getObject( iSeries );

			PointLabelGroup info = getSeriesInfo( iSeries );
			if( null == info || !info.checkType( sdSeries ) )
			{
				// A series info replaced while the chart has a selection counts as a change of
				// the chart type: the painter selects the saved part again after drawing.
				if( bChartLayer )
					m_painter.chartTypeChanged = true;

				info = createSeriesInfo( sdSeries.getType() );
				m_seriesInfos.setObject( iSeries, info );
			}
			// Every info, whether reused or new, is reinitialised with its current series.
			info.init( sdSeries );
		}
	}
	 
	public void	preLayoutAutoFirst( com.mirafen.paint.DeviceContextBase dc )
	{
		// Bounds start from the painter and shrink by these amounts. With pivot field buttons shown,
		// the plot then moves down by the page and data field areas and leaves the axis field area
		// at the bottom.
		final int wCross = m_painter.m_iX72 + m_painter.m_iX144;
		final int hCross = m_painter.m_iY72 + m_painter.m_iY144;
		setBounds( m_painter );
		grow( -wCross, -hCross);

		if( m_painter.hasPivotFields() )
		{
			chart.LegendItemsHolder auto = m_painter.getPivotFieldsArea();
			auto.layoutItems( dc, null );

			chart.FontSize sizeTitle  = auto.getItem( 2 );
			chart.FontSize sizeLegend = auto.getItem( 0 );
			chart.FontSize sizePlot   = auto.getItem( 1 );

			moveY( sizeTitle.height );

			moveY( sizePlot.height );
			height -= sizeLegend.height;
		}
	}

	/**
	 * Left empty in this class; subclasses can override it.
	 */
	public void	preLayoutAutoLast( com.mirafen.paint.DeviceContextBase dc )
	{
	}
	
	/**
	 * In automatic layout the plot growth is reset to 1 by 1. Otherwise it is scaled by the change
	 * of model size: a width going from 0.5 to 0.6 with growth 1.0 gives growth 1.2.
	 */
	@Override
	public void view2Model()
	{
		Plot plot = getPlot();

		if( m_painter.m_bAutoLayout )
		{
			plot.setPlotGrowth( 1.0, 1.0 );
			super.view2Model();
		}
		else
		{
			// The same location object is read before and after super.view2Model, so a change
			// shows only if super updates it in place.
			final LocationModel location = getModelLocation();
			final double dWidthOld = location.width;
			final double dHeightOld = location.height;
			super.view2Model();
			final double dWidthNew = location.width;
			final double dHeightNew = location.height;
			if( dWidthOld != dWidthNew || dHeightOld != dHeightNew )
				plot.setPlotGrowth( dWidthNew / dWidthOld * plot.getPlotGrowthX(), dHeightNew / dHeightOld * plot.getPlotGrowthY() );
		}
	}

	/**
	 * Without an image map the series are painted directly. With one, a plot child entry covering
	 * this container becomes current while they paint and is collapsed afterwards.
	 */
	@Override
	protected void paintSelf( com.mirafen.paint.DeviceContextBase graphics )
	{
		com.mirafen.paint.ImageMap imageMap  = graphics.getImageMap();
		if( null == imageMap )
		{
			paintSeries( graphics );
			return;
		}
		com.mirafen.paint.ImageMap grandchild      = imageMap.addChild( chart.ChartMapConstants.ePlotElement );
		grandchild.setCoordinates( this );
		graphics.setImageMap( grandchild );
		paintSeries( graphics );
		graphics.collapseImageMap();
	}

	/**
	 * Only paintable infos are painted, in index order.
	 */
	void paintSeries( com.mirafen.paint.DeviceContextBase graphics )
	{
		final int iSizeOfSeries = getSize();
		for( int iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
		{
			PointLabelGroup clusterInfo = getSeriesInfo( iSeries );
			if( clusterInfo.isPaintable() )
			{
				clusterInfo.paint( graphics );
			}
		}
	}	

	void layoutAndPaintAxis( com.mirafen.paint.DeviceContextBase dc )
	{
		// checkInit comes first so the series infos match the plot before layout. The plot's own
		// flag (plotLayoutPending; the chart's layoutPending is cleared once the chart's layout is
		// applied, before the plot is painted) is cleared only after layout and axis painting have
		// both finished.
		checkInit();
		if( m_painter.plotLayoutPending )
		{
			layout( dc );
			com.mirafen.paint.Bounds rcPaint = getSeriesPaintRect( null );
			// Stores the laid-out series rectangle in the model location of axis 0, when that
			// location is automatic.
			paintAxis( rcPaint, getPlot().getAxisLocation(0) );
			m_painter.plotLayoutPending = false;
		}
	}

	/**
	 * With a null dc this is a hit test. In API mode, parts are searched only when the plot itself
	 * is not the requested selection. Otherwise the test runs only if the plot rectangle meets the
	 * painter, and series bodies are tested before drawElements. With a dc, layout comes first and
	 * drawing needs the rectangle to meet the painter.
	 */
	public void paintPlot( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		if( null == dc )
		{
			if( selectionInfo.isAPIMode() )
			{
				if( !selectionInfo.checkAPISelection( this ) )
				{
					checkInit();
					drawElements( dc, selectionInfo );
				}
			}
			else
			{
				com.mirafen.paint.Bounds rcPaint = computePlotPaintRect( null );
				boolean bPaint = m_painter.intersects( rcPaint );
				if( bPaint )
				{
					selectSeriesBodiesAll( selectionInfo );
					if( isPaintable() )
						drawElements( dc, selectionInfo );
				}
			}
		}
		else
		{
			layoutAndPaintAxis( dc );
			if( isPaintable() )
			{
				com.mirafen.paint.Bounds rcPaint = computePlotPaintRect( null );
				if( m_painter.intersects( rcPaint ) )
					drawElements( dc, selectionInfo );
			}
		}
	}

	/**
	 * With no dc, API mode matches a requested label selection, while a point test checks each
	 * paintable info's labels. With a dc, every point label of each paintable info is drawn.
	 */
	protected void drawSeriesLabels( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		int iSeries;
		final int iSizeOfSeries = getSize();

		PointLabelGroup seriesInfo;

		if( null == dc )
		{
			if( selectionInfo.isAPIMode() )
				checkDataPointLabelsSelectionAPI( selectionInfo );
			else
			{
				for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
				{
					seriesInfo = getSeriesInfo( iSeries );
					if( seriesInfo.isPaintable() )
					{
						seriesInfo.checkLabelSelection( selectionInfo );
					}
				}
			}
		}
		else
		{
			for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
			{
				seriesInfo = getSeriesInfo( iSeries );
				if( seriesInfo.isPaintable() )
				{
					final int iPointCount = seriesInfo.getSize();
					for( int iPoint = 0; iPoint < iPointCount; iPoint++ )
					{
						PointLabelInfo info = seriesInfo.getPointLabelInfo( iPoint );
						info.draw( dc );
					}
				}
			}
		}
	}

	protected void drawDataLabelLines( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		m_dataLabelLinesInfo.draw( dc, selectionInfo );
	}

	/**
	 * With a null dc in API mode, nothing is checked for markers.
	 */
	protected void drawMarkers( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		int iSeries;
		final int iSizeOfSeries = getSize();

		PointLabelGroup seriesInfo;

		if( null == dc )
		{
			if( !selectionInfo.isAPIMode() )
				for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
				{
					seriesInfo = getSeriesInfo( iSeries );
					if( seriesInfo.isPaintable() )
					{
						seriesInfo.checkMarkerSelection( selectionInfo );
					}
				}
		}
		else
		{
			for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
			{
				seriesInfo = getSeriesInfo( iSeries );
				if( seriesInfo.isPaintable() )
				{
					seriesInfo.drawMarkers( dc );
				}
			}
		}
	}

	/**
	 * With a dc, each paintable info is drawn between beginBody and endBody; with none, API mode
	 * matches the request and other modes test the bodies.
	 */
	protected void drawSeries( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		int iSeries;
		final int iSizeOfSeries = getSize();

		PointLabelGroup seriesInfo;

		if( null == dc )
		{
			if( selectionInfo.isAPIMode() )
				checkSeriesSelectionAPI( selectionInfo );
			else
			{
				for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
				{
					seriesInfo = getSeriesInfo( iSeries );
					if( seriesInfo.isPaintable() )
					{
						seriesInfo.checkBodySelection( selectionInfo );
					}
				}
			}
		}
		else
		{
			for( iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
			{
				seriesInfo = getSeriesInfo( iSeries );
				if( seriesInfo.isPaintable() )
				{
					seriesInfo.beginBody( dc ); 
					seriesInfo.draw( dc );
					seriesInfo.endBody( dc );
				}
			}
		}

	}

	/**
	 * Every info gets drawInfo, paintable or not, and dc may be null for a hit test.
	 */
	protected void drawTrendLines( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		final int iSizeOfSeries = getSize();
		for( int iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
			getSeriesInfo( iSeries ).drawInfo( dc, selectionInfo );
	}

	int indexOfSeriesInfo( PointLabelGroup seriesInfo )
	{
		int iSeries = m_seriesInfos.find( seriesInfo );
		return iSeries;
	}

	@Override
	protected BackDrop getBackDrop()
	{
		return getPlot().getBackDrop();
	} 

	@Override
	protected ChartLabel getLabel()
	{
		return null;
	}

	@Override
	protected LocationModel getModelLocation()
	{
		return getPlot().getLocation();
	}

	/**
	 * While the chart layout is pending and the view can supply a device context, the rectangle is
	 * computed with it so that layout runs. The context is released right after. In any other
	 * case, the rectangle is computed without layout.
	 */
	@Override
	protected com.mirafen.paint.Bounds fillPaintRect( com.mirafen.paint.Bounds rcPaint )
	{
		boolean bDone = false;
		if( m_painter.layoutPending )
		{
			ChartView view = getView();
			if( view.ensureDC() )
			{
				rcPaint.copy( computePlotPaintRect( view.deviceContext ) );
				view.releaseDC();
				bDone = true;
			}
		}
		if( !bDone )
		{
			rcPaint.copy( computePlotPaintRect( null ) );
		}
		return rcPaint;
	}

	com.mirafen.paint.Bounds getPaintRect()
	{
		return this;
	}

	/**
	 * The container is its own rectangle; seriesData is ignored here.
	 */
	com.mirafen.paint.Bounds getSeriesPaintRect( Series seriesData ) 
	{
		return this;
	}

	public PointLabelGroup getSeriesInfo( int iSeries )
	{
		return (PointLabelGroup)m_seriesInfos.getObject( iSeries );
	}

	/**
	 * Matches by identity of the series object; returns null when no info holds rdSeries.
	 */
	PointLabelGroup findSeriesInfo( Series rdSeries )
	{
		for( int iSeries = getSize(); iSeries-- > 0; )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeries );
			if( seriesInfo.m_series == rdSeries )
				return seriesInfo;
		}
		return null;
	}

	/**
	 * Sum over all infos, for example 4, 4 and 2 points give 10.
	 */
	int getPointCount()
	{
		int iPoints = 0;
		for( int iSeries = getSize(); iSeries-- > 0; )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeries );
			iPoints += seriesInfo.pointCount();
		}
		return iPoints;
	}

	/** The series infos are built again from the plot before the next layout. */
	public void initPlotLayout()
	{
		initPending = true;
	}

	/** Draws the plot again at once, into the view's device context. */
	public void repaint( com.mirafen.paint.DeviceContextBase dc )
	{
		paintPlot( dc, null );
	}

	/** What must be drawn again when the plot changes: the rectangle it paints. */
	public com.mirafen.paint.LZ getRepaintBounds( com.mirafen.paint.LZ bounds )
	{
		fillPaintRect( bounds );
		return bounds;
	}

	/** Hit-tests the bodies of all drawn series: a series hit becomes the selection candidate. */
	void selectSeriesBodiesAll( SelectionInfo selectionInfo )
	{
		for( int iSeries = 0; iSeries < getSize(); iSeries++ )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeries );
			if( seriesInfo.isPaintable() )
				seriesInfo.checkBodySelection( selectionInfo );
		}
	}

	/**
	 * Records where the laid-out plot area stands, in fractions of the chart, in the location
	 * that the model keeps for it while it is placed automatically.
	 */
	void paintAxis( com.mirafen.paint.Bounds rcPaint, LocationModel location )
	{
		// Zero-sized painters are skipped so the divisions below never divide by zero; fixed
		// locations are left unchanged.
		if( location == null || m_painter.width <= 0 || m_painter.height <= 0 || !location.isAutoLocation() )
			return;
		location.x = ( rcPaint.x - m_painter.x ) / (double)m_painter.width;
		location.y = ( rcPaint.y - m_painter.y ) / (double)m_painter.height;
		location.width = rcPaint.width / (double)m_painter.width;
		location.height = rcPaint.height / (double)m_painter.height;
	}

	/**
	 * The fill of the plot area; with no device context, its hit test: the plot is selected
	 * (in API mode, when it is the requested selection).
	 */
	protected void drawPlotBackground( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		if( null == dc )
		{
			if( selectionInfo.isAPIMode() )
				selectionInfo.checkAPISelection( this );
			else if( contains( selectionInfo.m_x, selectionInfo.m_y ) )
				selectionInfo.setNewSelectable( this );
		}
		else
			paintBackground( dc, m_painter );
	}

	/** The fill and the border of the plot area. */
	protected void drawBackDrop( com.mirafen.paint.DeviceContextBase dc )
	{
		paintBackground( dc, m_painter );
		paintOverlay( dc, m_painter );
	}

	/** The border of the plot area, drawn over what lies in it. */
	protected void drawPlotBorder( com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo )
	{
		if( null != dc )
			paintOverlay( dc, m_painter );
	}

	/** Registers the plot area in the image map of the device context. */
	protected void addToImageMap( com.mirafen.paint.DeviceContextBase dc )
	{
		if( dc.getImageMap() != null )
			dc.getImageMap().addChild( chart.ChartMapConstants.ePlotElement ).setCoordinates( this );
	}

	/** The rectangle the plot itself takes, inside its axes. */
	public com.mirafen.paint.Bounds getPlotBounds()
	{
		return getPaintRect();
	}

	/** The painter of the chart. */
	public chart.ChartObject getChartObject()
	{
		return m_painter;
	}

	public int getSize()
	{
		return m_seriesInfos.getSize();
	}

	@Override
	protected boolean hasBackground()
	{
		// no background plot spaces drawn
		return false;
	}

	protected void layoutSeries( com.mirafen.paint.DeviceContextBase dc )
	{
		// for all series
		final int iSizeOfSeries = getSize();
		for( int iSeries = 0; iSeries < iSizeOfSeries; iSeries++ )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeries );
			if( seriesInfo.isPaintable() )
				seriesInfo.layout( dc );
		}
	}

	/**
	 * The one shared DataLabelsSelection is repointed at seriesInfo, so any previous series
	 * selection through it is replaced.
	 */
	void selectSeriesInfo( SelectionInfo selectionInfo, PointLabelGroup seriesInfo )
	{
		this.selectionInfo.setSeriesInfo( seriesInfo );
		seriesInfo.setSelectionInfo( this.selectionInfo );
		selectionInfo.setNewSelectable( this.selectionInfo );
	}

	/**
	 * Location and size are switched together, so the plot is either fully automatic or fully
	 * fixed.
	 */
	@Override
	protected void setAutoLayout( boolean bAutoLayout )
	{
		LocationModel location = getModelLocation();
		location.setAutoLocation( bAutoLayout );
		location.setAutoSize( bAutoLayout );
	}

	@Override
	protected void applyAutoLayout( boolean bAutoLayout )
	{
		setAutoLayout( bAutoLayout );
	}

	/**
	 * One DataLabelsSelection is reused for every selection, so setSeriesInfo replaces the previous
	 * series.
	 */
	private DataLabelsSelection selectionInfo = new DataLabelsSelection();
	
	/**
	 * A plottable point returns the info's own point info; for a point that is not plottable, a
	 * new PointInfo is built on each call and not stored.
	 */
	private PointInfo getSelectedPointInfo(SelectionInfo selectionInfo)
	{
		PointLabelGroup seriesInfo = getSelectedSeriesInfo(selectionInfo);
		int iPoint = selectionInfo.getCurSelectedIndex();
    	DataPoint pointData = seriesInfo.m_series.getDataPoint(iPoint);
    	
    	if (pointData.isPlottable())
    	{
			return seriesInfo.getPointInfo( iPoint );
    	}
    	else
    	{
    		PointInfo pointInfo = new PointInfo();
    		pointInfo.setup(seriesInfo, pointData);
    		return pointInfo;
    	}
	}
	
	/**
	 * Reused by every computePlotPaintRect call, so callers that keep the result must copy it, as
	 * fillPaintRect does.
	 */
	private com.mirafen.paint.Bounds plotPaintRect = new com.mirafen.paint.Bounds();

	/**
	 * The element rectangle is widened by the series. When a device context is given and
	 * validateData returns 1, layout runs and the series widen it again to match the new layout.
	 */
	private com.mirafen.paint.Bounds computePlotPaintRect( com.mirafen.paint.DeviceContextBase deviceContext )
	{
		super.fillPaintRect( plotPaintRect );
		add2PlotPaintRect( plotPaintRect );
		if( null != deviceContext && 1 == getChart().validateData() )
		{
			layoutAndPaintAxis( deviceContext );
			add2PlotPaintRect( plotPaintRect );
		}
		return plotPaintRect;
	}

	public ChartView getView()
	{
		return m_painter.getHost();
	}

	public short getChartType()
	{
		return getChart().getChartType();
	}

	public ChartModel getChart()
	{
		return m_painter.getChartModel();
	}

	public Plot getPlot()
	{
		return m_painter.getPlotArea();
	}

	public PlotGroup getPrimaryPlotGroup()
	{
		return getPlot().getPrimaryPlotGroup();
	}

	public boolean do3Dimensional()
	{
		return getPlot().do3Dimensional();
	}

	/**
	 * Matches the info whose series index equals the active drawing index. When none matches, a
	 * temporary info is built for the plot's series with that ID; it is not added to
	 * m_seriesInfos.
	 */
	private PointLabelGroup getSelectedSeriesInfo( SelectionInfo selectionInfo )
	{
		final int iSeriesBefore = getSize();
		final int iSeries = selectionInfo.getActiveDrawingIndex();
		for( int iSeriesOld = 0; iSeriesOld < iSeriesBefore; iSeriesOld++ )
		{
			PointLabelGroup seriesInfo = getSeriesInfo( iSeriesOld );
			if( seriesInfo.m_series.getIndex() == iSeries )
				return seriesInfo;
		}

		PointLabelGroup seriesInfoTemp = new PointLabelGroup();
		Series series = getPlot().getSeriesFromID( iSeries );
		seriesInfoTemp.setSeries( series );

		return seriesInfoTemp;
	}

 	/**
 	 * Set by initPlotLayout and cleared by checkInit once init has run.
 	 */
 	private boolean initPending;

 	/**
 	 * Reloaded from this container when the plot shows data label lines, otherwise cleared.
 	 */
 	private void updateDataLabelLines()
 	{
 		if( getPlot().doDataLabelLines() )
 			m_dataLabelLinesInfo.loadLabelPolylines( this );
 		else
 			m_dataLabelLinesInfo.clear();
 	}
 	
	public short getSelectedType()
	{
		return 3;
	}

	public Object getSelectedItem()
	{
		return this.getPlot();
	}

	/**
	 * Pivot charts do not allow the plot to be dragged.
	 */
	public boolean isSelectionDraggable()
	{
		return !m_painter.getChartModel().isPivotGraph();
	}

	public String getSelectedTip()
	{
		return m_painter.getRscString( 1073741834 );
	}

	public ElementFormat getSelectedFormat()
	{
		return getPlot().getFormat();
	}

	public void setSelectedFormat( ElementFormat fmt ) throws CellException
	{
		getPlot().setFormat( fmt );
	}

	@Override
	public void delete()
	{
		// Deletes the plot model itself, not just this view of it.
		getPlot().delete();
	}
}
