package com.mirafen.drawing;

import com.mirafen.paint.IntPoint;
import com.mirafen.paint.TransformMatrix;

/**
 * The views of all the shapes of a pane: the view of the drawing's patriarch group, whose
 * children are the top-level shapes. It paints shapes at other places and scales for the drag
 * feedback of the tools.
 */
class ShapeViewTree extends GroupView
{
    /** Lays every view out again and repaints them, after the shapes changed. */
    void refreshShapes()
    {
        layout();
        invalidateView();
    }

    @Override
    public void invalidateView()
    {
        for (ShapeView v = getFirstShapeView(); v != null; v = v.next)
            v.invalidateView();
    }

    /** The sheet was zoomed: every rectangle changes. */
    @Override
    public void viewScaleChanged()
    {
        pane.markClipRectDirty();
        layout();
        viewScaleChanged(this);
    }

    private static void viewScaleChanged(GroupView group)
    {
        for (ShapeView v = group.getFirstShapeView(); v != null; v = v.next) {
            if (v instanceof GroupView)
                viewScaleChanged((GroupView) v);
            else
                v.viewScaleChanged();
        }
    }

    /** The first API object that a view of this pane gives for the controller. */
    @Override
    public Object getAPIObject(Object kind)
    {
        return findAPIObject(this, kind);
    }

    private static Object findAPIObject(GroupView group, Object kind)
    {
        for (ShapeView v = group.getFirstShapeView(); v != null; v = v.next) {
            Object api = v.getAPIObject(kind);
            if (api == null && v instanceof GroupView)
                api = findAPIObject((GroupView) v, kind);
            if (api != null)
                return api;
        }
        return null;
    }

    /** Paints the shape with its top-left corner moved to vertex. */
    void paintShapeAt(PaintContext sc, ShapeView shapeView, IntPoint vertex)
    {
        TransformMatrix t = pane.m_view.getAdapter().createTransform();
        t.translate(vertex.x - shapeView.rc.left, vertex.y - shapeView.rc.top);
        paintTransformed(sc, shapeView, t);
    }

    /**
     * Paints the shape with the adjust value nID (1-based) set to values while a handle is
     * dragged; the shape keeps its own values afterwards.
     */
    void paintShapeWithValues(PaintContext sc, ShapeView shapeView, short nID, double[] values)
    {
        ShapeImpl shape = shapeView.getShape();
        short prop = (short) (327 + nID - 1);
        boolean had = shape.hasProperty(prop);
        int saved = shape.getInt(prop);
        try {
            if (values != null && values.length > 0)
                shape.putInt(prop, (int) Math.round(values[0]));
            shapeView.getShapePainter().paint(sc, shapeView);
        } finally {
            if (had)
                shape.putInt(prop, saved);
            else
                shape.removeProperty(prop);
        }
    }

    /** Paints the shape scaled about its centre. */
    void paintShapeScaled(PaintContext sc, ShapeView shapeView, double scale)
    {
        double cx = shapeView.rc.left + shapeView.rc.getWidth() / 2.0;
        double cy = shapeView.rc.top + shapeView.rc.getHeight() / 2.0;
        TransformMatrix t = pane.m_view.getAdapter().createTransform();
        t.translate(cx, cy);
        t.scale(scale, scale);
        t.translate(-cx, -cy);
        paintTransformed(sc, shapeView, t);
    }

    private void paintTransformed(PaintContext sc, ShapeView shapeView, TransformMatrix t)
    {
        ShapeRenderer renderer = shapeView.getShapePainter();
        renderer.pushTransform(sc, t);
        try {
            renderer.paint(sc, shapeView);
        } finally {
            renderer.popTransform(sc);
        }
    }
}
