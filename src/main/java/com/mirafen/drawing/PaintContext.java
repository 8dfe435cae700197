package com.mirafen.drawing;

import com.mirafen.paint.AbstractColor;
import com.mirafen.paint.Brush;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.FillStyle;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Pen;

/**
 * A paint drawing context that can also stroke and fill the outline of a shape's geometry,
 * placed at the top-left corner of a rectangle.
 */
public abstract class PaintContext extends DeviceContextBase
{
    /** Strokes the outline of the shape with the current pen. */
    public abstract void drawShape(ShapeGeometry shape, IntRect rect);

    /** Fills the outline of the shape with the current brush. */
    public abstract void fillShape(ShapeGeometry shape, IntRect rect);

    /**
     * A shape's fill (FillFormatData) becomes the current brush as it is, for the paint provider
     * to render; a plain brush is copied as DeviceContextBase does.
     */
    @Override
    public void setFill(FillStyle fill)
    {
        if (fill instanceof Brush)
            super.setFill(fill);
        else
            m_curBrush = fill;
    }

    /** A shape's line (LineFormat) becomes the current pen as it is; a plain pen as DeviceContextBase sets it. */
    @Override
    public void setPen(AbstractColor pen)
    {
        if (pen instanceof Pen)
            super.setPen(pen);
        else
            m_curPen = pen;
    }
}
