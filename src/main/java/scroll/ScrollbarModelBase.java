package scroll;

import com.mirafen.mvc.BaseView;
import com.mirafen.mvc.ViewAdapter;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The range of a view's scrollbar, read from and written to the view: a subclass says where the
 * value, extent and bounds come from (getValue... getMaximum) and where they go (_setValue...
 * _setMaximum). As a BoundedRangeModel it can drive a Swing scrollbar directly; a change made
 * through it runs under the view's lock and is announced to the change listeners.
 */
public abstract class ScrollbarModelBase implements BoundedRangeModel {

    private final ViewAdapter adapter;
    private final EventListenerList listeners = new EventListenerList();
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    private boolean valueIsAdjusting;

    protected ScrollbarModelBase(ViewAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract int getValue();

    public abstract int getExtent();

    public abstract int getMinimum();

    public abstract int getMaximum();

    /** Whether the range runs from the maximum down to the minimum (a right-to-left sheet). */
    protected abstract boolean isInverted();

    protected abstract void _setValue(int value);

    protected abstract void _setExtent(int extent);

    protected abstract void _setMinimum(int minimum);

    protected abstract void _setMaximum(int maximum);

    private BaseView view() {
        return adapter != null ? adapter.getView() : null;
    }

    public void setValue(int value) {
        setRangeProperties(value, getExtent(), getMinimum(), getMaximum(), valueIsAdjusting);
    }

    public void setExtent(int extent) {
        setRangeProperties(getValue(), extent, getMinimum(), getMaximum(), valueIsAdjusting);
    }

    public void setMinimum(int minimum) {
        setRangeProperties(getValue(), getExtent(), minimum, getMaximum(), valueIsAdjusting);
    }

    public void setMaximum(int maximum) {
        setRangeProperties(getValue(), getExtent(), getMinimum(), maximum, valueIsAdjusting);
    }

    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    public void setValueIsAdjusting(boolean adjusting) {
        if (valueIsAdjusting != adjusting) {
            valueIsAdjusting = adjusting;
            changed();
        }
    }

    /**
     * Writes what differs to the view, the bounds first and the value kept within them, then
     * announces the change.
     */
    public void setRangeProperties(int value, int extent, int minimum, int maximum, boolean adjusting) {
        BaseView view = view();
        if (view != null) {
            view.getLock();
        }
        try {
            if (minimum != getMinimum()) {
                _setMinimum(minimum);
            }
            if (maximum != getMaximum()) {
                _setMaximum(maximum);
            }
            if (extent != getExtent()) {
                _setExtent(extent);
            }
            int v = Math.max(getMinimum(), Math.min(value, getMaximum() - getExtent()));
            if (v != getValue()) {
                _setValue(v);
            }
            valueIsAdjusting = adjusting;
        } finally {
            if (view != null) {
                view.releaseLock();
            }
        }
        changed();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    /** Tells the listeners (the scrollbar shown) that the range changed. */
    public void changed() {
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(changeEvent);
        }
    }
}
