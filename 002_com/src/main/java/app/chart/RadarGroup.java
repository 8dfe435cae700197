package app.chart;

/*
 * Radar plot with one item per category.
 */
class RadarGroup {
    /** parent chart. */
    chart.ChartObject chart;

    /** center axis. */
    private CenterAxis centerAxis;

    /** paint rect */
    com.mirafen.paint.Bounds bounds;

    /** contained item. */
    private com.mirafen.util.ObjectArray items;

    RadarGroup(chart.ChartObject db) {
        chart = db;
        items = new com.mirafen.util.ObjectArray(ItemAPI.class);
        bounds = new com.mirafen.paint.Bounds();
        centerAxis = new CenterAxis( this );
    }

    /**
     * The center axis is added before the groups.
     */
    void addToPaint( com.mirafen.paint.Bounds paintRect ) {
        centerAxis.add2PlotPaintRect( paintRect );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).add2PlotPaintRect( paintRect );
        }
    }

    void drawAxes( com.mirafen.paint.DC pc, SelectionInfo si ) {
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawAxis( pc, si );
        }
    }

    void drawGrids( com.mirafen.paint.DC pc, SelectionInfo si ) {
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawGrid( pc, si );
        }
    }

    void drawAllLabels( com.mirafen.paint.DC pc, SelectionInfo si ) {
        centerAxis.drawLabels( pc, si );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).drawLabels( pc, si );
        }
    }

    /**
     * Returns Group at specified index.
     */
    ItemAPI getGroup( int idx ) {
        return (ItemAPI) items.getObject( idx );
    }

    /**
     * Returns the count of groups.
     */
    int size() {
        return items.getSize();
    }

    int indexOf( ItemAPI g ) {
        return items.find( g );
    }

    ItemAPI firstItem() {
        return getGroup( 0 );
    }

    /**
     * Wraps around to the first item after the last one.
     */
    ItemAPI getNextItem( ItemAPI g ) {
        int idx = indexOf( g );
        return getGroup((idx != size() - 1) ? idx + 1 : 0);
    }

    /**
     * Returns the chart model
     */
    Plot getChartModel() {
        return chart.getPlot();
    }

    /**
     * Returns the draw axis.
     */
    DrawAxis drawAxis() {
        return (DrawAxis) chart.getDrawAxis();
    }
    
    /**
     * Keeps one item per category, then re-initialises every item on each call.
     */
    void initItems( Axis axis ) {
        //get category axis
        Axis catAxis = getChartModel().getXAxis( 0 );

        //figure out, how many category entries we've got
        int catCount = catAxis.getScale().getValueCount();

        int numGroups = size();

        //set up group count
        centerAxis.preInit( catAxis );
        centerAxis.init();
        // Resizing keeps the existing items. Only indexes from the old size upward get a fresh
        // item, and shrinking creates none.
        if( numGroups != catCount ) {
            //set group count
            items.setSize( catCount, true );
            for( int i = numGroups; i < catCount; i++ ) {
                //create new array elements
                items.setObject( i, new ItemAPI( this ) );
            }
        }

        //set up plot group
        for( int i = 0; i < catCount; i++ ) {
            ItemAPI pg = getGroup( i );
            pg.preInit( axis );
            pg.init();
        }
    }

    /**
     * Returns true if the draw axis is active ( see description for DrawAxis class ).
     */
    boolean isAxisActive() {
        return drawAxis().isActive( this );
    }

    boolean isFirstItem( ItemAPI g ) {
        return (g == firstItem());
    }

    /**
     * Returns true if group count in first item is non-zero.
     */
    boolean hasVisibleItems() {
        // The size check comes first, so firstItem is never read from an empty list.
        return (size() > 0 && firstItem().getLength2D() > 0);
    }

    void layoutAll( com.mirafen.paint.DC dc ) {
        centerAxis.layout( dc );
        int count = size();
        for( int i = 0; i < count; i++ ) {
            getGroup( i ).layout( dc );
        }
    }

    void layoutRadar( com.mirafen.paint.DC dc ) {
        centerAxis.initScale( dc );

        DrawAxis drawAxis = drawAxis();
        //center axis depends on draw axis at this point, too
        if( isAxisActive() ) {
            drawAxis.adjust( centerAxis );
        }

        //width and height exclude the outermost pixel
        bounds.setBounds( drawAxis.x, drawAxis.y, drawAxis.width - 1, drawAxis.height - 1 );

        chart.ChartObject.insetPlotArea( bounds );

        //initialize groups, each starting at its own angle
        double startAngle = -90;
        int count = size();
        double spreadAngle = 360;
        double groupAngle = spreadAngle / count;
        for( int i = 0; i < count; i++ ) {
            ItemAPI group = getGroup( i );
            group.setStartAngle( startAngle );
            // Only the first item builds the scale and the rest share it, so the first must be
            // initialised before the others.
            if( i == 0 ) {
                group.initScale( dc );
            } else {
                group.shareScale();
            }
            startAngle += groupAngle;
        }
        return;
    }
}
