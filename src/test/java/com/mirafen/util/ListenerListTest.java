/*
 * Checks ListenerList notification. A listener added twice is called once, and listeners are
 * called in the order added. Removing a listener inside its own callback neither skips the others
 * nor keeps it for the next round. VetoListenerList stops at the first listener that throws
 * VetoException and passes that exception on.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListenerListTest
{
    interface Named extends EventListener
    {
        String name();
    }

    @Test
    void notifiesEachListenerOnceInOrderFromASnapshot() throws Exception
    {
        final List<String> calls = new ArrayList<>();
        // Records each call and removes the listener during its own callback, so the second
        // notifyAll finds nobody left to call.
        final ListenerList list = new ListenerList() {
            protected void notifyListener(EventListener listener, EventObject event)
            {
                calls.add(((Named) listener).name());
                removeListener(listener);
            }
        };
        Named a = () -> "a", b = () -> "b";
        list.addListener(a);
        list.addListener(b);
        // a is added a second time, yet it still yields only one call.
        list.addListener(a);
        list.notifyAll(new EventObject(this));
        list.notifyAll(new EventObject(this));
        assertEquals(List.of("a", "b"), calls);
    }

    @Test
    void theFirstVetoStopsTheNotification()
    {
        final List<String> calls = new ArrayList<>();
        VetoListenerList list = new VetoListenerList() {
            protected void notifyListener(EventListener listener, EventObject event) throws VetoException
            {
                calls.add(((Named) listener).name());
                if (((Named) listener).name().equals("veto"))
                    throw new VetoException();
            }
        };
        // The cast gives each lambda the Named type that notifyListener casts back to.
        list.addListener((Named) () -> "veto");
        list.addListener((Named) () -> "late");
        assertThrows(VetoException.class, () -> list.notifyAll(new EventObject(this)));
        // late never ran, because the veto ended the loop.
        assertEquals(List.of("veto"), calls);
    }
}
