/*
 * Represents one pane of a DrawingView. It owns a shape view tree built over the active drawing's
 * patriarch group and forwards painting, invalidation, rebuilds and scale changes to that tree.
 * Clipping and client hit tests go through a DrawingHost: either one assigned directly, or the
 * view's painter for this pane's index. The clip rectangle is fetched lazily and cached until
 * markClipRectDirty. paintRect turns two corners into a box and uses the pane's shared transform
 * only for mirrored corners.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.paint.IntPoint;

public class ViewPane implements PaneHost, AutoShapeTypes
{
    public DrawingView m_view;
    public int m_nPane;
    /**
     * The host fills this object in place, so callers of getClipRect share a single instance.
     */
    private IntRect clipRect = new IntRect();
    IntRect tempRect = new IntRect();
    PaintContext currentPainter; // null if drawing is not being painted.
    ShapeViewTree shapeTree;
    /**
     * Shared across paintRect calls; paintRect resets it to identity after any use.
     */
    TransformMatrix transform;
    DrawingHost activeDrawing;
    /**
     * Starts true, so the first getClipRect asks the host for the rectangle.
     */
    boolean clipRectDirty = true;

    ViewPane(DrawingView view, int nPane)
    {
        this.transform = view.getAdapter().createTransform();
        this.m_view = view;
        this.m_nPane = nPane;
        shapeTree = new ShapeViewTree();
        // Built over the patriarch of the drawing that is active when the pane is created.
        shapeTree.init(this.m_view.drawingOwner.getActiveDrawing().getPatriarchGroupShape(), false, this, null);
    }

    /**
     * Creates a pane that paints through the given drawing host.
     */
    ViewPane(DrawingView view, DrawingHost clientHost)
    {
        // A pane with an assigned host never consults the view's per-pane painter, because
        // getClientPainter returns the host first.
        this(view, 3);
        this.activeDrawing = clientHost;
    }

    void updateClipRect()
    {
        if(clipRectDirty) {
            getClientPainter().getDrawingClipRect(clipRect);

            clipRectDirty = false;
        }
    }

    void refreshShapes()
    {
        shapeTree.refreshShapes();
    }

    public DrawingHost getClientPainter()
    {
        // Prefer the explicitly assigned drawing host.
        if (activeDrawing != null) {
            // An assigned host takes precedence over the view's painter for this pane's index.
            return activeDrawing;
        }

        return m_view.getClientPainter(m_nPane);
    }

    public ShapeView getFirstShapeView()
    {
        return shapeTree.getFirstShapeView();
    }

    IntRect getClipRect()
    {
        updateClipRect();
        return clipRect;
    }

    void setPainter(PaintContext pc)
    {
        currentPainter = pc;
    }

    void clearPainter()
    {
        currentPainter = null;
    }

    void markClipRectDirty()
    {
        clipRectDirty = true;
    }

    void rebuildTree()
    {
        shapeTree.rebuild();
    }

    void rebuildAndInvalidate()
    {
        rebuildTree();
        invalidateTree();
    }

    void invalidateTree()
    {
        shapeTree.invalidateView();
    }

    void paintRect(PaintContext sc, IntPoint vertex1, IntPoint vertex2, short nResID, short bcFront, boolean fProtected, boolean fRightOrBottomOnly)
    {
        // Sort the corners and calculate the main dimensions.
        int x1 = vertex1.x;
        int y1 = vertex1.y;
        int x2 = vertex2.x;
        int y2 = vertex2.y;

        // Example: corners (10,50) and (30,20) give yFlip true, xFlip false, left 10, top 20,
        // width 20 and height 30.
        boolean xFlip = x1 > x2;
        boolean yFlip = y1 > y2;
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        int right = Math.max(x1, x2);
        int bottom = Math.max(y1, y2);
        int width = right - left;
        int height = bottom - top;

        // Set the transform if needed.
        boolean fUseTransform = fRightOrBottomOnly && (xFlip != yFlip);
        // The transform is set up only when fRightOrBottomOnly is true and exactly one axis is
        // flipped, as in the example above.
        if(fUseTransform) {
            ShapeView.initTransform(transform, left, top, width, height, xFlip, yFlip, 0.0);
        }

        // Paint the rect.
        ShapePainter pv = m_view.getShapePainter(nResID, bcFront);
        // The painter is chosen by resource ID and front colour, and it always receives the pane's
        // transform.
        pv.paintRect(sc, left, top, width, height, nResID, bcFront, fProtected, transform);

        if(fUseTransform) {
            // Reset the transform.
            transform.setToIdentity();
        }
    }

    /**
     * Paints the specified shape within this pane.
     */
    void paintShapeAt(PaintContext sc, ShapeView shapeView, IntPoint vertex)
    {
        shapeTree.paintShapeAt(sc, shapeView, vertex);
    }

    void paintShapeWithValues(PaintContext sc, ShapeView shapeView, short nID, double[] values)
    {
        shapeTree.paintShapeWithValues(sc, shapeView, nID, values);
    }

    void paintShapeScaled(PaintContext sc, ShapeView shapeView, double scale)
    {
        shapeTree.paintShapeScaled(sc, shapeView, scale);
    }

    /**
     * @return true if the specified point is in the drawing client.
     */
    public boolean isInDrawingClient(int x, int y)
    {
        return getClientPainter().isInDrawingClient(x, y);
    }

    void refreshLayout()
    {
        // Unlike rebuildAndInvalidate, this rebuilds the tree without invalidating it.
        rebuildTree();
    }

    void invalidateRect(int vertex1X, int vertex1Y, int vertex2X, int vertex2Y)
    {
        shapeTree.invalidateRect(vertex1X, vertex1Y, vertex2X, vertex2Y);
    }

    void onViewScaleChanged()
    {
        shapeTree.viewScaleChanged();
    }

    /**
     * Gets an API object from the shape tree.
     */
    public Object getAPIObject(Object kind)
    {
        return shapeTree.getAPIObject(kind);
    }
}
