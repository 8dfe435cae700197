package com.mirafen.drawing;

import com.mirafen.paint.IntRect;

/**
 * The view of a group shape: it holds the views of the group's shapes, in z-order, and lays them
 * out inside its own rectangle.
 */
public class GroupView extends ShapeView
{
    private ShapeView firstView;

    @Override
    public void init(ShapeImpl shape, boolean bInit, ViewPane paintView, GroupView groupView)
    {
        super.init(shape, bInit, paintView, groupView);
        buildChildren(bInit);
    }

    @Override
    public void uninit()
    {
        clearChildren();
        super.uninit();
    }

    public ShapeView getFirstShapeView()
    {
        return firstView;
    }

    /** The view of the given shape in this group or its subgroups; null when it has none. */
    public ShapeView findShapeView(ShapeImpl target)
    {
        for (ShapeView v = firstView; v != null; v = v.next) {
            if (v.shape == target)
                return v;
            if (v instanceof GroupView) {
                ShapeView found = ((GroupView) v).findShapeView(target);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The topmost view under the point, in pane pixels; null when none is hit. */
    public ShapeView hitShapeView(int x, int y)
    {
        ShapeView hit = null;
        for (ShapeView v = firstView; v != null; v = v.next) {
            if (v.shape != null && v.shape.m_visible && v.hit(x, y))
                hit = v;
        }
        return hit;
    }

    void buildChildren(boolean bInit)
    {
        // A shape that stays keeps its view, laid out anew (a drop-down keeps its open list).
        ShapeView old = firstView;
        firstView = null;
        if (!(shape instanceof GroupShapeImpl)) {
            firstView = old;
            clearChildren();
            return;
        }
        GroupShapeImpl group = (GroupShapeImpl) shape;
        ShapeView last = null;
        for (int i = 0; i < group.getShapeCount(); i++) {
            ShapeImpl child = group.getShape(i);
            if (child == null || child.isDeleted())
                continue;
            ShapeView view = old, before = null;
            while (view != null && view.shape != child) {
                before = view;
                view = view.next;
            }
            if (view != null) {
                if (before == null)
                    old = view.next;
                else
                    before.next = view.next;
                view.next = null;
                if (view instanceof GroupView)
                    ((GroupView) view).rebuild();
                else
                    view.layout();
            } else {
                view = pane.m_view.newShapeView(child);
                view.init(child, bInit, pane, this);
                if (view.getAdapter() instanceof ShapeBase.Adapter)
                    ((ShapeBase.Adapter) view.getAdapter()).init(view);
            }
            if (last == null)
                firstView = view;
            else
                last.next = view;
            last = view;
        }
        ShapeView kept = firstView;
        firstView = old;
        clearChildren();
        firstView = kept;
    }

    void clearChildren()
    {
        for (ShapeView v = firstView; v != null; v = v.next) {
            v.uninit();
            pane.m_view.clientView.release(v);
        }
        firstView = null;
    }

    @Override
    void layout()
    {
        super.layout();
        for (ShapeView v = firstView; v != null; v = v.next)
            v.layout();
    }

    /** Builds the views again from the group's shapes. */
    void rebuild()
    {
        layoutSelf();
        buildChildren(false);
    }

    private void layoutSelf()
    {
        ShapeView saved = firstView;
        firstView = null;
        super.layout();
        firstView = saved;
    }

    void invalidateRect(int x1, int y1, int x2, int y2)
    {
        IntRect r = new IntRect();
        for (ShapeView v = firstView; v != null; v = v.next) {
            v.getBoundsInto(r);
            if (r.right >= Math.min(x1, x2) && r.left <= Math.max(x1, x2)
                    && r.bottom >= Math.min(y1, y2) && r.top <= Math.max(y1, y2))
                v.invalidate();
        }
    }
}
