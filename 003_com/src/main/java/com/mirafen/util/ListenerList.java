package com.mirafen.util;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The listeners of one kind of event. notifyAll hands the event to each listener through
 * notifyListener, in the order they were added; listeners added or removed meanwhile take effect
 * from the next event.
 */
public abstract class ListenerList
{
    private static final EventListener[] NONE = new EventListener[0];
    private EventListener[] listeners = NONE;

    /**
     * Adds listener once; adding it again does nothing.
     */
    public synchronized void addListener(EventListener listener)
    {
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener)
                return;
        }
        EventListener[] grown = new EventListener[listeners.length + 1];
        System.arraycopy(listeners, 0, grown, 0, listeners.length);
        grown[listeners.length] = listener;
        listeners = grown;
    }

    public synchronized void removeListener(EventListener listener)
    {
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener) {
                EventListener[] shrunk = new EventListener[listeners.length - 1];
                System.arraycopy(listeners, 0, shrunk, 0, i);
                System.arraycopy(listeners, i + 1, shrunk, i, shrunk.length - i);
                listeners = shrunk;
                return;
            }
        }
    }

    public synchronized void clear()
    {
        listeners = NONE;
    }

    protected synchronized EventListener[] getListeners()
    {
        return listeners;
    }

    /**
     * Hands event to every listener; the first exception stops the notification.
     */
    public void notifyAll(EventObject event) throws CellException
    {
        EventListener[] current = getListeners();
        for (int i = 0; i < current.length; i++)
            notifyListener(current[i], event);
    }

    /**
     * Calls the method of listener that event stands for.
     */
    protected abstract void notifyListener(EventListener listener, EventObject event) throws CellException;
}
