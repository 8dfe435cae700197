package com.mirafen.spreadsheet;

import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListControl;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * The list behaviour of a combo box cell: its items, its selection, its size. It is the built
 * ListControl, which hands every question back to the model's own stored items (the model's
 * super* methods), open to the combo box cell of this package; a subclass, such as the
 * autofilter button's handler, fills the list from elsewhere.
 */
public class ComboBoxHandler extends ListControl
{
    public ComboBoxHandler(ComboCell.Model model)
    {
        super(model);
    }

    protected ComboBoxHandler(ComboBoxHandler src, ComputeContext context)
    {
        super(src, context);
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new ComboBoxHandler(this, context);
    }

    public ComboCell.Model getModel()
    {
        return super.getModel();
    }

    public void setModel(ComboCell.Model model)
    {
        super.setModel(model);
    }

    public CharBuffer getItemText(int index, boolean display)
    {
        return super.getItemText(index, display);
    }

    public int getMaxLines()
    {
        return super.getMaxLines();
    }

    public int getMinWidth()
    {
        return super.getMinWidth();
    }

    public int getNumItems()
    {
        return super.getNumItems();
    }

    public int getSelection()
    {
        return super.getSelection();
    }

    public void recalc()
    {
        super.recalc();
    }

    public void setSelection(int index, boolean display)
    {
        super.setSelection(index, display);
    }
}
