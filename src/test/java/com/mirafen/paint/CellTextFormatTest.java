/*
 * Checks that giving part of a cell's text another font splits the text into font runs, and that
 * cleanup merges runs that end up with the same font.
 */
package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CellTextFormatTest
{
    @Test
    void fontOfAPartOfTheTextSplitsAndRejoinsTheRuns()
    {
        Font plain = new Font("Arial", 200, false, false);
        Font bold = new Font("Arial", 200, true, false);
        CellTextFormat format = new CellTextFormat();
        format.setFont(plain);

        // "abcdefg": c, d and e become bold
        format.getRuns().setFont(bold, 2, 3, 7);
        // After cleanup the runs are plain from 0, bold from 2 and plain again from 5, so position
        // 4 is bold and 5 is plain.
        format.getRuns().cleanup();
        assertEquals(3, format.getNumFonts());
        assertEquals(2, format.getFontPos(1));
        assertEquals(5, format.getFontPos(2));
        assertSame(bold, format.getFont(format.fontIndexAt(4)));
        assertSame(plain, format.getFont(format.fontIndexAt(5)));

        format.getRuns().setFont(plain, 2, 3, 7);
        format.getRuns().cleanup();
        // Setting the middle back to plain makes all three runs equal, and cleanup joins them into
        // one.
        assertEquals(1, format.getNumFonts());
    }
}
