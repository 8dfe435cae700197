package com.mirafen.drawing;

/**
 * Painter for a list of shape views; paints each contained shape view.
 */
public class ShapeListPainter extends ShapeDrawer
{
    // doesn't need to do anything
    void fillShape(AnchorList graphics, ShapeView shv)
    {
    }

    // paints every shape view of the list
    void drawExtras(AnchorList graphics, ShapeView shv)
    {
        // shv must be a ShapeListView. Children are painted with their own painters in list order
        // until getNext returns null.
        ShapeView shv2 = ((ShapeListView)shv).getFirstShapeView();
        while (shv2 != null)
        {
            shv2.getShapePainter().paintShape(graphics, shv2);
            shv2 = shv2.getNext();
        }
    }

    // doesn't need to do anything
    void outlineShape(AnchorList graphics, ShapeView shv)
    {
    }

    ShapeListPainter(DrawingView view)
    {
        super(view);
    }
}
