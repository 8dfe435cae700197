package com.mirafen.drawing;

import com.mirafen.mvc.BaseView;
import com.mirafen.mvc.View;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.TransformMatrix;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The view of one shape in one pane of a drawing view: the shape's rectangle in pane pixels, its
 * rotation and flip transform, its sizer and rotation handles, and its place in the list of its
 * group's views. Views of form controls and charts extend it with the view they host.
 */
public class ShapeView extends BaseView
{
    ShapeImpl shape;

    ViewPane pane;

    GroupView parentView;

    ShapeView next;

    final IntRect rc = new IntRect();

    TransformMatrix transform;

    private final IntPoint[] sizers = new IntPoint[9];

    private final IntPoint rotator = new IntPoint();

    /** Set while a click on the selected shape is still to be decided (select or edit). */
    private boolean privateState;

    private final RectGeometry geometry = new RectGeometry();

    private final LongRect docRect = new LongRect();

    public ShapeView()
    {
        for (int i = 0; i < sizers.length; i++)
            sizers[i] = new IntPoint();
    }

    /**
     * Joins the view to its shape, pane and group, and lays it out. bInit tells a first build of
     * the pane's tree from a rebuild.
     */
    public void init(ShapeImpl shape, boolean bInit, ViewPane paintView, GroupView groupView)
    {
        this.shape = shape;
        this.pane = paintView;
        this.parentView = groupView;
        if (shape != null)
            shape.addShapeView(this);
        layout();
    }

    /** Leaves the shape; the view is no longer told of its changes. */
    public void uninit()
    {
        if (shape != null)
            shape.removeShapeView(this);
    }

    public ShapeImpl getShape()
    {
        return shape;
    }

    /** The pane that paints this view. */
    public ViewPane getPainter()
    {
        return pane;
    }

    public GroupView getParentView()
    {
        return parentView;
    }

    public ShapeView getNext()
    {
        return next;
    }

    void setNext(ShapeView view)
    {
        next = view;
    }

    /** The rectangle of the shape in pane pixels, before its rotation. */
    public IntRect getRC()
    {
        return rc;
    }

    /** The rotation and flip of the shape about its centre; null when it has neither. */
    public TransformMatrix getTransform()
    {
        return transform;
    }

    public IntPoint[] getSizers()
    {
        return sizers;
    }

    public IntPoint getRotator()
    {
        return rotator;
    }

    /**
     * The outline of the shape, to fill, draw and hit-test: the one that the drawing's adapter
     * makes when it is a shape factory (the Swing adapter's outlines), else the rectangle.
     */
    public ShapeGeometry getShapeAdapter()
    {
        ViewAdapter adapter = getDrawingAdapter();
        if (adapter instanceof ShapeFactory && shape != null)
            return ((ShapeFactory) adapter).getShapeAdapter(shape, rc);
        return geometry;
    }

    /** The adapter that the shape's images and text draw through. */
    public ViewAdapter getDrawingAdapter()
    {
        return pane != null ? pane.m_view.getAdapter() : getAdapter();
    }

    /** The view that a shape hosting one (a control, a chart) shows; none for plain shapes. */
    public View getView()
    {
        return null;
    }

    /** The renderer that paints this kind of shape. */
    ShapeRenderer getShapePainter()
    {
        return pane.m_view.getRenderer(this);
    }

    /** The API object of this view for the given controller; none for a plain shape. */
    public Object getAPIObject(Object kind)
    {
        return null;
    }

    /**
     * The sizer handle under the point, in pane pixels: 1 to 8 clockwise from the top centre,
     * 9 the rotation handle, 0 none.
     */
    public short hitSizers(int x, int y)
    {
        if (Math.abs(rotator.x - x) <= 4 && Math.abs(rotator.y - y) <= 4)
            return 9;
        for (short i = 1; i < sizers.length; i++) {
            if (Math.abs(sizers[i].x - x) <= 3 && Math.abs(sizers[i].y - y) <= 3)
                return i;
        }
        return 0;
    }

    /** True when the view paints over the other shapes, such as a chart being edited. */
    public boolean isPaintOnTop()
    {
        return false;
    }

    /** True when the view paints under the other shapes, such as a combo box of a cell. */
    public boolean isPaintOnBottom()
    {
        return false;
    }

    /** The zoom of the pane changed: the view lays itself out again. */
    public void viewScaleChanged()
    {
        layout();
    }

    /** Opens the shape's textbox for editing over the view's rectangle. */
    public void startEditTextbox()
    {
        if (shape != null && shape.m_ct != null && pane != null)
            pane.m_view.getClientController().startEditTextbox(shape.m_ct, new RegionRect(rc));
    }

    /** Ends the editing of the shape's textbox, keeping the text typed. */
    public void endEditTextbox()
    {
        if (pane != null && shape != null && pane.m_view.getClientController().isEditTextbox(shape.m_ct))
            pane.m_view.getClientController().endEditTextbox(true);
    }

    /** True for the view of a form control, which the client's controller drives. */
    public boolean isFormControl()
    {
        return shape instanceof ShapeBase;
    }

    public boolean isPrivateState()
    {
        return privateState;
    }

    public void setPrivateState()
    {
        privateState = true;
    }

    public void clearPrivateState()
    {
        privateState = false;
    }

    /**
     * The bounds of the shape as drawn: the rectangle turned by its transform, written into out.
     */
    public IntRect getBoundsInto(IntRect out)
    {
        if (transform == null) {
            out.set(rc);
            return out;
        }
        java.awt.Rectangle r = transform.createTransformedShape(
                new java.awt.Rectangle(rc.left, rc.top, rc.getWidth(), rc.getHeight())).getBounds();
        out.left = r.x;
        out.top = r.y;
        out.right = r.x + r.width;
        out.bottom = r.y + r.height;
        return out;
    }

    public void getBounds(RegionRect out)
    {
        getBoundsInto(out);
    }

    /** True when the point, in pane pixels, lies on the shape. */
    public boolean hit(int hitX, int hitY)
    {
        IntPoint p = toShapeCoordinates(hitX, hitY);
        return rc.contains(p.x, p.y) && getShapeAdapter().hit(p.x - rc.left, p.y - rc.top, true);
    }

    /**
     * Maps a point of the pane into the unturned space of the group that holds this shape.
     */
    public IntPoint toGroupCoordinates(int x, int y)
    {
        IntPoint p = new IntPoint(x, y);
        java.util.ArrayDeque<GroupView> groups = new java.util.ArrayDeque<GroupView>();
        for (GroupView g = parentView; g != null; g = g.parentView)
            groups.push(g);
        // the outermost group's turn is undone first
        while (!groups.isEmpty())
            groups.pop().unturn(p);
        return p;
    }

    IntPoint toShapeCoordinates(int x, int y)
    {
        IntPoint p = toGroupCoordinates(x, y);
        unturn(p);
        return p;
    }

    void unturn(IntPoint p)
    {
        if (transform == null)
            return;
        try {
            Point2D q = transform.inverseTransform(new Point2D.Double(p.x, p.y), null);
            p.set((int) Math.round(q.getX()), (int) Math.round(q.getY()));
        } catch (NoninvertibleTransformException e) {
            // a flat shape: the point stays where it is
        }
    }

    /**
     * Works out the rectangle from the shape's anchor: a top-level shape from its client anchor
     * through the pane's client, a shape of a group from its child anchor in the group's
     * coordinate space; then the transform and the handles.
     */
    void layout()
    {
        if (shape == null || pane == null)
            return;
        if (parentView == null || shape.isTopLevel()) {
            ShapeRegion anchor = shape.hasAnchor() ? shape.getClientAnchorReadOnly() : null;
            if (anchor != null) {
                pane.getClientPainter().getRect(anchor, docRect);
                rc.left = (int) docRect.left;
                rc.top = (int) docRect.top;
                rc.right = (int) docRect.right;
                rc.bottom = (int) docRect.bottom;
            }
        } else {
            IntRect child = shape.getChildAnchorReadOnly();
            IntRect space = ((GroupShapeImpl) parentView.shape).getCoordinateSpaceReadOnly();
            IntRect outer = parentView.rc;
            if (child != null && space != null && space.getWidth() != 0 && space.getHeight() != 0) {
                double sx = (double) outer.getWidth() / space.getWidth();
                double sy = (double) outer.getHeight() / space.getHeight();
                rc.left = outer.left + (int) Math.round((child.left - space.left) * sx);
                rc.top = outer.top + (int) Math.round((child.top - space.top) * sy);
                rc.right = outer.left + (int) Math.round((child.right - space.left) * sx);
                rc.bottom = outer.top + (int) Math.round((child.bottom - space.top) * sy);
            }
        }
        geometry.set(0, 0, rc.getWidth(), rc.getHeight());
        double rotation = shape.getRotationInDegrees();
        boolean xFlip = shape.isHorizontalFlip();
        boolean yFlip = shape.isVerticalFlip();
        if (rotation != 0.0 || xFlip || yFlip) {
            if (transform == null)
                transform = pane.m_view.getAdapter().createTransform();
            initTransform(transform, rc.left, rc.top, rc.getWidth(), rc.getHeight(), xFlip, yFlip, rotation);
        } else {
            transform = null;
        }
        pane.m_view.getRenderer(this).layoutSizers(this);
    }

    /**
     * Sets trans to the flip and rotation (in degrees) of a rectangle about its centre.
     */
    public static void initTransform(TransformMatrix trans, int left, int top, int width, int height,
                                     boolean xFlip, boolean yFlip, double rotation)
    {
        double cx = left + width / 2.0;
        double cy = top + height / 2.0;
        trans.setToIdentity();
        trans.translate(cx, cy);
        if (rotation != 0.0)
            trans.rotate(Math.toRadians(rotation));
        trans.scale(xFlip ? -1 : 1, yFlip ? -1 : 1);
        trans.translate(-cx, -cy);
    }

    /** Lays the view out again after its shape moved or changed, and repaints it. */
    public void invalidateView()
    {
        invalidate();
        layout();
        invalidate();
    }

    /** Repaints the part of the pane that the shape covers, with its handles. */
    @Override
    public void invalidate()
    {
        if (pane == null)
            return;
        IntRect r = getBoundsInto(new IntRect());
        pane.m_view.invalidate(r.left - 4, r.top - 22, r.getWidth() + 9, r.getHeight() + 27);
    }

    /** The rectangle outline of a shape: the whole rectangle is the shape. */
    static class RectGeometry extends ShapeGeometry
    {
        int left, top, width, height;

        @Override
        public boolean hit(int nX, int nY, boolean fFill)
        {
            boolean inside = nX >= left && nY >= top && nX <= left + width && nY <= top + height;
            if (fFill || !inside)
                return inside;
            // only the outline counts: within 3 pixels of an edge
            return nX - left <= 3 || nY - top <= 3 || left + width - nX <= 3 || top + height - nY <= 3;
        }

        @Override
        public void set(int left, int top, int width, int height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }
}
