package com.mirafen.util;

/**
 * An object whose listeners a ListenerRegistration registers and unregisters.
 */
public interface ListenerSource
{
    EventDispatcher getListenerList();
}
