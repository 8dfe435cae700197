package com.mirafen.spreadsheet;

import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.SSView;

/**
 * Tracks a click on the new-sheet slot after the sheet tabs: the slot is highlighted while the
 * button is held over it, and a release over it adds a sheet.
 */
class AddTracker extends MouseTracker
{
	private final Controller controller;

	AddTracker(Controller controller)
	{
		super(controller, (short) 0, false);
		this.controller = controller;
	}

	private boolean isOver()
	{
		SSView view = controller.getSSView();
		return view != null && view.isInNewTab(getX(), getY());
	}

	public boolean hit()
	{
		return isOver();
	}

	public boolean down()
	{
		controller.getSSView().setNewTabHighlight(true);
		return true;
	}

	public boolean move()
	{
		controller.getSSView().setNewTabHighlight(isOver());
		return true;
	}

	public boolean up()
	{
		boolean over = isOver();
		controller.getSSView().setNewTabHighlight(false);
		if (over)
			controller.onNewTab();
		return true;
	}
}
