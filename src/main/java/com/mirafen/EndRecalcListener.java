package com.mirafen;

import java.util.EventListener;

/**
 * Receives the end of a recalculation.
 */
public interface EndRecalcListener extends EventListener {

	public void endRecalc(EndRecalcEvent event);
}
