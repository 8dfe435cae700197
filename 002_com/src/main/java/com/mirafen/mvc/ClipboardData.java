package com.mirafen.mvc;

import java.io.Serializable;

/**
 * Data that the views put on the clipboard or take from it; its flavor tells its kind.
 */
public abstract class ClipboardData implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract DataFlavors getDataFlavor();
}
