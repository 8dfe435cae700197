package filter;

import com.mirafen.Filter;
import com.mirafen.paint.IntRect;

import control.AbstractItem;

/**
 * The action of an autofilter drop-down: it carries the filter column whose menu is to be shown.
 */
public class AutoFilterActionEvent extends AbstractItem
{
    private final Filter filter;

    public AutoFilterActionEvent(Object source, AbstractItem.EAction action, AbstractItem.EContext context,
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
