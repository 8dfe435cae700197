package com.mirafen;

import java.util.EventListener;

/**
 * Receives a change of the view's layout or scroll position.
 */
public interface ViewChangedListener extends EventListener {

	public void viewChanged(ViewChangedEvent event);
}
