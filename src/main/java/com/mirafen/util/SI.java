package com.mirafen.util;

/**
 * The copy context under the name that the pivot and hyperlink copies of this part use
 * (D(SI) makes the new instance, I(X_2, SI) fills it). It is a StrategyCopyContext, so an SI serves wherever a
 * StrategyCopyContext, an UndoContext or a ComputeContext is asked for.
 */
public class SI extends StrategyCopyContext
{
    public SI()
    {
    }

    public SI(StrategyCopyContext source)
    {
        super(source);
    }

    /**
     * An SI that stands for context; see {@link StrategyCopyContext#of(ComputeContext)}.
     */
    protected SI(ComputeContext context, boolean standIn)
    {
        super(context, standIn);
    }

    /**
     * context itself when it is an SI, else an SI standing for it; null for null.
     */
    public static SI of(ComputeContext context)
    {
        if (context == null || context instanceof SI)
            return (SI) context;
        return new SI(context, true);
    }

    /**
     * A fresh context for one copy; hand it back with release(), which forgets its copies.
     */
    public static SI getCopyInfo()
    {
        return new SI();
    }
}
