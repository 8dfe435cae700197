/*
 * Pairs a ComboCell.Model with a control type code and forwards each list query (item text, item
 * count, lines, width, selection, recalculation) to the model's super* methods. Copying follows
 * the shared-copy protocol: sharedNewInstance builds an instance from this one, and sharedCopy
 * carries over the type and the model.
 */
package com.mirafen.ss;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.SharedCopyBase;

/**
 * @exclude
 */
public class ListControl
extends SharedCopyBase
{
	/**
	 * Every delegating method dereferences this, so it must be set before any of them runs.
	 */
	private ComboCell.Model model;
	private short type;

	protected ListControl(ListControl prop, ComputeContext context)
	{
		super(prop, context);
	}

	protected ListControl(ComboCell.Model model, short type)
	{
		setModel(model);
		this.type = type;
	}
	
	/**
	 * The type defaults to 0, which setSelection handles like every type other than 6.
	 */
	protected ListControl(ComboCell.Model model)
	{
		this(model, (short) 0);
	}

	public Copyable sharedNewInstance(ComputeContext context)
	{
		return new ListControl(this, context);
	}

	public void sharedCopy(CopySource source, ComputeContext context)
	{
		ListControl listControl = (ListControl) source;
		type = listControl.type;
		super.sharedCopy(source, context);
		// The model is fetched through the copy context by Helpers.getDstCopy, while the type is a
		// plain value assigned directly.
		model = (ComboCell.Model) Helpers.getDstCopy(listControl.model, context);
	}

	protected ComboCell.Model getModel()
	{
		return model;
	}

	protected void setModel(ComboCell.Model model)
	{
		this.model = model;
	}

	protected CharBuffer getItemText(int iIndex, boolean bBasic)
	{
		return model.superGetItemText(iIndex, bBasic);
	}

	protected int getMaxLines()
	{
		return model.superGetMaxLines();
	}

	protected int getMinWidth()
	{
		return model.superGetMinWidth();
	}

	protected int getNumItems()
	{
		return model.superGetNumItems();
	}

	/**
	 * @return selected index
	 */
	protected int getSelection()
	{
		return model.superGetSelection();
	}

	protected short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	protected void recalc()
	{
		model.superRecalc();
	}

	/**
	 * Set selection
	 * @param iSel - selection index
	 */
	protected void setSelection(int iSel, boolean bQueryPaint)
	{
		// Type 6 (a validation list) takes the item the model's own way. Every other type,
		// including the default 0, uses the list box's selection.
		if (type == 6)
		{
			// type 6 uses the model's own selection handling
			model.setSelectedIndex(iSel, bQueryPaint);
		}
		else
		{
			model.superSetSelection(iSel, bQueryPaint);
		}
	}
}
