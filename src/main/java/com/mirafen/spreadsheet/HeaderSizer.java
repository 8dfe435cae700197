/*
 * Converts a sheet's stored row heights and column widths into display units for one pane's
 * headers. Rows scale twips by rowScale/1440. Columns scale twips by defaultFont/1440, or, when
 * the book does not keep widths in twips, scale by colScale/256, where the public constructor
 * takes colScale as the measured width of '0'. setup must run before any size method: headerSize
 * and lineSize return 0 while sheet is null, but lineEdge and getLineInfo use sheet directly.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.RowColInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetViewInfo;

public class HeaderSizer {
    int index;
    private Sheet sheet;
    private SheetViewInfo viewInfo;
    private SheetViewInfo headings;

    private int defaultFont;
    int rowScale;
    public int colScale;
    private boolean isRow;

    public int convertColWidth(int origVal, boolean pixels) {
        // With colScale 7 and defaultFont 96, pixels=true multiplies by (7/256)/(96/1440) ≈ 0.41,
        // so 1000 becomes 410; pixels=false applies the inverse ≈ 2.44. Both round half up.
        return pixels ? (int) ((colScale / 256.0) / (defaultFont / 1440.0) * origVal + .5) : (int) ((defaultFont / 1440.0) / (colScale / 256.0) * origVal + .5);
    }

    int headerSize() {
        if (headings == null || sheet == null)
            return 0;

        // A row sizer measures the band that holds the column headings, so it checks
        // isShowColHeading; a column sizer checks isShowRowHeading. A hidden heading gives 0.
        return (isRow ? !headings.isShowColHeading(index) : !headings.isShowRowHeading(index)) ? 0 : (isRow ? sheet.getHeaderHeight() * rowScale / 1440 : (sheet.getBook().isColWidthInTwips() ? sheet.getHeaderWidth() * defaultFont / 1440 : sheet.getHeaderWidth() * colScale / 256));
    }

    RowColInfo getLineInfo(int index) {
        return isRow ? sheet.getRowInfo(index) : sheet.getColInfo(index);
    }

    int lineSize(int index) {
        if (sheet == null)
            return 0;

        if (isRow) {
            RowColInfo m2 = sheet.getRowInfo(index);

            // Integer division on twips, e.g. 300 * 96 / 1440 = 20.
            return m2.getSize() * rowScale / 1440;
        } else {
            RowColInfo m1 = sheet.getColInfo(index);
            // For example, a non-twips width of 2304 with colScale 7 gives 2304 * 7 / 256 = 63.
            int n = sheet.getBook().isColWidthInTwips() ? m1.getSize() * defaultFont / 1440 : m1.getSize() * colScale / 256;

            if (viewInfo.isShowFormulas()) {
                // Showing formulas doubles every column width.
                n *= 2;
            }

            return n;
        }
    }

    int lineEdge(int index, boolean leading) {
        RowColInfo ileDescAt = isRow ? sheet.getRowInfo(index) : sheet.getColInfo(index);

        // Edges fall one unit inside the line's first..last span.
        return leading ? ileDescAt.getFirstRC() + 1 : ileDescAt.getLastRC() - 1;
    }

    void setup(Sheet sheet, SheetViewInfo viewInfo, SheetViewInfo headings, int defaultFont, int rowScale, int colScale, boolean isRow,
            boolean isImport) {
        this.sheet = sheet;
        this.viewInfo = viewInfo;
        this.headings = headings;
        this.rowScale = rowScale;
        this.colScale = colScale;
        this.defaultFont = defaultFont;
        this.isRow = isRow;

        // During import the scales are not pushed back onto the sheet.
        if (!isImport)
            sheet.setSizingInfo(colScale, defaultFont, rowScale);
    }

    HeaderSizer(int index) {
        // Leaves sheet and the scales unset until setup is called.
        this.index = index;
    }

    public HeaderSizer(int index, Sheet sheet, SheetViewInfo viewInfo, SheetViewInfo headings, boolean isRow, com.mirafen.paint.TextLayout painter) {
        this.index = index;

        Book book = sheet.getBook();
        int colScale = 0;

        // Only a column sizer with a painter measures '0'; a row sizer or a null painter leaves
        // colScale at 0.
        if (!isRow && painter != null) {
            painter.setFont(book.getDefaultFont(), book.getGroup(), viewInfo.getScale());
            colScale = painter.width('0');
            painter.releaseFont();
        }

        setup(sheet, viewInfo, headings, book.getHorizontalDpi(), book.getVerticalDpi(), colScale, isRow, false);
    }
}
