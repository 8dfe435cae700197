package com.mirafen.spreadsheet;

import com.mirafen.util.ShareableNode;

/**
 * A hook on a RangeSelection. When the range's hooks are rebuilt (RangeSelection.checkHooks),
 * checkSSRange tells whether the hook claims the range's areas (2: alone, 1: beside others, 0:
 * not), and the claiming hooks' getSSRangeAPI takes the range's hookable calls. A hook set as the
 * range's controlling hook rebuilds the range's areas itself (updateSSRange).
 */
public abstract class RangeHook extends ShareableNode
{
    private final RangeSelection ssRange;

    /** False until onValidate has run for the range's current areas. */
    private boolean valid;

    protected RangeHook(RangeSelection ssRange)
    {
        this.ssRange = ssRange;
    }

    public RangeSelection getSSRange()
    {
        return ssRange;
    }

    public abstract short checkSSRange();

    public abstract RangeApi getSSRangeAPI();

    /** Lays the hook's own areas onto the range while the hook controls it. */
    public abstract void updateSSRange();

    public abstract void checkLegal();

    /** Works out the hook's state from the range's current areas. */
    protected abstract void onValidate();

    /**
     * Runs onValidate once after the range or the hook changed.
     */
    public final void validate()
    {
        if (!valid)
        {
            valid = true;
            onValidate();
        }
    }

    public void invalidate()
    {
        valid = false;
    }

    public void clear()
    {
        super.clear();
        valid = false;
    }

    /** The range dropped this hook as its controlling hook. */
    public void unhook()
    {
        invalidate();
    }

    public boolean isControlling()
    {
        return ssRange.getControllingHook() == this;
    }

    /**
     * The hook's areas changed: the range takes them over at once while the hook controls it.
     */
    public void invalidateSSRange()
    {
        if (isControlling())
        {
            ssRange.setNeedsHooked();
            ssRange.checkNeedsHooked();
        }
    }
}
