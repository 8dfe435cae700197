package com.mirafen.paint;

import java.util.EventListener;

/**
 * An object that registers with a Palette for as long as it caches the palette's colors.
 */
public interface PaletteListener extends EventListener {
}
