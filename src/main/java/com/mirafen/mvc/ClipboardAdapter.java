package com.mirafen.mvc;

import com.mirafen.util.PasteException;

/**
 * The clipboard as the views see it.
 */
public interface ClipboardAdapter {

	/** True when something other than the views has changed the clipboard since they wrote it. */
	boolean isChanged();

	boolean isDataFlavorSupported(DataFlavors flavor);

	/** Empties the clipboard, unless another program has written to it since. */
	void clearContents();

	/** The contents in the flavor; a PasteException when there are none of it. */
	ClipboardData getContents(DataFlavors flavor) throws PasteException;

	void setContents(ClipboardData data);
}
