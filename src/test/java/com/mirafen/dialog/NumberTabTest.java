/*
 * Builds the Number page of the cell format dialog from a view's value format without opening its
 * window, then checks which decimal count and category the page opens on. It also checks that the
 * format read back from the page formats a cell as expected. A recursive search finds the number
 * pane inside the page's component tree.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.CellFormat;
import com.mirafen.View;
import java.awt.Component;
import java.awt.Container;
import javax.swing.JList;
import org.junit.jupiter.api.Test;

/**
 * Format / Cells' Number page, as the dialog builds it from the view's cell format and applies it
 * (the dialog's window itself can't open headless).
 */
class NumberTabTest
{
    /**
     * Depth-first search of the component tree: returns the first NumberFormatScrollPane found,
     * testing each child before descending into it, or null when none lies under c; a nested match
     * is searched twice, once to test and once to return it.
     */
    private static NumberFormatScrollPane numberPane(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof NumberFormatScrollPane)
                return (NumberFormatScrollPane) child;
            if (child instanceof Container && numberPane((Container) child) != null)
                return numberPane((Container) child);
        }
        return null;
    }

    @Test
    void numberPageOpensWithTheCellsFormatAndAppliesTheChosenDecimals() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setNumber(0, 0, 1234.5);
        CellFormat format = view.getCellFormat();
        format.setValueFormat("#,##0.00");
        view.setCellFormat(format);

        format = view.getCellFormat();
        NumberTab tab = new NumberTab(format.getValueFormat());
        NumberFormatScrollPane pane = numberPane(tab);
        // #,##0.00 has two places after the point, so the spinner opens at 2; setting it to 1
        // drops one zero and gives #,##0.0.
        assertEquals(2, pane.getDecimalSpinner().getValue());
        pane.getDecimalSpinner().setValue(1);
        assertEquals("#,##0.0", tab.getNumberFormat());

        format.setValueFormat(tab.getNumberFormat());
        view.setCellFormat(format);
        // 1234.5 under #,##0.0 shows a thousands separator and one decimal, 1,234.5.
        assertEquals("1,234.5", view.getFormattedText(0, 0));
    }

    /** A percent format is not a currency: the page opens on Custom. */
    @Test
    void aPercentFormatOpensOnCustom()
    {
        NumberTab tab = new NumberTab("0.00%");
        JList<?> categories = com.mirafen.designer.OnScreen.find(tab, JList.class);
        assertEquals("Custom", categories.getSelectedValue());
    }
}
