/*
 * Adds a pivot range button flag to a paint fill format: init clears the flag, copy takes it from
 * another FillSettings, and setPivotRangeButton also marks ePivotRangeButton as a defined property
 * through setDefineProp.
 */
package com.mirafen.spreadsheet;

import com.mirafen.paint.FillFormat;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The fill part of a cell format: the paint fill, with the pivot button flag of a cell.
 */
public class FillSettings extends FillFormat implements FillProperty
{
    private boolean pivotRangeButton;

    public FillSettings(PaletteProvider owner)
    {
        super(owner);
    }

    protected FillSettings(FillSettings source, ComputeContext context)
    {
        super(source, context);
    }

    @Override
    public void init()
    {
        super.init();
        // The flag is cleared after the fill format's own reset, so a reinitialized format has no
        // pivot button.
        pivotRangeButton = false;
    }

    @Override
    public Copyable newInstance(ComputeContext context)
    {
        return new FillSettings(this, context);
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        // The source must be a FillSettings, or this cast throws.
        pivotRangeButton = ((FillSettings) source).pivotRangeButton;
        super.copy(source, context);
    }

    public boolean isPivotRangeButton()
    {
        return pivotRangeButton;
    }

    public void setPivotRangeButton(boolean pivotRangeButton)
    {
        this.pivotRangeButton = pivotRangeButton;
        // Either value, true or false, records ePivotRangeButton as defined on this format.
        setDefineProp(ePivotRangeButton, true);
    }
}
