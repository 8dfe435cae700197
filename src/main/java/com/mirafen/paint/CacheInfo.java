package com.mirafen.paint;

/**
 * The name that the workbook formats give PaletteProvider: the owner whose palette their colors
 * refer to.
 */
public interface CacheInfo extends PaletteProvider {
}
