package com.mirafen;

import java.util.EventListener;

/**
 * Receives a repaint of the view.
 */
public interface UpdateListener extends EventListener {

	public void update(UpdateEvent event);
}
