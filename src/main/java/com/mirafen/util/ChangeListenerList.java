package com.mirafen.util;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The change listeners of one source: changed tells each of them, with what changed.
 */
public class ChangeListenerList extends ListenerList {
    private final Object source;

    public ChangeListenerList(Object source) {
        this.source = source;
    }

    public void changed(Object appData) throws CellException {
        notifyAll(new ChangeListener.Event(source, appData));
    }

    protected void notifyListener(EventListener listener, EventObject event) {
        ChangeListener.Event change = (ChangeListener.Event) event;
        ((ChangeListener) listener).onChanged(change, change.getAppData());
    }
}
