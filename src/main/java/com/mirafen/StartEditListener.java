package com.mirafen;

import java.util.EventListener;

/**
 * Receives the start of a cell edit; the listener may change the edit string or cancel the edit.
 */
public interface StartEditListener extends EventListener {

	public void startEdit(StartEditEvent event);
}
