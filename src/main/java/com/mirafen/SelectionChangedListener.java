package com.mirafen;

import java.util.EventListener;

/**
 * Receives a change of the view's selection.
 */
public interface SelectionChangedListener extends EventListener {

	public void selectionChanged(SelectionChangedEvent event);
}
