package app.chart;

import chart.Axis;
import chart.ChartObject;
import chart.RadarAxesGroup;
import chart.RadarAxis;
import chart.RadialAxis;

/*
 * Radar plot with one item per category.
 */
public class RadarGroup {
    /** parent chart. */
    public ChartObject chart;

    /** center axis. */
    private RadarAxis centerAxis;

    /** paint rect */
    public com.mirafen.paint.Bounds bounds;

    /** contained item. */
    private com.mirafen.util.ObjectArray items;

    /** The value axis the spokes show, as initItems took it. */
    private Axis valueAxis;

    public RadarGroup(ChartObject db) {
        chart = db;
        items = new com.mirafen.util.ObjectArray(RadialAxis.class);
        bounds = new com.mirafen.paint.Bounds();
        centerAxis = new RadarAxis( this );
    }

    /**
     * The center axis is added before the groups.
     */
    public void addToPaint( com.mirafen.paint.Bounds paintRect ) {
        centerAxis.add2PlotPaintRect( paintRect );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).add2PlotPaintRect( paintRect );
        }
    }

    public void drawAxes( com.mirafen.paint.DeviceContextBase pc, SelectionInfo si ) {
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawAxisLine( pc, si );
        }
    }

    public void drawGrids( com.mirafen.paint.DeviceContextBase pc, SelectionInfo si ) {
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawGridlines( pc, si, false );
            getGroup( i ).drawGridlines( pc, si, true );
        }
    }

    public void drawAllLabels( com.mirafen.paint.DeviceContextBase pc, SelectionInfo si ) {
        centerAxis.drawLabels( pc, si );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawLabels( pc, si );
        }
    }

    /**
     * Returns Group at specified index.
     */
    public RadialAxis getGroup( int idx ) {
        return (RadialAxis) items.getObject( idx );
    }

    /**
     * Returns the count of groups.
     */
    int size() {
        return items.getSize();
    }

    int indexOf( RadialAxis g ) {
        return items.find( g );
    }

    RadialAxis firstItem() {
        return getGroup( 0 );
    }

    /**
     * Wraps around to the first item after the last one.
     */
    public RadialAxis getNextItem( RadialAxis g ) {
        int idx = indexOf( g );
        return getGroup((idx != size() - 1) ? idx + 1 : 0);
    }

    /**
     * Returns the chart model
     */
    Plot getChartModel() {
        return chart.getPlotArea();
    }

    /**
     * Returns the draw axis.
     */
    RadarAxesGroup drawAxis() {
        return (RadarAxesGroup) chart.getBaseChart();
    }
    
    /**
     * Keeps one item per category, then re-initialises every item on each call.
     */
    public void initItems( Axis axis ) {
        valueAxis = axis;
        //get category axis
        Axis catAxis = getChartModel().getXAxisImpl( 0 );

        //figure out, how many category entries we've got
        int catCount = catAxis.getScale().getValueCount();

        int numGroups = size();

        //set up group count
        centerAxis.setAxis( catAxis );
        centerAxis.initFlags();
        // Resizing keeps the existing items. Only indexes from the old size upward get a fresh
        // item, and shrinking creates none.
        if( numGroups != catCount ) {
            //set group count
            items.setSize( catCount, true );
            for( int i = numGroups; i < catCount; i++ ) {
                //create new array elements
                items.setObject( i, new RadialAxis( this ) );
            }
        }

        //set up plot group
        for( int i = 0; i < catCount; i++ ) {
            RadialAxis pg = getGroup( i );
            pg.setAxis( axis );
            pg.initFlags();
        }
    }

    /**
     * Returns true if the draw axis is active ( see RadarAxesGroup.isActive ).
     */
    boolean isAxisActive() {
        return drawAxis().isActive( this );
    }

    boolean isFirstItem( RadialAxis g ) {
        return (g == firstItem());
    }

    /**
     * Returns true if group count in first item is non-zero.
     */
    public boolean hasVisibleItems() {
        // The size check comes first, so firstItem is never read from an empty list.
        return (size() > 0 && firstItem().getLength2D() > 0);
    }

    public void layoutAll( com.mirafen.paint.DeviceContextBase dc ) {
        centerAxis.layoutLabels( dc, true );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).layoutLabels( dc, true );
        }
    }

    public void layoutRadar( com.mirafen.paint.DeviceContextBase dc ) {
        centerAxis.initScale( dc );

        RadarAxesGroup drawAxis = drawAxis();
        //center axis depends on draw axis at this point, too
        if( isAxisActive() ) {
            drawAxis.adjust( centerAxis );
        }

        //width and height exclude the outermost pixel
        bounds.setBounds( drawAxis.x, drawAxis.y, drawAxis.width - 1, drawAxis.height - 1 );

        ChartObject.insetPlotArea( bounds );

        //initialize groups, each starting at its own angle
        double startAngle = -90;
        int count = size();
        double spreadAngle = 360;
        double groupAngle = spreadAngle / count;
        for( int i = 0; i < count; i++ ) {
            RadialAxis group = getGroup( i );
            group.setAngle( startAngle );
            // Only the first item builds the scale and the rest share it, so the first must be
            // initialised before the others.
            if( i == 0 ) {
                group.initScale( dc );
            } else {
                group.m_scale = firstItem().m_scale;
                group.layoutTicks();
            }
            startAngle += groupAngle;
        }
        return;
    }

    /** Labels on the first spoke only. */
    public boolean hasLabels(RadialAxis axis) {
        return isFirstItem( axis );
    }

    /** Whether the spokes' tick marks point inwards: the value axis' major tick style. */
    public boolean isTickInside() {
        return valueAxis != null && valueAxis.getMajorTick().getStyle() == Axis.TICK_IN;
    }

    /** Whether the chart is a radar chart (types 11 and 12). */
    public boolean isRadarChart() {
        short type = getChart().getChartType();
        return type == 11 || type == 12;
    }

    /** The chart's plot container. */
    public ChartSeriesContainer getChart() {
        return chart.getBaseChart();
    }

    /**
     * Sizes the center axis' labels before the plot area is fitted to them. The radar's square
     * is taken from the draw axis first, as layoutRadar does, so that the spokes have a length
     * (hasVisibleItems) before the first layout.
     */
    public void prepareLabels( com.mirafen.paint.DeviceContextBase dc ) {
        RadarAxesGroup drawAxis = drawAxis();
        bounds.setBounds( drawAxis.x, drawAxis.y, drawAxis.width - 1, drawAxis.height - 1 );
        ChartObject.insetPlotArea( bounds );
        centerAxis.initScale( dc );
    }
}
