/*
 * Receives ModifiedEvent notifications through its one modified callback.
 */
package com.mirafen;

import java.util.EventListener;

public interface ModifiedListener extends EventListener{
	
	public void modified(ModifiedEvent event);
	
}
