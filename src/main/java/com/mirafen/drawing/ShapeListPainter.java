/*
 * Paints a group by handing each child view, first to last through getNext, to that child's own
 * painter, while the group itself gets no fill or outline.
 */
package com.mirafen.drawing;

public class ShapeListPainter extends ShapeRenderer {

    ShapeListPainter(DrawingView d) {
        super(d);
    }

    /**
     * Recurses into the children.
     */
    @Override
    void paintContent(PaintContext ctx, ShapeView shape) {

        GroupView gv = (GroupView) shape;

        for (ShapeView s = gv.getFirstShapeView(); s != null; s = s.getNext()) {
            s.getShapePainter().paint(ctx, s);
        }
    }

    @Override
    void fillShape(PaintContext ctx, ShapeView shape) {
    }

    @Override
    void drawOutline(PaintContext ctx, ShapeView shape) {
    }
}
