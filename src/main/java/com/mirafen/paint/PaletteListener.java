package com.mirafen.paint;

import java.util.EventListener;

/**
 * An object that registers with a Palette for as long as it caches the palette's colors.
 */
public interface PaletteListener extends EventListener {

	/** Called when the slots of the iterator changed, so that their cached colors are dropped. */
	void modified(CellIterator cellIterator);
}
