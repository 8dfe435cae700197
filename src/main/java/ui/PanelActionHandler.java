package ui;

import com.mirafen.Panel;

/**
 * A UI listener that acts for one panel (opens its context menus and dialogs); the panel adds it
 * to its adapter when it starts and destroys it when it ends.
 */
public abstract class PanelActionHandler implements UIListener {

    protected Panel m_jPanel;

    public PanelActionHandler(Panel panel) {
        m_jPanel = panel;
    }

    /** Lets go of the panel; the handler hears no more events for it. */
    public void destroy() {
        m_jPanel = null;
    }
}
