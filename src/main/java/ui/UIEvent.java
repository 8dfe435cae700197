package ui;

import com.mirafen.paint.IntRect;

/**
 * A user action on a part of a view (a cell, a header, a sheet tab, a filter button, a pivot
 * area) that the view hands to its UI listeners before acting itself: a listener can open its own
 * menu or dialog for it and consume it. The adapters of nested views move its position and
 * selection into their host's coordinates on the way out.
 */
public class UIEvent {

    /** What was done: a left or right button press, or a double click. */
    public static class EAction {
    }

    /** Where it was done; the classes of the events define their contexts (cells, rows...). */
    public static class EContext {
    }

    public static final EAction eActionLBtnDown = new EAction();
    public static final EAction eActionRBtnDown = new EAction();
    public static final EAction eActionDblClick = new EAction();

    /** The object acted on; the adapter may replace it with its public (API) object. */
    public Object m_source;
    public EAction m_action;
    public EContext m_context;
    public int m_x;
    public int m_y;
    /** The rectangle of the part acted on, in the coordinates of m_x and m_y. */
    public IntRect m_rcSelection;
    /** How many adapters the event has passed through. */
    public int m_nRecursion;
    /** An index within the part (the filter column, the item). */
    public int m_iIndex;
    private boolean consumed;

    /** An action on the source with no position (an edit to undo, a copy). */
    public UIEvent(Object source, EAction action) {
        this(source, action, null, 0, 0, new IntRect(0, 0, 0, 0));
    }

    public UIEvent(Object source, EAction action, EContext context, int x, int y, IntRect selection) {
        m_source = source;
        m_action = action;
        m_context = context;
        m_x = x;
        m_y = y;
        m_rcSelection = selection;
    }

    public Object getSource() {
        return m_source;
    }

    public EContext getContext() {
        return m_context;
    }

    public int getX() {
        return m_x;
    }

    public int getY() {
        return m_y;
    }

    public boolean isActionRBtnDown() {
        return m_action == eActionRBtnDown;
    }

    /** A listener that handled the event consumes it, so the view does not act on it too. */
    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
