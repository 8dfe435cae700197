/*
 * UI event for copy operations, tagged with one of the contexts below. The hit-target constructors
 * also record the view's book and a LockResult for the view's group.
 */
package com.mirafen.ss;

import ui.UIEvent;

import com.mirafen.mvc.HitTarget;

public class CopyAction extends UIEvent {
	/**
	 * Each context is its own EContext instance.
	 */
	public static final UIEvent.EContext eContextCells = new UIEvent.EContext();

	public static final UIEvent.EContext eContextRows = new UIEvent.EContext();

	public static final UIEvent.EContext eContextCols = new UIEvent.EContext();

	public static final UIEvent.EContext eContextDragCells = new UIEvent.EContext();

	public static final UIEvent.EContext eContextFillCells = new UIEvent.EContext();

	public static final UIEvent.EContext eContextSheetTabs = new UIEvent.EContext();

	public static final UIEvent.EContext eContextAutoFilterTopTen = new UIEvent.EContext();

	public static final UIEvent.EContext eContextAutoFilterCustom = new UIEvent.EContext();

	public static final UIEvent.EContext eContextPivotRange = new UIEvent.EContext();

	public static final UIEvent.EContext eContextPivotRangeFilter = new UIEvent.EContext();

	protected com.mirafen.ss.Book book;

	protected com.mirafen.ss.LockResult copy;

	private CopyAction(HitTarget da, UIEvent.EAction eAction) {
		super(da, eAction);

		// The hit target must be a PaneHitTarget, because the book and the group come from its
		// view.
		SSView ssView = ((PaneHitTarget) da).getSSView();
		this.book = ssView.getBook();
		this.copy = new LockResult(ssView.getGroup());
	}

	public CopyAction(HitTarget da, UIEvent.EAction eAction, LockResult copy) {
		this(da, eAction);
		// Fills this event's own LockResult from the given one, using the book's null copy info,
		// instead of keeping the caller's object.
		this.copy.copy(copy, this.book.getNullCopyInfo());
	}

	public CopyAction(Object da, UIEvent.EAction eAction, UIEvent.EContext eContext, int oldValue,
			int newValue, com.mirafen.paint.IntRect rObject) {
		// This form leaves book and copy null.
		super(da, eAction, eContext, oldValue, newValue, rObject);
	}
}
