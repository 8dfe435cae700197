/*
 * Supplies the Palette that PaletteHolder reads for RGB lookups and index conversion.
 */
package com.mirafen.paint;

import com.mirafen.util.PropertyOwner;

public interface PaletteProvider extends PropertyOwner {
    public Palette getPalette();    
}
