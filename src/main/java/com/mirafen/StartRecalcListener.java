package com.mirafen;

import java.util.EventListener;

/**
 * Receives the start of a recalculation.
 */
public interface StartRecalcListener extends EventListener {

	public void startRecalc(StartRecalcEvent event);
}
