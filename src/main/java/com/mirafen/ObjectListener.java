package com.mirafen;

import java.util.EventListener;

/**
 * Receives the clicks, focus changes and value changes of a view's drawing objects.
 */
public interface ObjectListener extends EventListener {

	public void objectClicked(ObjectEvent event);

	public void objectDblClicked(ObjectEvent event);

	public void objectGotFocus(ObjectEvent event);

	public void objectLostFocus(ObjectEvent event);

	public void objectValueChanged(ObjectEvent event);
}
