package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.util.CellGroup;
import org.junit.jupiter.api.Test;

/** A partial cell format (conditional formats, styles read from files) hands on its alignment. */
class CustomCellFormatTest
{
    @Test
    void theDefinedAlignmentReachesTheCellFormat() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init();
        book.onNewBook();
        CustomCellFormat custom = new CustomCellFormat(book.getSheet(0));
        custom.setIsAlignDefined(true);
        custom.setIsHAlignDefined(true);
        custom.setHAlignment(2);
        custom.setIsWrapDefined(true);
        custom.setIsWrap(true);
        custom.setIsIndentDefined(true);
        custom.setIndent(3);
        custom.setIsReadingOrderDefined(true);
        custom.setReadingOrder(2);
        CellFormat format = custom.getCellFormat();
        assertEquals(2, format.getHorizontalAlignment());
        assertTrue(format.isWordWrap());
        assertEquals(3, format.align().getIndent());
        assertEquals(2, format.getReadingOrder());
    }
}
