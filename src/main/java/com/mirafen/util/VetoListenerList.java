package com.mirafen.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listeners that may veto a change: the first VetoException stops the notification and reaches
 * the caller.
 */
public abstract class VetoListenerList extends ListenerList
{
    public void notifyAll(EventObject event) throws VetoException
    {
        EventListener[] current = getListeners();
        for (int i = 0; i < current.length; i++)
            notifyListener(current[i], event);
    }

    protected abstract void notifyListener(EventListener listener, EventObject event) throws VetoException;
}
