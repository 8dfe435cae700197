package com.mirafen.spreadsheet;

import com.mirafen.mvc.SheetTabTracker;

/**
 * The sheet controller's tracker of the sheet tabs: the tab strip's tab tracker, selecting,
 * renaming, moving and copying the sheets through the controller.
 */
class TabTracker extends SheetTabTracker
{
	TabTracker(Controller controller)
	{
		super(controller);
	}
}
