package ui;

/**
 * A component of the view's peer layer (a text area, a panel, the edit bar): the adapter hands
 * its focus, key and mouse events to the view's controller with it as the dispatcher, and
 * destroys it when the component is removed.
 */
public interface UIComponent {

    /** Releases what the component holds (listeners, documents); it is not used afterwards. */
    void destroy();
}
