package com.mirafen.util;

/**
 * The listeners of a source's events (the pivot cache's), under the name that the pivot cache
 * uses: an EventDispatcher that is copied in the StrategyCopyContext form together with its owner, taking over the
 * source list's listeners as their copies in the same context.
 */
public abstract class CopyableEventDispatcher extends EventDispatcher implements DeepCopyable
{
    protected CopyableEventDispatcher(Class listenerType)
    {
        super(listenerType);
    }

    public int size()
    {
        return getListeners().length;
    }

    /**
     * An empty list of this list's class.
     */
    public StrategyCopyable newInstance(StrategyCopyContext context)
    {
        return (StrategyCopyable) ObjectBase.getInstance(getClass(), new Object[0]);
    }

    public void copy(CopyItem source, StrategyCopyContext context)
    {
        copy((ListenerList) source, (ComputeContext) context);
    }

    /**
     * Takes over source's listeners (this overload settles which form a call with a CopyableEventDispatcher and a StrategyCopyContext
     * means).
     */
    public void copy(CopyableEventDispatcher source, StrategyCopyContext context)
    {
        copy((CopyItem) source, context);
    }
}
