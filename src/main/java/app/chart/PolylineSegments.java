/*
 * Segment series whose slots hold ChartPolyline objects. One draw method paints every polyline
 * with the series pen, or, with no device context, hit-tests them to find a selection. Slots are
 * filled either by setSegmentCount with new empty polylines or by loadLabelPolylines with the
 * label polylines of a series container.
 */
package app.chart;

public class PolylineSegments extends SegmentSeries {

    public PolylineSegments(chart.ChartObject painter, int size, short layer,
            boolean cacheEnabled, boolean installPainters) {
        super(painter, com.mirafen.paint.ChartPolyline.class, size, layer, cacheEnabled,
                installPainters);
    }

    public com.mirafen.paint.ChartPolyline getPolyline(int segmentIdx) {
        return (com.mirafen.paint.ChartPolyline) segments.getObject(segmentIdx);
    }

    @Override
    void draw(com.mirafen.paint.DeviceContextBase dc, SelectionInfo selectionInfo) {
        com.mirafen.paint.ChartPolyline segment;
        int i, segmentCount;

        // A null context means a hit test. In API mode, selection goes through selectInChart
        // whether or not the series is visible. Otherwise a hidden series cannot be hit, and the
        // first polyline containing (m_x, m_y) proposes this series as the pending selectable.
        if (dc == null) {
            // hit testing
            if (selectionInfo.isAPIMode()) {
                selectInChart(selectionInfo);
                return;
            }

            if (!isVisible()) {
                return;
            }

            segmentCount = getSegmentCount();
            for (i = 0; i < segmentCount; i++) {
                if (getPolyline(i).contains(selectionInfo.m_x,
                        selectionInfo.m_y)) {
                    selectionInfo.setNewSelectable(getSelectable());
                    return;
                }
            }
            return;
        }
        // painting
        if (isVisible()) {
            selectPen(dc);
            segmentCount = getSegmentCount();
            for (i = 0; i < segmentCount; i++) {
                segment = getPolyline(i);
                dc.polyLine(segment.xpoints, segment.ypoints, segment.npoints);
            }
        }
    }

    @Override
    void setSegmentCount(int size) {
        int prevSize = getSegmentCount();

        if (prevSize != size) {
            segments.setSize(size, true);
            for (int i = prevSize; i < size; i += 1) {
                segments.setObject(i, new com.mirafen.paint.ChartPolyline());
            }
        }
    }

    void loadLabelPolylines(ChartSeriesContainer container) {
        int size = container.getPointCount();
        // Slots are first sized to the total point count, then trimmed to the polylines found.
        // They are filled from index 0 in series and point order, and points without a
        // polyline are skipped.
        segments.setSize(size, true);

        if (size > 0) {
            size = 0;
            int seriesCount = container.getSize();
            for (int i = 0; i < seriesCount; i++) {
                PointLabelGroup td = container.getSeriesInfo(i);
                int nPoints = td.getPointCount();
                for (int j = 0; j < nPoints; j++) {
                    com.mirafen.paint.ChartPolyline polyline = td.getPointLabelInfo(j).getPolyline();
                    if (polyline != null) {
                        segments.setObject(size++, polyline);
                    }
                }
            }
            // E.g. two series of three points, four of which have polylines: slots are sized to 6,
            // filled 0 to 3, then trimmed to 4.
            segments.setSize(size, true);
        }
    }

    @Override
    public void getSelectionRgn(com.mirafen.paint.RectRegion region) {

        // Each polyline adds handles only for its first and last segment, as addPolylineRegion
        // builds them.
        for (int i = getSegmentCount(); i-- > 0;) {
            SelectionInfo.addPolylineRegion(region, getPolyline(i), showMidHandles, showCornerHandles);
        }
    }
}
