package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

    /** Other rules set on the middle cell of a range leave every cell around it with the old rules. */
    @Test
    void rulesSetOnTheMiddleOfARangeLeaveTheCellsAroundIt() throws Exception
    {
        Book book = new Book();
        book.initBook();
        SpreadsheetModel model = new SpreadsheetModel(book);
        Sheet sheet = book.getSheet(0);
        for (int row = 0; row <= 2; row++)
            for (int col = 0; col <= 2; col++)
                sheet.setNumber(row, col, 20);

        model.setSelection(0, 0, 2, 2);
        model.setConditionalFormats(new ConditionalFormat[] { greaterThan(sheet, "10", true) });
        model.setSelection(1, 1, 1, 1);
        model.setConditionalFormats(new ConditionalFormat[] { greaterThan(sheet, "10", false) });

        assertTrue(paintedFont(sheet, 1, 1).m_bItalic);
        assertFalse(paintedFont(sheet, 1, 1).m_bBold);
        for (int row = 0; row <= 2; row++)
            for (int col = 0; col <= 2; col++)
                if (row != 1 || col != 1)
                    assertTrue(paintedFont(sheet, row, col).m_bBold, row + "," + col);
    }

    /** A rule's formula is read from its anchor cell, given column first, so it follows each cell of its range. */
    @Test
    void aFormulaRuleSetThroughTheApiIsReadFromItsAnchorCell() throws Exception
    {
        Book book = new Book();
        book.initBook();
        com.mirafen.View view = new com.mirafen.View(book, null);
        Sheet sheet = book.getSheet(0);
        sheet.setNumber(2, 1, 5);
        sheet.setNumber(3, 1, 20);
        view.setSelection(2, 1, 3, 1);
        com.mirafen.ConditionFormat rule = view.CreateConditionFormat();
        rule.setType(com.mirafen.ConditionFormat.TypeFormula);
        rule.setFormula1("B3>10", 1, 2);
        com.mirafen.CellFormat format = rule.getCellFormat();
        format.setFontBold(true);
        rule.setCellFormat(format);
        view.setConditionalFormats(new com.mirafen.ConditionFormat[] { rule });

        assertFalse(paintedFont(sheet, 2, 1).m_bBold);
        assertTrue(paintedFont(sheet, 3, 1).m_bBold);
    }

    /**
     * A cell whose value is cleared keeps its own format and stays in the sheet, as the
     * cells read from .xlsx do; empty, it matches a "greater than" rule no more than a missing
     * cell does.
     */
    @Test
    void anEmptiedCellMatchesNoGreaterThanRule() throws Exception
    {
        Book book = new Book();
        book.initBook();
        com.mirafen.View view = new com.mirafen.View(book, null);
        Sheet sheet = book.getSheet(0);
        sheet.setNumber(1, 2, 20);
        view.setSelection(1, 2, 1, 2);
        com.mirafen.CellFormat own = view.getCellFormat();
        own.setFontItalic(true);
        view.setCellFormat(own);
        com.mirafen.ConditionFormat rule = view.CreateConditionFormat();
        rule.setType(com.mirafen.ConditionFormat.TypeCell);
        rule.setOperator(com.mirafen.ConditionFormat.OperatorGreaterThan);
        rule.setFormula1("8", 2, 1);
        com.mirafen.CellFormat format = rule.getCellFormat();
        format.setFontBold(true);
        rule.setCellFormat(format);
        view.setConditionalFormats(new com.mirafen.ConditionFormat[] { rule });
        assertTrue(paintedFont(sheet, 1, 2).m_bBold);

        view.editClear(com.mirafen.View.ClearCellValues);
        assertNotNull(sheet.getCell(1, 2));
        assertFalse(paintedFont(sheet, 1, 2).m_bBold);
    }
}
