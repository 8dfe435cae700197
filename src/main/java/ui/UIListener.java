package ui;

import java.util.EventListener;

/**
 * Hears the user's actions on a view (see UIEvent) before the view acts on them; the adapter of
 * the view hands each event to its UI listeners until one consumes it.
 */
public interface UIListener extends EventListener {

    void actionPerformed(UIEvent event);
}
