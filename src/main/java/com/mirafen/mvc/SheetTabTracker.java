package com.mirafen.mvc;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IntRect;

import ui.UIEvent;

/**
 * Tracks the pointer on the tabs of a tab strip: a press makes the tab current (with Control, adds
 * it to or takes it from the selected tabs), a right press goes to the UI listeners in the
 * controller's tab context, a double click is the controller's onDblClickTab, and where tabs may
 * be dragged a drag moves the selected tabs to where the pointer is released, or copies them with
 * Control held, a marker above the tabs showing where they go. A drag past either end of the tab
 * area scrolls the tabs.
 */
public class SheetTabTracker extends MouseTracker {

	private final ViewController controller;
	private int pressedTab = -1;
	private boolean dragging;
	/** The tab at whose left edge the insertion marker is drawn, or -1. */
	private int marker = -1;

	public SheetTabTracker(ViewController controller) {
		super(controller, (short) 0, false);
		this.controller = controller;
	}

	private TabStrip strip() {
		BaseView view = controller.getView();
		return view instanceof TabStrip ? (TabStrip) view : null;
	}

	public boolean hit() {
		TabStrip strip = strip();
		return strip != null && strip.getTab(getX(), getY()) >= 0;
	}

	public boolean wantDblClk() {
		return true;
	}

	public boolean dblClk() {
		int tab = strip().getTab(getX(), getY());
		if (tab >= 0) {
			controller.onDblClickTab(tab);
		}
		return true;
	}

	public boolean down() {
		TabStrip strip = strip();
		TabStrip.TabModel model = strip.getTabModel();
		pressedTab = strip.getTab(getX(), getY());
		dragging = false;
		if (pressedTab < 0) {
			return false;
		}
		ViewAdapter adapter = controller.getAdapter();
		if (adapter.isPopupTrigger() || getButton() == 3) {
			if (adapter.wantsUIEvents()) {
				adapter.fireUIEvent(new UIEvent(strip, UIEvent.eActionRBtnDown, controller.getTabContext(), getX(), getY(),
						new IntRect(pressedTab, 0, pressedTab, 0)));
			}
			pressedTab = -1;
			return true;
		}
		if (adapter.isControlDown() && pressedTab != model.getCurrentTab()) {
			strip.toggleTabSelection(pressedTab);
		} else {
			model.setCurrentTab(pressedTab);
		}
		strip.invalidateTabs();
		return true;
	}

	public boolean move() {
		TabStrip strip = strip();
		if (pressedTab < 0 || !strip.getTabModel().isDraggableTabs()) {
			return false;
		}
		int x = getX();
		if (!dragging) {
			dragging = strip.getTab(x, getY()) != pressedTab;
		}
		if (dragging) {
			if (strip.isDraggingInTabArea(x)) {
				showMarker(strip, strip.getTabInsertionIndex(x, getY()));
			} else {
				showMarker(strip, -1);
				strip.checkTabScrolling(x);
			}
		}
		return true;
	}

	public boolean up() {
		TabStrip strip = strip();
		showMarker(strip, -1);
		if (dragging && strip.isDraggingInTabArea(getX())) {
			int insertAt = strip.getTabInsertionIndex(getX(), getY());
			if (controller.getAdapter().isControlDown()) {
				controller.onCopyTabs(insertAt);
			} else if (insertAt != pressedTab) {
				controller.onMoveTabs(insertAt);
			}
		}
		pressedTab = -1;
		dragging = false;
		return true;
	}

	/** Moves the insertion marker to the tab (-1: none); the marker is drawn inverted, so drawing it again erases it. */
	private void showMarker(TabStrip strip, int tab) {
		if (tab == marker) {
			return;
		}
		ViewAdapter adapter = controller.getAdapter();
		DeviceContextBase dc = adapter.getDC();
		try {
			if (marker >= 0) {
				strip.drawInsertionMarker(dc, marker);
			}
			marker = tab;
			if (tab >= 0) {
				strip.drawInsertionMarker(dc, tab);
			}
		} finally {
			adapter.release(dc);
		}
	}
}
