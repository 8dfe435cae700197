/*
 * Base for a mouse drag of a chart element, driven by calls to startDrag, then drag for each move,
 * then endDrag. Subclasses supply the move and size geometry and the drawing through the abstract
 * hooks. The on-screen painting mode is read once in the constructor and holds for the tracker's
 * whole life. In that mode, feedback comes from invalidating the view. Otherwise an inverted
 * outline is drawn on the view's device context, after the previous outline is erased.
 */
package chart;

import app.chart.ChartView;

import com.mirafen.mvc.Interactive;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;

public abstract class DragTracker implements SelectionDragHandle, Interactive {
    public DropTarget m_mouser;
    public ChartObject m_painter;
    public Bounds m_paintRect;
    public boolean m_bIsInverted;
    public int m_iCurX;
    public int m_iCurY;
    private boolean onScreen;

    public DragTracker(DropTarget mouser) 
    {
        m_mouser = mouser;
        m_painter = m_mouser.getPainter();
        onScreen = m_painter.getChartModel().isOnScreenPainting();
        m_paintRect = new Bounds();
    }

    /**
     * copyCurrent runs first so the hooks keep the previous position for erasing and comparing.
     * Feedback is given only when isNewPosition reports a change.
     */
    public void drag(int x, int y) {
        copyCurrent();

        if (onScreen) {
            // The rectangle is captured before the move, so m_paintRect holds the old area that
            // must be repainted.
            getCurPaintRect(m_paintRect);
        }
        if (m_mouser.isMoveMode()) {
            move(x, y);
        } else {
            size(x, y);
        }
        if ((isNewPosition())) {
            if (onScreen)
                invalidateView(false);
            else
                invertRectangle();
        }
    }

    public void endDrag() {
        view2Model();

        if (onScreen) {
            if (doInvalidateAfterOnScreenDrag())
                invalidateView(true);
        } else {
            // Off screen, the final state needs a full invalidation plus an update request to
            // replace the inverted outline.
            invalidateView(true);
            getView().requestUpdate(4);
        }
    }

    public void invalidateAll() {
        getView().invalidate();
    }

    /**
     * The stored old rectangle is grown to include the current one, so both areas are repainted.
     * The global rectangle is borrowed from the painter and must be released before the view is
     * invalidated.
     */
    public void invalidatePaintRect() {
        Bounds globalRectangle = m_painter.getGlobalRectangle();
        Bounds currentRect = getCurPaintRect(globalRectangle);
        m_paintRect.add(currentRect);
        m_painter.releaseGlobalRectangle();
        getView().invalidate(m_paintRect);
    }

    public void startDrag(int x, int y) {
        m_iCurX = x;
        m_iCurY = y;

        if (!onScreen) {
            getCurPaintRect(m_paintRect);
            // Clearing the flag stops the first invertRectangle call from erasing an outline that
            // was never drawn.
            m_bIsInverted = false;
        }
    }

    private ChartView getView() {
        return m_mouser.getView();
    }

    // Off-screen feedback: erase the previous outline and draw the current one inverted
    private void invertRectangle() {
        ChartView view = getView();
        // Without a device context nothing is drawn and m_bIsInverted keeps its value.
        if (view.ensureDC()) {
            DeviceContextBase dc = view.deviceContext;
            dc.setNullFill();
            if (m_bIsInverted) {
                invertLast(dc);
            }
            invertCurrent(dc);
            m_bIsInverted = true;
        }
    }

    public abstract boolean doInvalidateAfterOnScreenDrag();

    public abstract void copyCurrent();

    public abstract Bounds getCurPaintRect(Bounds bounds);

    public abstract void invalidateView(boolean flag);

    public abstract void invertCurrent(DeviceContextBase dc);

    public abstract void invertLast(DeviceContextBase dc);

    public abstract boolean isNewPosition();

    public abstract void move(int x, int y);

    public abstract void size(int x, int y);

    public abstract void view2Model();
}
