package com.mirafen;

import java.util.EventListener;

/**
 * Handles a click on a hyperlink; returns true when it has handled it, so that the view doesn't open
 * the link itself.
 */
public interface HyperlinkHandler extends EventListener {

	public boolean hyperlinkClicked(HyperlinkEvent event);
}
