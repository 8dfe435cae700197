/*
 * Parses A1-style references into zero-based positions. Each public method resets the cursor pos
 * over the CharBuffer tmp. parseColumn and parseRowNumber then read letters and digits from pos in
 * turn, writing corner 0 or 1. A parse throws RefSyntaxException unless the whole input is read.
 */
package com.mirafen.util;

import com.mirafen.ss.CellOffset;
import com.mirafen.ss.CellPositioner;
import com.mirafen.ss.TArea;

/**
 * Parser of A1-style cell and area references.
 * 
 */
public class RefParser {
    int pos = 0;
    CharBuffer tmp;

    /**
     * Parse for area.
     *
     * @exception RefSyntaxException  If the reference is invalid.
     */
    public final TArea getArea(String strIP) throws RefSyntaxException {
        pos = 0;
        
        TArea area = new TArea();
        tmp = new CharBuffer(strIP);        
        boolean r1 = parseColumn(area, 0);
        boolean c2 = parseRowNumber(area, 0);

        // 0x3a is ':'. A range needs a column or a row on its left side. If the column side is
        // absent, the range covers columns 0 to 0x3fff, as in "1:3". If the row side is absent, it
        // covers rows 0 to 0xfffff, as in "A:C".
        if (pos < tmp.m_nLength && tmp.m_chars[pos] == 0x3a) {
            // ':'
            if (c2 || r1) {
                pos++;

                if (r1) {
                    if (!parseColumn(area, 1))
                        throw new RefSyntaxException();
                } else {
                    area.setCols(0, 0x3fff);
                }

                if (c2) {
                    if (!parseRowNumber(area, 1))
                        throw new RefSyntaxException();
                } else {
                    area.setRows(0, 0xfffff);
                }
            } else {
                throw new RefSyntaxException();
            }
        } else if (c2 && r1) {
            // A single cell such as "B2" gives both corners row 1, column 1.
            area.setRow2(area.getRow1());
            area.setCol2(area.getCol1());
        }

        else {
            throw new RefSyntaxException();
        }

        if (pos < tmp.m_nLength)
            throw new RefSyntaxException();

        return area;
    }

    /**
     * Parse for cell reference.
     *
     * @exception RefSyntaxException  If the reference is invalid.
     */
    public final CellOffset getCell(String strIP) throws RefSyntaxException {
        CellOffset cell = new CellOffset();

        tmp = new CharBuffer(strIP);
        pos = 0;
        // Accepts only column letters, then digits, then the end of the input.
        if (parseColumn(cell, 0)) {
            if (parseRowNumber(cell, 0) && pos >= tmp.m_nLength) {
                return cell;
            }
        }

        throw new RefSyntaxException();
    }

    // Auxiliary method.
    private boolean parseRowNumber(CellPositioner pos2, int index) {
        // Simply parse for Integer.
        int start = pos;
        int n = 0;

        while (pos < tmp.m_nLength) {
            char ch = tmp.m_chars[pos];
            if (ch > '9' || ch < '0')
                break;

            // Digits are read as decimal and stored minus one, so "12" gives row 11; with no
            // digits, -1 is stored and false is returned.
            n = n * 10 + (ch - '0');
            pos++;
        }

        pos2.setRow(index, n - 1);
        return pos > start;
    }

    // Auxiliary method.
    private boolean parseColumn(CellPositioner pos2, int index) {
        // Simple parse for A-Z and a-z.
        int start = pos;
        int n = 0;
        while (pos < tmp.m_nLength) {
            char ch = tmp.m_chars[pos];
            if (ch >= 'A' && ch <= 'Z') {
                // Letters of either case are read as bijective base 26: "AB" is 1*26+2=28, stored
                // as column 27.
                n = n * 26 + ch - 'A' + 1;
                pos++;
            } else {
                if (ch >= 'a' && ch <= 'z') {
                    n = n * 26 + ch - 'a' + 1;
                    pos++;
                } else {
                    break;
                }
            }

        }

        pos2.setCol(index, n - 1);
        return pos > start;
    }
}
