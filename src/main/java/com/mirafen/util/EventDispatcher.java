package com.mirafen.util;

/**
 * The listeners of one kind of a source's events, with the listener type they are of.
 */
public abstract class EventDispatcher extends ListenerList {
    private final Class listenerType;

    protected EventDispatcher(Class listenerType) {
        this.listenerType = listenerType;
    }

    public Class getListenerType() {
        return listenerType;
    }
}
