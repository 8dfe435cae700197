package com.mirafen.mvc;

/**
 * What the mousers (hit targets) of a view belong to: the controller of the view, whose adapter
 * reports the pointer.
 */
public interface HitTargetParent {

	ViewAdapter getAdapter();

	BaseView getView();

	/** Whether Ctrl is held, as the adapter reports it. */
	default boolean isControlDown() {
		return getAdapter().isControlDown();
	}

	/** Whether Shift is held, as the adapter reports it. */
	default boolean isShiftDown() {
		return getAdapter().isShiftDown();
	}
}
