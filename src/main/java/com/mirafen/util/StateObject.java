package com.mirafen.util;

/**
 * A piece of view state, such as a selection, that undo saves and restores by copying.
 */
public abstract class StateObject extends CopyableBase
{
    public StateObject()
    {
    }

    protected StateObject(StateObject src, ComputeContext context)
    {
        super(src, StrategyCopyContext.of(context));
    }
}
