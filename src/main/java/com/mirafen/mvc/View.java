package com.mirafen.mvc;

/**
 * A view of a model, as its adapter and the shapes that host it hold it.
 */
public interface View extends ViewInfo {

	ViewAdapter getAdapter();

	/** Ends the view's life; a shape that hosts it destroys it when the shape goes. */
	void destroy();
}
