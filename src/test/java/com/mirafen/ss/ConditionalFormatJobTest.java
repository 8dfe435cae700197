package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.paint.Font;

import org.junit.jupiter.api.Test;

/**
 * The conditional format job: a cell is painted with the format of the first rule that its value
 * meets, and follows when the value changes.
 */
class ConditionalFormatJobTest
{
    private static ConditionalFormat greaterThan(Sheet sheet, String limit, boolean bold) throws Exception
    {
        ConditionalFormat rule = new ConditionalFormat(sheet);
        rule.setType(ConditionalFormat.eTypeCell);
        rule.setOperator(ConditionalFormat.eOperatorGreaterThan);
        rule.setFormula1(limit, 0, 0);
        CellFormat format = rule.getCellFormat();
        if (bold)
            format.setFontBold(true);
        else
            format.setFontItalic(true);
        rule.setCellFormat(format);
        return rule;
    }

    /** The font that the sheet's painter takes for the cell. */
    private static Font paintedFont(Sheet sheet, int row, int col)
    {
        SheetCell cell = sheet.getCell(row, col);
        return sheet.applyConditionalFormats(cell, row, col, cell.getFormat()).m_font;
    }

    @Test
    void cellTakesTheFormatOfTheFirstRuleItsValueMeets() throws Exception
    {
        Book book = new Book();
        book.initBook();
        SpreadsheetModel model = new SpreadsheetModel(book);
        Sheet sheet = book.getSheet(0);
        sheet.setNumber(0, 0, 20);
        sheet.setNumber(1, 0, 5);
        sheet.setNumber(2, 0, -1);

        model.setSelection(0, 0, 2, 0);
        model.setConditionalFormats(new ConditionalFormat[] { greaterThan(sheet, "10", true), greaterThan(sheet, "0", false) });

        assertTrue(paintedFont(sheet, 0, 0).m_bBold);
        assertFalse(paintedFont(sheet, 0, 0).m_bItalic);
        assertTrue(paintedFont(sheet, 1, 0).m_bItalic);
        assertFalse(paintedFont(sheet, 1, 0).m_bBold);
        assertFalse(paintedFont(sheet, 2, 0).m_bBold || paintedFont(sheet, 2, 0).m_bItalic);

        sheet.setNumber(0, 0, 3);
        assertTrue(paintedFont(sheet, 0, 0).m_bItalic);
        assertFalse(paintedFont(sheet, 0, 0).m_bBold);
    }
}
