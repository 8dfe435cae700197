package com.mirafen.ss;

import ui.AbstractItem;

import com.mirafen.mvc.HitTarget;

public class CopyAction extends AbstractItem {
	/**
	 * Contexts are distinct instances and are compared by identity.
	 */
	public static final AbstractItem.EContext eContextCells = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextRows = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextCols = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextDragCells = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextFillCells = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextSheetTabs = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextAutoFilterTopTen = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextAutoFilterCustom = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextPivotRange = new AbstractItem.EContext();

	public static final AbstractItem.EContext eContextPivotRangeFilter = new AbstractItem.EContext();

	protected com.mirafen.ss.Book book;

	protected com.mirafen.ss.LockResult copy;

	/**
	 * da must be a PaneHitTarget. Book and lock state come from its view.
	 */
	private CopyAction(HitTarget da, AbstractItem.EAction eAction) {
		super(da, eAction);

		SSView ssView = ((PaneHitTarget) da).getSSView();
		this.book = ssView.getBook();
		this.copy = new LockResult(ssView.getGroup());
	}

	public CopyAction(HitTarget da, AbstractItem.EAction eAction, LockResult copy) {
		this(da, eAction);
		// The action holds its own LockResult filled from the argument, not the caller's instance.
		this.copy.copy(copy, this.book.getNullCopyInfo());
	}

	public CopyAction(Object da, AbstractItem.EAction eAction, AbstractItem.EContext eContext, int oldValue,
			int newValue, com.mirafen.paint.IntRect rObject) {
		// This form leaves book and copy null.
		super(da, eAction, eContext, oldValue, newValue, rObject);
	}
}
