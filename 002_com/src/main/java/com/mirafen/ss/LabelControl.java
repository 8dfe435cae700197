package com.mirafen.ss;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * A label form control (control code 10) on a sheet: a text control whose text is its caption.
 */
public class LabelControl extends TextControl
{
    public LabelControl(Sheet sheet, FormControlDrawing drawing, ShapeRegion region)
    {
        super(sheet, drawing, region, (short) 10);
    }

    protected LabelControl(LabelControl source, ComputeContext context)
    {
        super(source, context);
    }

    @Override
    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new LabelControl(this, context);
    }
}
