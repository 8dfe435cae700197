/*
 * Checks that palette color values are either entry indexes or RGB values, that a nearby RGB maps
 * to the closest entry, and that an edited entry returns to its default.
 */
package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PaletteTest
{
    @Test
    void colorValuesAreIndexesOrRgbAndMapToTheNearestEntry()
    {
        Palette palette = new Palette();
        assertEquals(20, palette.getNearestPaletteIndex(Palette.RGB(128, 0, 128), 8));
        // RGB(130, 2, 125) is not in the palette, yet maps to entry 20, which holds RGB(128, 0,
        // 128).
        assertEquals(20, palette.getNearestPaletteIndex(Palette.RGB(130, 2, 125), 8));
        assertEquals(Palette.RGB(128, 0, 128), palette.getRGB(20));

        assertTrue(Palette.isPaletteColor(20));
        assertFalse(Palette.isPaletteColor(0xFF800080));
        // 0xFF800080 has its top byte set, so it is read as RGB instead of an index, and getRGB
        // returns it without that byte.
        assertEquals(0x800080, palette.getRGB(0xFF800080));

        palette.setRGB(20, 1, 2, 3);
        assertEquals(Palette.RGB(1, 2, 3), palette.getRGB(20));
        // setDefaultRGBs undoes the edit to entry 20.
        palette.setDefaultRGBs();
        assertEquals(Palette.RGB(128, 0, 128), palette.getRGB(20));
    }
}
