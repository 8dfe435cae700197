package com.mirafen.drawing;

import com.mirafen.mvc.ContainerView;
import com.mirafen.paint.Bounds;

/**
 * Renders a shape by painting its view.
 */
class ViewShapeRenderer extends ShapeRenderer {

    // client rectangle of the view
    private Bounds clipBounds = new Bounds();

    /**
     * Each instance keeps one Bounds that every paintContent call overwrites.
     */
    ViewShapeRenderer(DrawingView drawingView) {
        super(drawingView);
    }

    @Override
    void fillShape(PaintContext paintContext, ShapeView shapeView) {

    }

    @Override
    void paintContent(PaintContext paintContext, ShapeView shapeView) {

        // turn off antialiasing while painting the view
        short saveAntialiasing =
            paintContext.setAntialiasing((short) 0);

        // lay out the view
        ContainerView view = (ContainerView) shapeView.getView();
        // The layout is checked before the client rectangle is read and the view is painted.
        view.checkLayout();

        // paint the view clipped to its client rectangle
        view.getClientRect(clipBounds);
        paintContext.saveClip(clipBounds.x, clipBounds.y, clipBounds.width,
            clipBounds.height);
        view.paint(paintContext, clipBounds.x, clipBounds.y, clipBounds.width,
            clipBounds.height);
        // Clip and antialiasing are restored in reverse order of saving, so later shapes paint
        // unclipped and with the caller's setting.
        paintContext.restoreClip();

        paintContext.setAntialiasing(saveAntialiasing);

    }

    @Override
    void drawOutline(PaintContext paintContext, ShapeView shapeView) {

    }

}
