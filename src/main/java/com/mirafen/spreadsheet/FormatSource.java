package com.mirafen.spreadsheet;

import com.mirafen.paint.PaletteProvider;

/**
 * What the parts of a cell format (alignment, fill, font, border, number, protection and
 * validation) are created with: the palette that their colours index, and the check of the
 * properties that they define.
 */
public interface FormatSource extends PaletteProvider {
}
