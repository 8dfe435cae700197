package com.mirafen;

import java.util.EventListener;

/**
 * Receives a cell entry that failed its validation rule; the listener may choose the action.
 */
public interface ValidationFailedListener extends EventListener {

	public void validationFailed(ValidationFailedEvent event);
}
