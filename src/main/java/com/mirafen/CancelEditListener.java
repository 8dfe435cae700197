package com.mirafen;

import java.util.EventListener;

/**
 * Receives the cancellation of a cell edit.
 */
public interface CancelEditListener extends EventListener {

	public void cancelEdit(CancelEditEvent event);
}
