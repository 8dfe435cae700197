package com.mirafen.spreadsheet;

import com.mirafen.ss.RangeParser;
import com.mirafen.ss.TArea;
import com.mirafen.util.StringParser;

/**
 * Reads one A1-style reference (a cell or two corners) at a parser's cursor and keeps, for each
 * corner, its row, its column and its reference type: bit 1 set when the row is written with $,
 * bit 0 when the column is, so 0 is A1, 1 is $A1, 2 is A$1 and 3 is $A$1.
 */
class AreaRefParser
{
    /** Row of the first and, when twoPart, the second corner. */
    final int[] rows = new int[2];

    final int[] cols = new int[2];

    final int[] refTypes = new int[2];

    /** Whether the reference was two corners, not one cell. */
    boolean twoPart;

    private final RangeParser parser = new RangeParser();

    private final TArea area = new TArea();

    /** Reads the reference at the cursor; false, with the cursor left, when none is there. */
    boolean cvtArea(StringParser tokenizer, boolean allowCell)
    {
        if (!parser.cvtArea(tokenizer, area, allowCell))
            return false;
        twoPart = parser.isArea();
        rows[0] = area.getRow1();
        cols[0] = area.getCol1();
        rows[1] = area.getRow2();
        cols[1] = area.getCol2();
        refTypes[0] = (parser.isRow1Relative() ? 0 : 2) | (parser.isCol1Relative() ? 0 : 1);
        refTypes[1] = (parser.isRow2Relative() ? 0 : 2) | (parser.isCol2Relative() ? 0 : 1);
        return true;
    }
}
