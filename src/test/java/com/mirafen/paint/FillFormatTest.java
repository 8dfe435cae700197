/*
 * Checks how a fill combines the patterns of several cells: addPattern keeps a property defined
 * only while each added cell agrees with it, and once undefined it stays so. It also checks that
 * pattern 0 hides the fill and that an unknown code throws. The palette provider is a stub with
 * one palette and validation that does nothing.
 */
package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyHolder;

import org.junit.jupiter.api.Test;

class FillFormatTest
{
    private static final PaletteProvider PALETTE = new PaletteProvider()
    {
        private final Palette palette = new Palette();

        public Palette getPalette()
        {
            return palette;
        }

        public void validateProperty(PropertyHolder.EProperty property)
        {
        }
    };

    @Test
    void mergedCellFillsDefineOnlyWhatEveryCellAgreesOn() throws Exception
    {
        FillFormat fill = new FillFormat(PALETTE);
        // Pattern 17 with palette colors 8 and 9 makes the fill patterned, and getPattern reports
        // code 17.
        fill.setPattern((short) 17, new ColorRef(8), new ColorRef(9));
        assertTrue(fill.isPatterned());
        assertEquals(17, fill.getPattern().getCode());

        // same pattern and fore color, other back color
        fill.addPattern((short) 17, new ColorRef(8), new ColorRef(10));
        assertTrue(fill.isDefineProp(PatternFormat.eFillType));
        assertTrue(fill.isDefineProp(PatternFormat.eForeColor));
        // Only the back color differs from the set pattern, so only that one stops being defined.
        assertFalse(fill.isDefineProp(PatternFormat.eBackColor));

        // a solid cell undefines the type, and a later agreeing cell does not bring it back
        fill.addPattern((short) 1, new ColorRef(8), new ColorRef(9));
        fill.addPattern((short) 17, new ColorRef(8), new ColorRef(9));
        assertFalse(fill.isDefineProp(PatternFormat.eFillType));
        // Visibility stays defined because every cell added so far has some fill.
        assertTrue(fill.isDefineProp(PatternFormat.eVisible));

        // an unfilled cell undefines the visibility
        fill.addPattern((short) 0, new ColorRef(8), new ColorRef(9));
        assertFalse(fill.isDefineProp(PatternFormat.eVisible));

        fill.setPattern((short) 0);
        assertFalse(fill.isVisible());
        // After pattern 0 the fill is not visible; setting code 50 throws
        // MissingImageMapException.
        assertThrows(MissingImageMapException.class, () -> fill.setPattern((short) 50));
    }
}
