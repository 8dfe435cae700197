/*
 * Keeps one listener's membership in a source's listener list in step with two fields, the current
 * source and a registered flag, so either can change on its own and the list add or remove
 * follows. register, unregister and setSource touch the list only when the flag says the listener
 * is, or should be, in it, and copy replays the same moves from another registration's state.
 */
package com.mirafen.util;

import java.util.EventListener;

/**
 * Automatically manage registering/unregistering an event listener with an event source.
 * Useful when the ListenerSource object state changes/persists independently of the listener
 * (its creation-destruction cycle).
 */
public class ListenerRegistration
    extends ObjectBase
    implements ModelSource
{
    private ListenerSource source;
    /**
     * Starts true, so the two-argument constructor adds the listener at once through setSource.
     */
    private boolean registered = true;
    private final EventListener listener;

    public ListenerRegistration(EventListener listener)
        {this.listener = listener;}

    public ListenerRegistration(EventListener listener, ListenerSource source)
    {
        this(listener);
        setSource(source);
    }

    /**
     * clear internal source reference
     */
    public void clear()
        { setSource(null); }

    /**
     * Disable the actual listener registration, if hasn't happened yet
     */
    public void dispose()
        { unregister(); }

    public EventListener getListener()
        { return listener; }

    public final CopyableNode newInstance(UndoContext undoContext)
        { throw new UnsupportedOperationException(); }

    public void copy(ArrayValue src, UndoContext undoContext)
    {
        final ListenerRegistration that = (ListenerRegistration)src;
        super.copy(src, undoContext);
        // The source is mapped to its destination copy, so a copied registration follows the
        // copied source.
        ListenerSource srcSource = (ListenerSource)ObjectFactory.getDstCopy(that.source, undoContext);
        if (srcSource != this.source || this.registered != that.registered) {
            // During undo the list is left alone and only the fields change; otherwise the old
            // membership is dropped before the new one is added.
            if (this.registered && !undoContext.isUndo())
                unregisterWithSource();
            this.source = srcSource;
            this.registered = that.registered;
            if (this.registered && !undoContext.isUndo())
                registerWithSource();
        }
    }

    private void registerWithSource()
    {
        if (source != null)
            source.getListenerList().add(this);
    }

    private void unregisterWithSource()
    {
        if (source != null)
            source.getListenerList().remove(this);
    }

    public void register()
    {
        // Calling it twice adds only once, because the flag guards the list call; unregister
        // mirrors this.
        if (!registered)
            registerWithSource();
        registered = true;
    }

    public void unregister()
    {
        if (registered)
            unregisterWithSource();
        registered = false;
    }

    public void setSource(ListenerSource source)
    {
        // While registered, a new source means removal from the old list and addition to the new
        // one; while unregistered only the field changes, and a null source means no list at all.
        if (this.source != source) {
            if (registered) {
                unregisterWithSource();
            }
            this.source = source;
            if (registered) {
                registerWithSource();
            }
        }
    }

    public ListenerSource getSource()
        { return this.source; }

    public boolean hasSource() { return this.source != null; }
}
