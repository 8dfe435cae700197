package com.mirafen.mvc;

/**
 * Tracks the four arrow buttons of a tab strip, which scroll its tabs to the first, the previous,
 * the next and the last tab: a button is shown pressed while the button is held over it, and
 * scrolls once at the press.
 */
public class TabScrollTracker extends MouseTracker {

	private final ViewController controller;
	/** The button pressed, or -1. */
	private int button = -1;

	public TabScrollTracker(ViewController controller) {
		super(controller, (short) 0, false);
		this.controller = controller;
	}

	private TabStrip strip() {
		BaseView view = controller.getView();
		return view instanceof TabStrip ? (TabStrip) view : null;
	}

	/** The button under the pointer, or -1. */
	private int buttonAt() {
		TabStrip strip = strip();
		if (strip != null) {
			for (int i = 0; i < 4; i++) {
				if (strip.isInArrowButton(getX(), getY(), i)) {
					return i;
				}
			}
		}
		return -1;
	}

	public boolean hit() {
		return buttonAt() >= 0;
	}

	public boolean down() {
		button = buttonAt();
		if (button < 0) {
			return false;
		}
		TabStrip strip = strip();
		strip.setButtonPressed(button, true);
		strip.scrollTabs(button);
		return true;
	}

	public boolean move() {
		if (button >= 0) {
			strip().setButtonPressed(button, buttonAt() == button);
		}
		return true;
	}

	public boolean up() {
		if (button >= 0) {
			strip().setButtonPressed(button, false);
			button = -1;
		}
		return true;
	}
}
