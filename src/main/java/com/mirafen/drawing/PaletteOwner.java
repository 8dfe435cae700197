package com.mirafen.drawing;

import com.mirafen.paint.Palette;

/**
 * An object whose colors are resolved through a palette.
 */
public interface PaletteOwner
{
    Palette getPalette();
}
