package filter;

import com.mirafen.Filter;
import com.mirafen.paint.IntRect;

import ui.UIEvent;

/**
 * The action of an autofilter drop-down: it carries the filter column whose menu is to be shown.
 */
public class AutoFilterActionEvent extends UIEvent
{
    private final Filter filter;

    public AutoFilterActionEvent(Object source, UIEvent.EAction action, UIEvent.EContext context,
            IntRect rect, Filter filter)
    {
        super(source, action, context, 0, 0, rect);
        this.filter = filter;
    }

    public Filter getFilter()
    {
        return filter;
    }
}
