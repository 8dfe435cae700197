package com.mirafen.util;

/**
 * The change listeners of an object, under the name that the pivot cache manager uses:
 * changed(appData) tells each O_2 (ChangeListener) that the source changed.
 */
public class ChangeListeners extends ChangeListenerList
{
    public ChangeListeners(Object source)
    {
        super(source);
    }
}
