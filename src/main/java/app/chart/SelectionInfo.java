/*
 * Tracks a chart view's selection as a committed selectable and a pending one. A hit test
 * (ChartView.selectAtPoint) or an API request (setCurSelectedType) clears pending and runs the
 * renderer's draw with no device context, so chart parts propose themselves through
 * setNewSelectable; the result is then applied or committed. Committing rebuilds the handle region
 * from the selectable's getSelectionRgn and repaints only its XOR difference with the old region
 * by inverting it on the view's device context. Static helpers build those handles as 5 by 5 pixel
 * rectangles centred on points.
 */
package app.chart;

import com.mirafen.CellException;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.Array;
import com.mirafen.util.StrategySharedObject;

public class SelectionInfo extends StrategySharedObject implements com.mirafen.drawing.SelectionHost {
    /**
     * Hit point stored by resetSelection and read by chart parts during a hit-test pass.
     */
    public int m_x;
    public int m_y;

    private ChartView view;

    /**
     * Selection type asked for by setCurSelectedType; checkAPISelection accepts only candidates of
     * this type.
     */
    private short cursorType;

    private chart.Selectable selected, pending;

    /**
     * Item of the selectable at the last apply; lets commitSelection see a change of item within
     * the same selectable.
     */
    private Object committedItem;

    /**
     * 0 is the API mode used by setCurSelectedType, 1 the single mode used by point hit tests.
     */
    private short mode;

    /**
     * region holds the handles currently inverted on screen; diffRegion is scratch space for
     * flushSelectionDiff.
     */
    private RectRegion region, diffRegion;

    /**
     * When false, rebuildRegion leaves region empty, so no handles are drawn.
     */
    private boolean regionPending;

    private com.mirafen.drawing.SelectionManager drawingSelection;

    /**
     * One array reused by every loadSelectionParams call; a caller must copy the values before the
     * next call overwrites them.
     */
    private int[] selectionParams = new int[2];

    private int activeDrawingIndex, curSelectedIndex;

    SelectionInfo(ChartView view) {
        this.view = view;
        region = new RectRegion();
        diffRegion = new RectRegion();
        regionPending = true;
    }

    @Override
    public com.mirafen.util.Copyable sharedNewInstance(
            com.mirafen.util.ComputeContext context) {
        throw new UnsupportedOperationException("Need to implement this?");
    }

    @Override
    public void sharedCopy(com.mirafen.util.CopySource source,
            com.mirafen.util.ComputeContext context) {
        throw new UnsupportedOperationException("Need to implement this?");
    }

    public void cancelPendingSelections() {
        setNewSelectable(selected);
    }

    /**
     * A candidate is accepted only if its type equals cursorType and both of its parameters equal
     * the stored indices, e.g. target (0, 2) rejects a candidate reporting (0, 3).
     */
    public boolean checkAPISelection(chart.Selectable selectable) {
        if (selectable.getSelectedType() == cursorType) {
            loadSelectionParams(selectable);
            if (selectionParams[0] == activeDrawingIndex
                    && selectionParams[1] == curSelectedIndex) {
                setNewSelectable(selectable);
                return true;
            }
        }
        return false;
    }

    public void clearDrawingSelections() {
    }

    public void clearSelections(boolean flush) {
        setNewSelectable(null);
        commitSelection(flush);
    }

    /**
     * After the selected part is deleted, the selection moves to the whole chart, type 1.
     */
    public void delete() {
        if (hasSelected()) {
            selected.delete();
            setChartSelection();
        }
    }

    public short getCurSelectedType() {
        return hasSelected() ? selected.getSelectedType() : (short) 0;
    }

    /**
     * The selection types that show sizing handles differ between the editor and other views. The
     * result is the cursor for the index of the first handle rectangle containing the point, or 0
     * if none does.
     */
    public short hitSizers(int posX, int posY, boolean isEditor) {
        short curType = getCurSelectedType();
        if (isEditor ? curType == 1
                : (curType == 3 || curType == 4)) {
            int cnt = region.getNrRects();
            for (short i = 0; i < cnt; ++i) {
                if (region.getRect(i).contains(posX, posY)) {
                    return chart.ChartLimits.getCursor(i);
                }
            }
        }
        return 0;
    }

    public boolean isChartSelection() {
        return getCurSelectedType() == 1;
    }

    public void setChartSelection() {
        try {
            setCurSelectedType((short) 1, -1, -1, false);
        } catch (Throwable t) {
        }
    }

    public boolean isAPIMode() {
        return mode == 0;
    }

    public boolean isSelection() {
        return getCurSelectedType() > 0;
    }

    public void setNewSelectable(chart.Selectable selection) {
        pending = selection;
    }

    /**
     * Returns early when both the selectable and its item are unchanged. Otherwise doRedraw
     * repaints the handle difference now; without it, flag 2 is queued and the view's updateGUI
     * calls flushSelectionDiff later. Listeners are told in both cases.
     */
    void commitSelection(boolean doRedraw) {
        if ((selected == pending) && (committedItem == currentItem())) {
            pending = null;
            return; // no new selection
        }
        regionPending = true;
        applyPending();
        if (doRedraw) {
            flushSelectionDiff();
        } else {
            view.requestUpdate(2);
        }
        view.notifySelectionListeners();
    }

    /**
     * Called last in paint, so handles are inverted on top of the chart within the renderer's
     * bounds. When not shown, region is cleared so a later flushSelectionDiff starts from nothing
     * on screen.
     */
    void draw(com.mirafen.paint.DeviceContextBase dc) {
        if (hasSelected()) {
            if (regionPending && selected.isSelectionPaintable()) {
                rebuildRegion();
                com.mirafen.paint.Bounds kz = getContext().getBounds();
                dc.invert(region, kz.x, kz.y, kz.width, kz.height);
            } else {
                region.clear();
            }
        }
    }

    public chart.Selectable getSelectable() {
        return selected;
    }

    public Object getSelectedObject() {
        return hasSelected() ? selected.getSelectedItem() : null;
    }

    public int[] getSelectionParams() {
        return loadSelectionParams(selected);
    }

    String getSelectedTip() {
        return hasSelected() ? selected.getSelectedTip() : null;
    }

    com.mirafen.drawing.SelectionManager getDrawingSelection() {
        if (drawingSelection == null) {
            drawingSelection = new com.mirafen.drawing.SelectionManager(this);
        }
        return drawingSelection;
    }

    Object currentItem() {
        return hasPending() ? pending.getSelectedItem() : null;
    }

    short getPendingType() {
        return hasPending() ? pending.getSelectedType() : (short) 0;
    }

    /**
     * Clears only pending; the committed selection stays until applyPending or commitSelection
     * replaces it.
     */
    void resetSelection(int x, int y, short mode) {
        m_x = x;
        m_y = y;
        this.mode = mode;
        pending = null;
    }

    boolean isPairSelection() {
        short curType = getCurSelectedType();
        short pendingType = getPendingType();
        return ((curType == 9 && pendingType == 11) ||
                (curType == 10 && pendingType == 12) ||
                (curType == 4 && pendingType == 22));
    }

    boolean isSliceSelection() {
        short curType = getCurSelectedType();
        return (curType == 4 || curType == 22);
    }

    boolean isSingleMode() {
        return mode == 1;
    }

    /**
     * committedItem has to be read before pending is cleared, because currentItem reads pending.
     */
    void applyPending() {
        selected = pending;
        committedItem = currentItem();
        pending = null;
    }

    /**
     * E.g. old handles A and B, new handles B and C: the XOR leaves A and C, so inverting erases A
     * and draws C while B stays untouched.
     */
    void flushSelectionDiff() {
        diffRegion.copy(region);
        rebuildRegion();
        diffRegion.xor(region);
        invertRegion(diffRegion);
        diffRegion.clear();
    }

    /**
     * Type 0 clears the selection. Any other type stores the target, runs a drawing pass with no
     * device context in API mode to find the candidate, then applies it. With doSelectNow the
     * candidate is applied without redraw or listener notice. Otherwise a missing candidate throws
     * ObjectNotFoundException.
     */
    public void setCurSelectedType(short selectionType,
            int activeDrawingIndex, int curSelectedIdx, boolean doSelectNow)
            throws CellException {
        switch (selectionType) {
        case 0: // set selection 0 means clear existing selection.
            clearSelections(false);
            break;
        default:
            cursorType = selectionType;
            this.activeDrawingIndex = activeDrawingIndex;
            this.curSelectedIndex = curSelectedIdx;

            // Mode 0 makes isAPIMode true during the drawing pass that follows.
            resetSelection(0, 0, (short) 0);
            getContext().draw(null, this);
            if (doSelectNow) {
                applyPending();
            } else {
                if (!hasPending()) {
                    throw new com.mirafen.util.ObjectNotFoundException();
                }
                commitSelection(false);
            }
            break;
        }
    }

    /**
     * Inverting is its own undo: showing rebuilds and inverts the region, hiding inverts the same
     * region again and then clears it.
     */
    void setDrawingActive(boolean active) {
        regionPending = active;
        if (active) {
            rebuildRegion();
            invertRegion(region);
        } else {
            invertRegion(region);
            region.clear();
        }
    }

    public int getActiveDrawingIndex() {
        return activeDrawingIndex;
    }

    public int getCurSelectedIndex() {
        return curSelectedIndex;
    }

    public short getSelectionKind() {
        return cursorType;
    }

    public void drawingSelectionChanged() {
    }

    public com.mirafen.drawing.ShapeDrawing getDrawing() {
        return view.getActiveDrawing();
    }

    public static void getSelRgn4MidPieSlice(RectRegion region, com.mirafen.paint.ChartPolygon polygon) {

        // Handle at point npoints / 2, e.g. index 4 of a nine-point polygon.
        int midPt = polygon.npoints / 2;
        addPointRegion(region, polygon.xpoints[midPt], polygon.ypoints[midPt]);
    }

    /**
     * Needs at least two points. Adds the ends and middle of the edge from point 0 to point 1, the
     * last point, the midpoint between point 0 and the last point, and the middle point.
     */
    public static void getSelRgn4PieSlice(RectRegion region, com.mirafen.paint.ChartPolygon polygon) {

        int midX = polygon.xpoints[0];
        int midY = polygon.ypoints[0];
        int x2 = polygon.xpoints[1];
        int y2 = polygon.ypoints[1];
        addSegmentRegion(region, midX, midY, x2, y2, true, true);

        x2 = polygon.xpoints[polygon.npoints - 1];
        y2 = polygon.ypoints[polygon.npoints - 1];
        addPointRegion(region, x2, y2);
        addPointRegion(region, midX + (x2 - midX) / 2, midY + (y2 - midY) / 2);

        getSelRgn4MidPieSlice(region, polygon);
    }

    public static void getSelRgn4Polygon(RectRegion region, com.mirafen.paint.ChartPolygon polygon) {

        for (int i = polygon.npoints; i-- > 0;) {
            addPointRegion(region, polygon.xpoints[i], polygon.ypoints[i]);
        }
    }

    // adds a single point region to the region
    public static void addPointRegion(RectRegion rgn, int x, int y) {

        // E.g. the point (10, 10) adds the rectangle from (8, 8) to (13, 13), five pixels each way
        // around it.
        x -= 2;
        y -= 2;
        rgn.add(x, y, x + 5, y + 5);
    }

    // adds a line region to the region
    public static void addLineRegion(RectRegion rgn, com.mirafen.paint.LineSegment line, boolean addMid,
            boolean addCorners) {
        addSegmentRegion(rgn, line.x1, line.y1, line.x2, line.y2, addMid,
                addCorners);
    }

    // adds a segment region to the region
    public static void addSegmentRegion(RectRegion rgn, int x1, int y1, int x2, int y2,
            boolean addMid, boolean addCorners) {
        // add corners of line

        if (addCorners) {
            addPointRegion(rgn, x1, y1);
            addPointRegion(rgn, x2, y2);
        }

        // add the middle of the line

        if (addMid) {
            // Integer division truncates, e.g. x1 = 0, x2 = 5 puts the handle at 2.
            addPointRegion(rgn, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
        }
    }

    // adds a polyline region to the region
    public static void addPolylineRegion(RectRegion rgn, com.mirafen.paint.ChartPolyline polyline,
            boolean addMid, boolean addCorners) {
        // first and last segment only
        addSegmentRegion(rgn, polyline.xpoints[0], polyline.ypoints[0],
                polyline.xpoints[1], polyline.ypoints[1], addMid, addCorners);

        if (polyline.npoints > 2) {
            addSegmentRegion(rgn, polyline.xpoints[polyline.npoints - 2],
                    polyline.ypoints[polyline.npoints - 2],
                    polyline.xpoints[polyline.npoints - 1],
                    polyline.ypoints[polyline.npoints - 1], addMid, addCorners);
        }
    }

    // adds a handle at the point a quarter of the way along the polygon
    public static void addQuarterPointRegion(RectRegion rgn, com.mirafen.paint.ChartPolygon p) {
        int n = p.npoints;
        // E.g. 10 points give index 2; fewer than four points give index 0.
        n = n * 25 / 100;

        addPointRegion(rgn, p.xpoints[n], p.ypoints[n]);
    }

    // adds rect corner & middle region for the specified rect
    public static void addRectRegion(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        addRectCornerRegion(rgn, rect);
        addVerticalMidHandles(rgn, rect);
        addHorizontalMidHandles(rgn, rect);
    }

    // just the rect middle
    public static void addRectMidRegion(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        addPointRegion(rgn, rect.midX(), rect.midY());
    }

    // adds the rect corner handles to the rect region
    public static void addRectCornerRegion(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        int x1 = rect.x;
        int y1 = rect.y;
        // Corner handles sit one pixel in from right() and bottom(), the same as the mid handles.
        int x2 = rect.right() - 1;
        int y2 = rect.bottom() - 1;

        addPointRegion(rgn, x1, y1); // top-left
        addPointRegion(rgn, x2, y1); // top-right
        addPointRegion(rgn, x1, y2); // bottom-left
        addPointRegion(rgn, x2, y2); // bottom-right
    }

    public static void addVerticalMidHandles(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        int x1 = rect.midX();
        addPointRegion(rgn, x1, rect.y); // top
        addPointRegion(rgn, x1, rect.bottom() - 1); // bottom
    }

    public static void addInsetRectRegion(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        // The rectangle is shrunk by 3 on each side while its handles are added, then grown back,
        // so the caller's object ends up unchanged.
        rect.grow(-3, -3);

        addRectRegion(rgn, rect);

        rect.grow(3, 3);
    }

    public static void addHorizontalMidHandles(RectRegion rgn, com.mirafen.paint.Bounds rect) {
        int y1 = rect.midY();
        addPointRegion(rgn, rect.x, y1); // left
        addPointRegion(rgn, rect.right() - 1, y1); // right
    }

    // adds the middle of each rect to the region
    public static void addRectsRegion(RectRegion rgn, Array arr) {

        for (int i = arr.getSize(); i-- > 0;) {
            addRectMidRegion(rgn, (com.mirafen.paint.Bounds) arr.getObject(i));
        }
    }

    /**
     * Skips empty regions and views without a device context; the context is released after each
     * inversion.
     */
    private void invertRegion(RectRegion region) {
        if (region.getNrRects() != 0 && view.ensureDC()) {
            view.deviceContext.invert(region);
            view.releaseDC();
        }
    }

    private boolean hasSelected() {
        return selected != null;
    }

    private boolean hasPending() {
        return pending != null;
    }

    private void rebuildRegion() {
        region.clear();
        if (regionPending && hasSelected()) {
            selected.getSelectionRgn(region);
        }
    }

    /**
     * Both values start at -1, so a null selectable or one that sets nothing reports (-1, -1), the
     * same indices setChartSelection asks for.
     */
    private int[] loadSelectionParams(chart.Selectable selectable) {
        int[] result = selectionParams;
        result[1] = -1;
        result[0] = -1;
        if (selectable != null) {
            selectable.getAPISelectionParams(result);
        }
        return result;
    }

    private chart.ChartObject getContext() {
        return view.getRenderer();
    }
}
