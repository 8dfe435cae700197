package com.mirafen;

import java.util.EventListener;

/**
 * Receives the end of a cell edit; the listener may change the edit string or cancel the edit.
 */
public interface EndEditListener extends EventListener {

	public void endEdit(EndEditEvent event);
}
