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

    /**
     * Registers the listener of registration.
     */
    public void add(ListenerRegistration registration)
    {
        addListener(registration.getListener());
    }

    public void remove(ListenerRegistration registration)
    {
        removeListener(registration.getListener());
    }

    /**
     * Takes over src's listeners, each as its copy in the context when it was copied.
     */
    public void copy(ListenerList src, ComputeContext context)
    {
        EventListener[] from = src.getListeners();
        EventListener[] to = new EventListener[from.length];
        for (int i = 0; i < from.length; i++) {
            Object copy = context != null ? context.getDstCopy(from[i]) : null;
            to[i] = copy instanceof EventListener ? (EventListener) copy : from[i];
        }
        synchronized (this) {
            listeners = to;
        }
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
