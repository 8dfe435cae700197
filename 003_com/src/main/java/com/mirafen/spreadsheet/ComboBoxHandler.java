package com.mirafen.spreadsheet;

import com.mirafen.ss.ComboCell;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.UndoContext;

/**
 * The list behaviour of a combo box cell: its items, its selection, its size. This base hands
 * every question back to the model's own stored items (the model's super* methods); a subclass,
 * such as the autofilter button's handler, fills the list from elsewhere.
 */
public class ComboBoxHandler extends ObjectBase
{
    private ComboCell.Model model;

    public ComboBoxHandler(ComboCell.Model model)
    {
        this.model = model;
    }

    protected ComboBoxHandler(ComboBoxHandler src, UndoContext context)
    {
        super(src, context);
        this.model = src.model;
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return new ComboBoxHandler(this, context);
    }

    public void copy(ArrayValue source, UndoContext context)
    {
        super.copy(source, context);
        // the copy belongs to the destination model, never to the source's
        model = (ComboCell.Model) ObjectFactory.getDstCopy(((ComboBoxHandler) source).model, context);
    }

    public ComboCell.Model getModel()
    {
        return model;
    }

    public void setModel(ComboCell.Model model)
    {
        this.model = model;
    }

    public CharBuffer getItemText(int index, boolean display)
    {
        return model.superGetItemText(index, display);
    }

    public int getMaxLines()
    {
        return model.superGetMaxLines();
    }

    public int getMinWidth()
    {
        return model.superGetMinWidth();
    }

    public int getNumItems()
    {
        return model.superGetNumItems();
    }

    public int getSelection()
    {
        return model.superGetSelection();
    }

    public void recalc()
    {
        model.superRecalc();
    }

    public void setSelection(int index, boolean display)
    {
        model.superSetSelection(index, display);
    }
}
