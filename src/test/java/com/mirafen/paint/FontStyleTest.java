/*
 * Checks how a font style merges several fonts and what it writes into a font. add keeps each
 * property defined only while all added fonts agree, and get copies only the defined ones; compare
 * tells styles apart by what they set. A second test checks that combine copies an RGB color made
 * opaque while the source keeps its own value. The palette provider is a stub with no-op
 * validation.
 */
package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.util.PropertyHolder;

import org.junit.jupiter.api.Test;

class FontStyleTest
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
    void mergedFontsDefineOnlyWhatTheyAgreeOnAndWriteOnlyThat()
    {
        FontStyle merged = new FontStyle(PALETTE);
        // A fresh style has had nothing added, so it is not used.
        assertFalse(merged.isUsed());
        merged.add(new Font("Arial", 200, true, false));
        merged.add(new Font("Arial", 240, true, true));
        // a third font that agrees again must not bring the size back
        merged.add(new Font("Arial", 200, true, false));

        assertTrue(merged.isUsed());
        assertTrue(merged.isDefined(FontStyle.eName));
        assertTrue(merged.isDefined(FontStyle.eBold));
        // Size went 200, 240, 200 and italic false, true, false, so both are undefined, while name
        // and bold stayed Arial and true.
        assertFalse(merged.isDefined(FontStyle.eSize));
        assertFalse(merged.isDefined(FontStyle.eItalic));
        // Size is still marked as used, though it is no longer defined.
        assertTrue(merged.isUseProp(FontStyle.eSize));

        Font target = new Font("Courier", 300, false, true);
        // get overwrites name and bold from the style but keeps the target's own size 300 and
        // italic, which the style leaves undefined.
        merged.get(target);
        assertEquals("Arial", target.m_name);
        assertEquals(300, target.m_nHeight);
        assertTrue(target.m_bBold);
        assertTrue(target.m_bItalic);

        FontStyle nameOnly = new FontStyle(PALETTE);
        nameOnly.setName("Arial");
        FontStyle sameName = new FontStyle(PALETTE);
        sameName.setName("Arial");
        assertEquals(0, nameOnly.compare(sameName, null));
        sameName.setBold(false);
        // Setting bold on only one of the styles, even to false, makes compare non-zero.
        assertNotEquals(0, nameOnly.compare(sameName, null));
    }

    @Test
    void aCombinedRgbColorIsCopiedOpaqueAndTheSourceKeepsItsOwn() throws Exception
    {
        FontStyle source = new FontStyle(PALETTE);
        // The source's color is an RGB value whose alpha byte is zero.
        source.setColorIndex(new ColorRef(0x00123456, -1));
        FontStyle target = new FontStyle(PALETTE);
        target.combine(source);
        // combine sets alpha to 0xFF in the copy, so 0x00123456 becomes 0xFF123456, while the
        // source still reports 0x00123456.
        assertEquals(0xFF123456, target.getColor().getRGB());
        assertEquals(0x00123456, source.getColor().getRGB());
    }
}
