package com.mirafen.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Told that an object it watches has changed; appData carries what changed.
 */
public interface ChangeListener extends EventListener {

    void onChanged(Event event, Object appData);

    /**
     * A change of the source object.
     */
    class Event extends EventObject {
        private final Object appData;

        public Event(Object source) {
            this(source, null);
        }

        public Event(Object source, Object appData) {
            super(source);
            this.appData = appData;
        }

        public Object getAppData() {
            return appData;
        }
    }
}
