package app.filter;

import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListControl;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
 * The list handler of an autofilter drop-down button. The button's list holds three commands
 * (1: show all, 2: top ten, 3: custom) that the model stores, then the column's values (4 and
 * on), then the blank and non-blank entries. It remembers the sheet column that it filters and
 * the value chosen (an index into the column's values, -1 for none).
 */
public class AutoFilterButtonHandler extends ListControl
{
    /** Combo index of the first value: the commands take 1 to 3. */
    private static final int FIRST_VALUE = 4;

    private int column;
    private int selectedIndex = -1;
    private transient FilterCriteria filter;

    public AutoFilterButtonHandler(ComboCell.Model model)
    {
        super(model);
    }

    protected AutoFilterButtonHandler(AutoFilterButtonHandler src, ComputeContext context)
    {
        super(src, context);
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new AutoFilterButtonHandler(this, context);
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        super.sharedCopy(source, context);
        AutoFilterButtonHandler src = (AutoFilterButtonHandler) source;
        column = src.column;
        selectedIndex = src.selectedIndex;
    }

    public void setModel(ComboCell.Model model)
    {
        super.setModel(model);
    }

    public int getColumn()
    {
        return column;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public void setFilter(FilterCriteria filter)
    {
        this.filter = filter;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    /** Whether no value is chosen, so the column shows all its rows. */
    public boolean isShowAll()
    {
        return selectedIndex < 0;
    }

    private int valueCount()
    {
        return filter == null ? 0 : filter.uniqueCount();
    }

    /** The combo index of the last value. */
    public int getLastItemIndex()
    {
        return FIRST_VALUE - 1 + valueCount();
    }

    public int getNumItems()
    {
        // the commands, the values, then the blank and non-blank entries
        return getLastItemIndex() + 2;
    }

    public CharBuffer getItemText(int index, boolean display)
    {
        if (index >= FIRST_VALUE && index <= getLastItemIndex()) {
            CharBuffer text = new CharBuffer();
            CellValue value = filter.getItem(index - FIRST_VALUE);
            if (value != null) {
                value.getText(text);
            }
            return text;
        }
        return super.getItemText(index, display);
    }

    public int getSelection()
    {
        return selectedIndex < 0 ? 1 : selectedIndex + FIRST_VALUE;
    }

    public void setSelection(int index, boolean display)
    {
        selectedIndex = index >= FIRST_VALUE ? index - FIRST_VALUE : -1;
    }
}
