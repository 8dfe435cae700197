package com.mirafen.drawing;

import com.mirafen.paint.DC;
import com.mirafen.paint.IntRect;

/**
 * A paint drawing context that can also stroke and fill the outline of a shape's geometry,
 * placed at the top-left corner of a rectangle.
 */
public abstract class PaintContext extends DC
{
    /** Strokes the outline of the shape with the current pen. */
    public abstract void drawShape(ShapeGeometry shape, IntRect rect);

    /** Fills the outline of the shape with the current brush. */
    public abstract void fillShape(ShapeGeometry shape, IntRect rect);
}
