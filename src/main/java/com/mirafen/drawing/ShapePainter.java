package com.mirafen.drawing;

import com.mirafen.paint.TransformMatrix;

/**
 * Paints the frame of a shape that is being placed or dragged: the rectangle of the tool's drag,
 * turned by the transform when one is given, dotted for a protected client.
 */
class ShapePainter
{
    private final DrawingView view;

    ShapePainter(DrawingView view)
    {
        this.view = view;
    }

    void paintRect(PaintContext sc, int left, int top, int width, int height, short nResID, short bcFront,
                   boolean fProtected, TransformMatrix transform)
    {
        TransformMatrix saved = null;
        if (transform != null && !transform.isIdentity()) {
            saved = sc.getTransform();
            TransformMatrix combined = view.getAdapter().createTransform();
            if (saved != null)
                combined.copy(saved);
            combined.concatenate(transform);
            sc.setTransform(combined);
        }
        try {
            sc.setPen(fProtected ? 2 : 0, 1, bcFront);
            sc.frameRect(left, top, width, height);
        } finally {
            if (saved != null)
                sc.setTransform(saved);
        }
    }
}
