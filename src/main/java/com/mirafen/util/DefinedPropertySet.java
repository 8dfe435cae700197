package com.mirafen.util;

import com.mirafen.drawing.DrawingGroupProvider;
import com.mirafen.paint.PaletteHolder;

/**
 * A property set of a drawing object whose properties count only where defined, with the drawing
 * group that gives it its palette.
 */
public abstract class DefinedPropertySet extends PaletteHolder {

    public DefinedPropertySet(DrawingGroupProvider provider) {
        super(provider);
    }

    protected DefinedPropertySet(DefinedPropertySet src, ComputeContext context) {
        super(src, context);
    }
}
