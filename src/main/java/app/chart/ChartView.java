/*
 * Renders a chart model through a renderer, a chart.ChartObject built on first use, and keeps a
 * SelectionInfo for the current selection. When built with a view adapter, the view registers as a
 * chart listener and sends each element-change notice to the renderer's elementChanged. Scale and
 * layout changes invalidate the renderer, tell view listeners through one reused ViewEvent and
 * mark the model source modified. Deferred work is requested as bit flags through requestUpdate
 * and carried out by updateGUI. Drawing-client methods report a single pane, index 3, and pass
 * shape work to the ChartHost given to setViewSource, which must be set before any of those
 * methods runs.
 */
package app.chart;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Palette;

import java.awt.print.PrinterJob;

/**
 * A ChartView renders a chart on a runtime device context.
 */
public class ChartView extends com.mirafen.mvc.PanelLayout implements
        ChartListener, com.mirafen.drawing.ClientView {

    /**
     * Set to null by destroy; every notification loop and drawing query reads it.
     */
    private ChartModel model;

    /**
     * Built on first use by getRenderer and kept until destroy; painting, hit testing, scale and
     * pane bounds all go through this one instance.
     */
    private chart.ChartObject painter;

    /**
     * Built on first use by getSelectionInfo, so the view's selection state lives in one object.
     */
    private SelectionInfo selectionInfo;

    /**
     * Built once by hasViewListeners and passed unchanged to every selectionChanged and
     * viewChanged call.
     */
    private ViewEvent viewEvent;

    /**
     * Built once by ensureDrawingModel, which also puts its view in overlay slot 0.
     */
    private com.mirafen.drawing.ShapeDrawingModel shapeDrawingModel;

    /**
     * True when a view adapter was given; the constructor registers as a chart listener only then,
     * and destroy unregisters under the same test.
     */
    private boolean hasShapeView;

    private ChartHost viewSource;

    private UIHelper uiHelper;

    /**
     * Held from ensureDC until releaseDC; SelectionInfo uses it to invert handle regions outside
     * of paint.
     */
    public com.mirafen.paint.DeviceContextBase deviceContext;

    /**
     * Bit flags OR-ed in by requestUpdate and read by updateGUI: 1 commits the selection, 2
     * flushes the selection difference, 4 refreshes the renderer.
     */
    private int pendingUpdates;

    /**
     * Set for the length of updateGUI so that a nested call does nothing.
     */
    private boolean updating;

    public ChartView(ChartModel model, com.mirafen.mvc.ViewAdapter viewAdapter) {
        super(model, viewAdapter);
        this.hasShapeView = viewAdapter != null;
        this.model = model;
        if (hasShapeView) {
            model.addChartListener(this);
        }
    }

    /** A chart's view made without a window (ChartApi.getChartView) prints and measures through this. */
    @Override
    protected com.mirafen.mvc.AdapterStub createAdapterStub() {
        return new com.mirafen.ss.SSAdapterStub(this);
    }

    @Override
    protected com.mirafen.util.Copyable sharedNewInstance(com.mirafen.util.ComputeContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(com.mirafen.util.CopySource source, com.mirafen.util.ComputeContext context) {
        throw new UnsupportedOperationException();
    }

    public void clientCopy(com.mirafen.util.CopySource source, com.mirafen.util.ComputeContext context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unregisters only if the constructor registered, then drops every reference so the view holds
     * no model or helper objects before the superclass cleans up.
     */
    @Override
    public void destroy() {
        if (model != null && hasShapeView) {
            model.removeChartListener(this);
        }
        model = null;
        painter = null;
        selectionInfo = null;
        viewEvent = null;
        viewSource = null;
        shapeDrawingModel = null;
        uiHelper = null;

        super.destroy();
    }

    /** The copy of this view in the context; a copy of a view is a view. */
    @Override
    public com.mirafen.util.DstCopy getDstCopy(com.mirafen.util.ComputeContext context) {
        return (com.mirafen.util.DstCopy) super.getDstCopy(context);
    }

    /**
     * The first call creates the drawing model through the view source, so setViewSource must have
     * run first.
     */
    public com.mirafen.ss.DrawingAPI getDrawingModel() {
        ensureDrawingModel();
        return shapeDrawingModel.getAPI();
    }

    public ChartModel getModel() {
        return model;
    }

    /**
     * The model is cast to chart.ChartModel here, so the view only works with models of that type.
     */
    public chart.ChartObject getRenderer() {
        if (painter == null) {
            painter = new chart.ChartObject((chart.ChartModel) model, this);
        }
        return painter;
    }

    @Override
    public Palette getPalette() {
        return modelSource().getPalette();
    }

    public int getScale() {
        return getRenderer().getScale();
    }

    /**
     * Does nothing when the scale is unchanged, so setting the same value twice sends no notice
     * and does not mark the model modified. On a change, applyChange(true) invalidates the
     * renderer's layout, repaints, tells view listeners and marks the model source modified.
     */
    public void setScale(int scale) {
        chart.ChartObject db = getRenderer();
        if (db.getScale() != scale) {
            db.setScale(scale);
            // the next checkLayout hands the chart its rectangle at the new scale
            invalidateLayout();
            applyChange(true);
        }
    }

    public void setLayoutResolution(int hloresCM, int vloresCM) {
        getRenderer().setLayoutResolution(hloresCM, vloresCM);
    }

    public boolean hasUIHelper() {
        return uiHelper != null;
    }

    private void invalidateUI() {
        if (hasUIHelper()) {
            uiHelper.invalidate();
        }
    }

    public ChartHost getViewSource() {
        return viewSource;
    }

    public void setViewSource(ChartHost hack) {
        viewSource = hack;
    }

    /**
     * Detects a resize by comparing the renderer's rectangle before and after getClientRect writes
     * the current client area into it. On a change, layouts and overlays are invalidated, and an
     * active drawing is rescaled by the ratio of new to old inner size, e.g. inner width 200
     * becoming 300 gives a horizontal factor of 1.5. No rescale happens when the old rectangle was
     * empty.
     */
    @Override
    public void layoutView() {
        super.layoutView();
        updateDrawingModel();

        chart.ChartObject db = getRenderer();
        // The point and rectangle taken from the renderer here are handed back by
        // releaseGlobalPoint and releaseGlobalRectangle at the end, after the last read of kz.
        com.mirafen.paint.UI kz = db.getGlobalPoint();
        db.getInnerSize(kz);
        int oldWidth = kz.x;
        int oldHeight = kz.y;

        com.mirafen.paint.LZ rect1 = db.getGlobalRectangle(db);
        getClientRect(db);
        if (!rect1.equals(db)) {
            db.invalidateLayout();
            invalidateOverlays();

            if (hasActiveDrawing() && !rect1.isEmpty()) {
                db.getInnerSize(kz);
                int newWidth = kz.x;
                int newHeight = kz.y;

                // fixup scale shift
                model.fixupDrawingScale(newWidth / (double) oldWidth, newHeight
                        / (double) oldHeight);
            }
        }

        db.releaseGlobalPoint();
        db.releaseGlobalRectangle();
    }

    /**
     * Sizes the renderer to the given area and invalidates all of it, so the whole chart is drawn
     * at that size and not only parts that were marked changed.
     */
    public void draw(com.mirafen.paint.DeviceContextBase dc, int width, int height) {
        chart.ChartObject db = getRenderer();
        db.setSize(width, height);
        db.invalidateAll();
        db.draw(dc);
    }

    /**
     * Paint order matters: chart first, then overlays through super.paint, then the selection
     * inversion on top. A renderer that was never laid out (width and height 0) gets the client
     * rectangle first when printing.
     */
    @Override
    public void paint(com.mirafen.paint.DeviceContextBase dc, int x, int y, int width, int height) {
        SelectionInfo info = getSelectionInfo();
        if (dc.isPrinting() && getRenderer().width == 0
                && getRenderer().height == 0) {
            getClientRect(getRenderer());
        }
        getRenderer().draw(dc, info);
        super.paint(dc, x, y, width, height);
        info.draw(dc); // draw selection
    }

    /**
     * Printing resizes or redraws the renderer for the printer, so invalidateAll makes the next
     * screen paint redraw everything.
     */
    public void print(boolean selectedOnly, PrinterJob printJob)
            throws CellException {
        new chart.ChartPrinter((chart.ChartModel) model, getAdapter(), this, printJob).filePrint(
                selectedOnly, true);
        getRenderer().invalidateAll();
    }

    public boolean isChartSelection() {
        return getSelectionInfo().isChartSelection();
    }

    public void setChartSelection() {
        getSelectionInfo().setChartSelection();
    }

    public SelectionInfo getSelectionInfo() {
        if (selectionInfo == null) {
            selectionInfo = new SelectionInfo(this);
        }
        return selectionInfo;
    }

    /**
     * Every ChartView listening to the model applies the change; other views also invalidate and
     * repaint, while this view only sends notices and marks the model modified.
     */
    void notifyOtherCharts() {
        int count = model.getChartListenerCount();
        for (int i = 0; i < count; i++) {
            ChartListener listener = model.getChartListener(i);
            if (listener instanceof ChartView) {
                ((ChartView) listener).applyChange(listener != this);
            }
        }
    }

    /**
     * Tells each view listener, then invalidates the UI helper even if there are no listeners.
     */
    void notifySelectionListeners() {
        if (hasViewListeners()) {
            int count = model.getViewListenerCount();
            for (int i = 0; i < count; i++) {
                model.getViewListener(i).selectionChanged(viewEvent);
            }
        }
        invalidateUI();
    }

    void notifyViewChanged() {
        if (hasViewListeners()) {
            int count = model.getViewListenerCount();
            for (int i = 0; i < count; i++) {
                model.getViewListener(i).viewChanged(viewEvent);
            }
        }
    }

    /**
     * Creates the shared ViewEvent the first time a listener exists, so callers may pass viewEvent
     * right after a true result.
     */
    private boolean hasViewListeners() {
        if (model.getViewListenerCount() > 0) {
            if (viewEvent == null) {
                viewEvent = new ViewEvent(this);
            }
            return true;
        }
        return false;
    }

    private void updateDrawingModel() {
    }

    private chart.ChartHolder modelSource() {
        return model.getModelSource();
    }

    private void ensureDrawingModel() {
        if (shapeDrawingModel == null) {
            shapeDrawingModel = viewSource.createDrawingModelImpl(this);
            addOverlay(0, shapeDrawingModel.getView());
        }
    }

    /**
     * With invalidate false, only view listeners are told and the model source is marked modified;
     * no repaint is requested.
     */
    private void applyChange(boolean invalidate) {
        if (invalidate) {
            getRenderer().invalidateLayout();
            invalidate();
        }
        notifyViewChanged();
        modelSource().modified();
    }

    public void releaseDC() {
        if (deviceContext != null) {
            release(deviceContext);
            deviceContext = null;
        }
    }

    /**
     * Gets a device context only once and matches its scale to the renderer's; returns false if
     * none is available. Each call should be paired with releaseDC.
     */
    public boolean ensureDC() {
        if (deviceContext == null) {
            deviceContext = getDC();
            if (deviceContext != null) {
                deviceContext.setScale(getScale());
            }
        }
        return deviceContext != null;
    }

    /**
     * The flag guards against reentry. Bit 1 commits the pending selection with a redraw, bit 2
     * flushes the selection difference, and bit 4 refreshes the renderer. All bits are cleared
     * afterwards; a call made while an update runs does nothing.
     */
    @Override
    public void updateGUI() {
        if (!updating) {
            updating = true;
            // The base update runs before the pending selection and renderer steps.
            super.updateGUI();

            if ((pendingUpdates & 1) != 0) {
                getSelectionInfo().commitSelection(true);
            }

            if ((pendingUpdates & 2) != 0) {
                getSelectionInfo().flushSelectionDiff();
            }

            if ((pendingUpdates & 4) != 0) {
                getRenderer().refresh();
            }
            updating = false;
            pendingUpdates = 0;
        }
    }

    /**
     * Flags build up until the next updateGUI, e.g. requestUpdate(2) then requestUpdate(4) leaves
     * 6, so both the selection flush and the renderer refresh run once.
     */
    public void requestUpdate(int flag) {
        pendingUpdates |= flag;
        super.updateGUILater();
    }

    /**
     * Hit test: resetSelection puts info in mode 1 at the point, and a draw with no device context
     * lets the chart parts propose a pending selectable instead of painting. applyPending then
     * makes it the selection, with no redraw and no listener notice.
     */
    SelectionInfo selectAtPoint(int x, int y, SelectionInfo info) {
        info.resetSelection(x, y, (short) 1);
        getRenderer().draw(null, info);
        info.applyPending();
        return info;
    }

    public boolean canEditPasteShapes() {
        return false;
    }

    public void checkAllowSelection(ShapeImpl s, short selectionType)
            throws com.mirafen.util.ShapeException {
    }

    public com.mirafen.drawing.ShapeDrawing getActiveDrawing() {
        return model.getDrawing();
    }

    public com.mirafen.drawing.DrawingClient getActiveDrawingClient() {
        return model;
    }

    /**
     * The chart has a single pane, index 3; getPane and isVisiblePane use the same value.
     */
    public int getActivePane() {
        return 3;
    }

    /**
     * The renderer is the client painter and is bound to this view on each call; the argument is
     * not used.
     */
    public com.mirafen.drawing.ClientPainter getClientPainter(int dummy) {
        chart.ChartObject db = getRenderer();
        db.setView(this);
        return db;
    }

    public com.mirafen.drawing.ClientController getClientController() {
        return (chart.ChartEditController) getController();
    }

    public com.mirafen.drawing.SelectionManager getDrawingSelection() {
        return getSelectionInfo().getDrawingSelection();
    }

    public com.mirafen.drawing.DrawingView getDrawingView() {
        return viewSource.getDrawingView(
                model.getDrawing().m_dgg, this);
    }

    @Override
    public void getLock() {
        getGroup().getLock();
    }

    public int getPane(int x, int y) {
        return getPane(x, y, false);
    }

    public int getPane(int x, int y, boolean allowFrozenPanes) {
        return 3;
    }

    /**
     * Every pane index gets the same bounds: origin 0,0 and the renderer's size.
     */
    public void getPaneBounds(int viewIndex, com.mirafen.paint.IntRect pBounds) {
        chart.ChartObject db = getRenderer();
        pBounds.set(0, 0, db.width, db.height);
    }

    public com.mirafen.drawing.UndoableObject getUndoableObject() {
        return null;
    }

    public int getViewScale() {
        return getScale();
    }

    /**
     * Needs viewSource to be set; true only when the host acts as a drawing client and the model
     * has a drawing.
     */
    public boolean hasActiveDrawing() {
        return viewSource.isDrawingClient()
                && model.hasDrawing();
    }

    public boolean isHSplit() {
        return false;
    }

    public boolean isVSplit() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isVisiblePane(int viewIndex) {
        return viewIndex == 3;
    }

    public com.mirafen.drawing.ShapeView newShapeView(ShapeImpl shape, com.mirafen.mvc.ViewAdapter viewAdapter) {
        return viewSource.createShapeView(shape, viewAdapter);
    }

    public void release(com.mirafen.drawing.ShapeView view) {
    }

    @Override
    public void releaseLock() {
        getGroup().releaseLock();
    }

    public void setActivePane(int activeViewIndex) {
    }

    /**
     * The saved state is opaque to callers; restoreViewState casts it to chart.SelectionState, so
     * it must come from this method.
     */
    public Object saveViewState() {
        return getRenderer().saveState();
    }

    public void restoreViewState(Object state) {
        getRenderer().restoreState((chart.SelectionState) state);
    }

    // event listeners

    public void axisChanged(ChartElement element) {
        // Each element-change notice below goes to the renderer's elementChanged; modified is the
        // only one that just invalidates the UI helper.
        getRenderer().elementChanged(element);
    }

    public void chartChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void dataChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void dataPointChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void legendChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void modified() {
        invalidateUI();
    }

    public void plotChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void seriesChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }

    public void titleChanged(ChartElement element) {
        getRenderer().elementChanged(element);
    }
}
