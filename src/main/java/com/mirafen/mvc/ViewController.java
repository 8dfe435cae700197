package com.mirafen.mvc;

import ui.UIEvent;

/**
 * The controller of a container view, such as the sheet view; the view holds it and hands it the
 * mouse and keyboard input that its adapter receives. Over a tab strip it tracks the tabs and the
 * arrow buttons that scroll them, and the subclass says what a tab's double click, a drag of the
 * tabs and the new-tab slot do.
 */
public abstract class ViewController extends BaseController {

	protected ViewController(ContainerView view) {
		super(view);
		if (view instanceof TabStrip) {
			addMouser(new TabScrollTracker(this));
			addMouser(new SheetTabTracker(this));
		}
	}

	/** A double click on the tab. */
	protected abstract void onDblClickTab(int tab);

	/** The selected tabs were dragged to insertAt. */
	protected abstract void onMoveTabs(int insertAt);

	/** The selected tabs were dragged to insertAt with Control held, to copy them. */
	protected abstract void onCopyTabs(int insertAt);

	/** The new-tab slot was clicked. */
	protected abstract void onNewTab();

	/** The context of the UI events of the tabs. */
	protected abstract UIEvent.EContext getTabContext();
}
