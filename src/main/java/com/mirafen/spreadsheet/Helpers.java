package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationWeightTable;

/**
 * The name that this package gives com.mirafen.ss.Helpers, whose static helpers it inherits, with
 * the area format that names a sheet of this package.
 */
public class Helpers extends com.mirafen.ss.Helpers
{
    /**
     * Writes Sheet!A1:B2, quoting the sheet name when the collation of the book's group asks for it.
     */
    public static void formatArea(
            Sheet sheet,
            int row1,
            int col1,
            int row2,
            int col2,
            boolean rowAbs1,
            boolean colAbs1,
            boolean rowAbs2,
            boolean colAbs2,
            boolean appendSemicolonForRows,
            CharBuffer buffer)
    {
        final String name = sheet.getName();
        CollationWeightTable table = CollationWeightTable.getWeightTable(sheet.m_book.getGroup());
        boolean needSingleQuote = table.needsQuotes(name);

        if (needSingleQuote)
        {
            buffer.append('\'');
        }

        buffer.concat3dPart(table, name, needSingleQuote);

        if (needSingleQuote)
        {
            buffer.append('\'');
        }

        buffer.append('!');

        formatArea(row1, col1, row2, col2, rowAbs1, colAbs1, rowAbs2, colAbs2, appendSemicolonForRows, buffer);
    }
}
