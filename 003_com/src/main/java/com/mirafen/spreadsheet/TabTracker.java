package com.mirafen.spreadsheet;

import com.mirafen.mvc.MouseTracker;
import com.mirafen.mvc.TabStrip;
import com.mirafen.ss.SSView;

/**
 * Tracks the pointer on the sheet tabs: a press makes the tab current (with Control, adds it to
 * or takes it from the selected tabs), a double click renames it, and where tabs may be dragged
 * a drag moves the selected sheets to where the pointer is released, or copies them with
 * Control held. A drag past either end of the tab area scrolls the tabs.
 */
class TabTracker extends MouseTracker
{
	private final Controller controller;
	private int pressedTab = -1;
	private boolean dragging;

	TabTracker(Controller controller)
	{
		super(controller, (short) 0, false);
		this.controller = controller;
	}

	private SSView view()
	{
		return controller.getSSView();
	}

	public boolean hit()
	{
		SSView view = view();
		return view != null && view.getTab(getX(), getY()) >= 0;
	}

	public boolean wantDblClk()
	{
		return true;
	}

	public boolean dblClk()
	{
		int tab = view().getTab(getX(), getY());
		if (tab >= 0)
			controller.onDblClickTab(tab);
		return true;
	}

	public boolean down()
	{
		SSView view = view();
		TabStrip.TabModel model = view.getTabModel();
		pressedTab = view.getTab(getX(), getY());
		dragging = false;
		if (pressedTab < 0)
			return false;
		if (controller.getAdapter().isControlDown() && pressedTab != model.getCurrentTab())
			model.setTabSelected(pressedTab, !model.isTabSelected(pressedTab));
		else
			model.setCurrentTab(pressedTab);
		view.invalidateTabs();
		return true;
	}

	public boolean move()
	{
		SSView view = view();
		if (pressedTab < 0 || !view.getTabModel().isDraggableTabs())
			return false;
		int x = getX();
		if (!dragging)
			dragging = view.getTab(x, getY()) != pressedTab;
		if (dragging && !view.isDraggingInTabArea(x))
			view.checkTabScrolling(x);
		return true;
	}

	public boolean up()
	{
		SSView view = view();
		if (dragging && view.isDraggingInTabArea(getX()))
		{
			int insertAt = view.getTabInsertionIndex(getX(), getY());
			if (controller.getAdapter().isControlDown())
				controller.onCopyTabs(insertAt);
			else if (insertAt != pressedTab)
				controller.onMoveTabs(insertAt);
		}
		pressedTab = -1;
		dragging = false;
		return true;
	}
}
