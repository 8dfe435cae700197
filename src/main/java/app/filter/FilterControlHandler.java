package app.filter;

import com.mirafen.ss.ListControl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.UiResources;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.DS;
import com.mirafen.util.FormattedTextBuffer;

/**
 * The list handler of an autofilter drop-down button: the button's list is the filter column's
 * values, and it remembers the sheet column it filters and the item chosen (-1: show all).
 */
public class FilterControlHandler extends ListControl
{
    private int column;
    private int selectedIndex = -1;
    private transient AutoFilterColumn filterColumn;

    protected FilterControlHandler(FilterControlHandler src, ComputeContext context)
    {
        super(src, context);
    }

    public FilterControlHandler(ComboCell.Model model)
    {
        super(model);
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new FilterControlHandler(this, context);
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        FilterControlHandler src = (FilterControlHandler) source;
        column = src.column;
        selectedIndex = src.selectedIndex;
        super.sharedCopy(source, context);
    }

    public int getColumn()
    {
        return column;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    /** Binds the handler to its drop-down button's model. */
    public void setModel(ComboCell.Model model)
    {
        super.setModel(model);
    }

    public void setFilterColumn(AutoFilterColumn filterColumn)
    {
        this.filterColumn = filterColumn;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    /** Whether no item is chosen, so the column shows all its rows. */
    public boolean isShowAll()
    {
        return selectedIndex < 0;
    }

    /** The list shows all (item 1), then the column's values, then the blank cells. */
    protected int getNumItems()
    {
        return filterColumn == null ? 0 : filterColumn.getNumUniqueValues() + 2;
    }

    /** The drop-down list counts its items from 1 (0: none), so item n is the value n - 2. */
    protected CharBuffer getItemText(int index, boolean basic)
    {
        CharBuffer text = new FormattedTextBuffer();
        if (filterColumn != null && index > 1 && index < getNumItems()) {
            DS value = filterColumn.getValue(index - 2);
            if (value != null) {
                value.getFormattedText(text, filterColumn.getGroup());
            }
        } else if (filterColumn != null && index > 0) {
            // the show-all and blanks items (resources 80 and 83)
            text.append(UiResources.getResources(filterColumn.getGroup()).getString(index == 1 ? 1073741904 : 1073741907));
        }
        return text;
    }

    protected int getSelection()
    {
        return selectedIndex + 2;
    }

    protected void setSelection(int index, boolean queryPaint)
    {
        selectedIndex = index - 2;
    }
}
