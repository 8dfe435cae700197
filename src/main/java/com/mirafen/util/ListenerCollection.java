package com.mirafen.util;

/**
 * The EventDispatcher under the name that the pivot summaries use.
 */
public abstract class ListenerCollection extends EventDispatcher
{
    protected ListenerCollection(Class listenerType)
    {
        super(listenerType);
    }
}
