package app.peer;

import com.mirafen.mvc.Controls;
import com.mirafen.mvc.TabStrip;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.mvc.ViewInfo;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;

/**
 * The Swing scrollbar of a view's pane: it shows the view's range (through the view's scrollbar
 * model once the view gives one) and tells the view of each move the user makes, as the scroll
 * events that the view's scrollbarChanged takes, and of the thumb's release.
 */
public class ScrollbarImpl extends JScrollBar implements Controls.Scrollbar, AdjustmentListener {

    public static final long serialVersionUID = 1L;

    private final transient ViewAdapter adapter;
    private boolean dragging;

    public ScrollbarImpl(ViewAdapter adapter, boolean vertical) {
        super(vertical ? VERTICAL : HORIZONTAL);
        this.adapter = adapter;
        setFocusable(false);
        addAdjustmentListener(this);
    }

    @Override
    public void setScrollbarModel(BoundedRangeModel model) {
        if (model != null) {
            setModel(model);
        }
    }

    private TabStrip owner() {
        ViewInfo view = adapter != null ? adapter.getViewInfo() : null;
        return view instanceof TabStrip ? (TabStrip) view : null;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        TabStrip owner = owner();
        if (owner == null) {
            return;
        }
        int scrollEvent;
        switch (e.getAdjustmentType()) {
            case AdjustmentEvent.UNIT_INCREMENT:
                scrollEvent = 0;
                break;
            case AdjustmentEvent.UNIT_DECREMENT:
                scrollEvent = 1;
                break;
            case AdjustmentEvent.BLOCK_INCREMENT:
                scrollEvent = 2;
                break;
            case AdjustmentEvent.BLOCK_DECREMENT:
                scrollEvent = 3;
                break;
            default:
                scrollEvent = e.getValueIsAdjusting() ? 4 : 5;
                break;
        }
        adapter.getLock();
        try {
            owner.scrollbarChanged(this, scrollEvent);
            if (dragging && !e.getValueIsAdjusting()) {
                owner.scrollbarReleased(this);
            }
            dragging = e.getValueIsAdjusting();
        } finally {
            adapter.releaseLock();
        }
    }
}
