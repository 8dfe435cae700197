/*
 * Drives a View through mouse, key and paint calls to check autofilter lists, validation lists,
 * refused entries, conditional formats and comments. The first test shows a JFrame and runs its
 * steps in OnScreen.run blocks. In that test, click sends synthetic button-1 presses, cell turns a
 * cell into view pixels, and items reads the rows of an open PopupListPanel. The other two tests
 * never show a window: they size the view with setSize and use fills, which paints it into an
 * image and samples cell colours. One-element arrays carry values between the blocks of the first
 * test.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.OnScreen;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;
import com.mirafen.ss.Sheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Through the shown view: an autofilter button's list and a validation list are opened
 * and picked with the mouse, a refused entry is typed, and a conditional format and a comment are
 * painted.
 */
class FilterValidationFormatViewTest
{
    private static void click(Component component, int x, int y)
    {
        // Sends a press and a release at the same point straight to the component, as one button-1
        // click, without moving the real mouse.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static Rectangle cell(View view, int row, int col) throws Exception
    {
        Rectangle r = new Rectangle();
        // rangeToPixels fills r with the cell's bounds in view coordinates; passing the same row
        // and column twice selects a single cell.
        view.rangeToPixels(row, col, row, col, r);
        return r;
    }

    /** The open drop-down list's items, as its rows show them (counted from 1). */
    private static List<String> items(PopupListPanel list)
    {
        ComboCell.Model model = (ComboCell.Model) ((ListSelectionAdjuster.View) list.getAdapter().getView()).getModel();
        List<String> items = new ArrayList<String>();
        // The model numbers its rows from 1, so the loop runs from 1 up to getNumItems inclusive.
        for (int i = 1; i <= model.getNumItems(); i++)
            items.add(model.getItemText(i, true).toString());
        return items;
    }

    @Test
    void filterButtonListAndValidationListArePickedAndARefusedEntryIsReported() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        View view = new View();
        frame.add(view);
        frame.setSize(600, 400);
        OnScreen.run(() -> frame.setVisible(true));
        List<ValidationFailedEvent> failures = new ArrayList<ValidationFailedEvent>();
        int[] rowFiveTop = new int[1];
        Timer[] boxes = new Timer[1];
        List<String> messages = new ArrayList<String>();
        try {
            OnScreen.run(() -> {
                String[] fruit = { "apple", "pear", "plum", "apple", "fig" };
                view.setText(0, 0, "Fruit");
                for (int i = 0; i < fruit.length; i++)
                    view.setText(i + 1, 0, fruit[i]);
                Sheet sheet = view.getBookModel().getBook().getSheet(0);
                // Puts the filter on A1:A6: the header in row 0 and the five fruit in rows 1 to 5.
                sheet.getRange(0, 0, 5, 0).autoFilter();
                // Records where row 5 (index 4) starts before filtering, so the test can later
                // show that it moved up.
                rowFiveTop[0] = cell(view, 4, 0).y;
                Rectangle header = cell(view, 0, 0);
                // Clicks 4 pixels from the header cell's right edge, where the filter button is
                // drawn.
                click(view, header.x + header.width - 4, header.y + header.height / 2);
            });
            OnScreen.run(() -> {
                PopupListPanel list = OnScreen.find(frame.getLayeredPane(), PopupListPanel.class);
                // The five entries give four distinct names, sorted, with the duplicate apple
                // shown once; subList(1, 5) skips the first row, which is not a fruit.
                assertEquals(List.of("apple", "fig", "pear", "plum"), items(list).subList(1, 5));
                // the second row of the list (after show all): apple
                click(list, 10, ((ListSelectionAdjuster.View) list.getAdapter().getView()).getItemHeight() + 3);
            });
            OnScreen.run(() -> {
                Sheet sheet = view.getBookModel().getBook().getSheet(0);
                List<Integer> shown = new ArrayList<Integer>();
                for (int row = 1; row <= 5; row++)
                    if (!sheet.isRowHidden(row))
                        shown.add(row);
                // Only the two apple rows, 1 and 4, stay visible; the other fruit rows are hidden.
                assertEquals(List.of(1, 4), shown);
                // the second apple is drawn right under the first
                assertEquals(cell(view, 1, 0).y + cell(view, 1, 0).height, cell(view, 4, 0).y, 1);
                // Row 4 is now drawn at a different height than the one recorded before filtering.
                assertNotEquals(rowFiveTop[0], cell(view, 4, 0).y);

                // The listener only records the event and sets no action; the checks below expect
                // the entry to be refused and the rule's message to be shown.
                view.addValidationFailedListener(event -> failures.add(event));
                // The returned Timer closes each dialog that appears and records its text; it is
                // stopped once the message has been checked.
                boxes[0] = OnScreen.onDialogs(box -> messages.add(OnScreen.close(box)));
                view.setSelection(1, 1, 1, 1);
                DataValidation rule = view.CreateDataValidation();
                rule.setType(DataValidation.eUser);
                rule.setFormula1("\"red,green,blue\"");
                rule.setErrorBoxText("Pick a colour");
                view.setDataValidation(rule);
                view.setActiveCell(1, 1);
                // The first key goes to the view and opens the cell's editor; the rest of the word
                // is typed into the editor that is found afterwards.
                OnScreen.type(view, "p");
                JTextComponent editor = OnScreen.find(view, JTextComponent.class);
                OnScreen.type(editor, "urple");
                OnScreen.enter(editor);
            });
            OnScreen.run(() -> {
                // The refused entry leaves B2 empty.
                assertEquals("", view.getText(1, 1));
                assertEquals(1, failures.size());
                assertEquals("purple", failures.get(0).getEntry());
                // the refusal shows the rule's message
                assertEquals(List.of("Pick a colour"), messages);
                boxes[0].stop();
                view.cancelEdit();
                // moving onto the cell with the keyboard brings its drop-down button
                view.setActiveCell(0, 1);
                // The key press goes through the focus manager, so it reaches the view's key
                // handling the way a real press does; Down from row 0 lands on B2.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(view,
                        new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
                Rectangle b2 = cell(view, 1, 1);
                click(view, b2.x + b2.width - 4, b2.y + b2.height / 2);
            });
            OnScreen.run(() -> {
                PopupListPanel list = OnScreen.find(frame.getLayeredPane(), PopupListPanel.class);
                List<String> items = items(list);
                // The validation list shows exactly the three items from the rule's text constant.
                assertEquals(3, items.size());
                assertTrue(items.containsAll(List.of("red", "green", "blue")));
            });
        } finally {
            // The frame is disposed of even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void aConditionalFormatIsPaintedAndFollowsTheValue() throws Exception
    {
        View view = new View();
        view.setSize(600, 400);
        view.setNumber(0, 0, 20);
        view.setNumber(1, 0, 5);
        // The rule covers A1:A2 and asks for values above 10: A1 holds 20 and meets it, A2 holds 5
        // and does not.
        view.setSelection(0, 0, 1, 0);
        ConditionFormat rule = view.CreateConditionFormat();
        rule.setType(ConditionFormat.TypeCell);
        rule.setOperator(ConditionFormat.OperatorGreaterThan);
        rule.setFormula1("10", 0, 0);
        CellFormat format = rule.getCellFormat();
        format.setPattern((short) 1);
        format.setPatternFG(0xFF0000);
        rule.setCellFormat(format);
        view.setConditionalFormats(new ConditionFormat[] { rule });
        // The selection moves off A1:A2 before painting, so the colours sampled there are those of
        // cells that are not selected.
        view.setSelection(5, 5, 5, 5);

        // The rule's fill, as the palette gives it, is painted where the value meets the rule.
        List<Integer> fills = fills(view);
        // The fill is only checked against white, because the colour actually painted is the
        // palette's match for 0xFF0000.
        assertNotEquals(0xFFFFFF, fills.get(0));
        assertEquals(0xFFFFFF, fills.get(1));
        view.setNumber(0, 0, 3);
        view.setNumber(1, 0, 50);
        // With the values swapped, A1 (3) fails and A2 (50) meets the rule, so A2 now takes the
        // colour that A1 had.
        assertEquals(List.of(0xFFFFFF, fills.get(0)), fills(view));
    }

    @Test
    void aCommentIsPaintedOverItsCellsUntilRemoved() throws Exception
    {
        View view = new View();
        view.setSize(600, 400);
        Sheet sheet = view.getBookModel().getBook().getSheet(0);
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        // The anchor has to cover D3 and D4 (rows 2 and 3, column 3), which is where fills samples
        // below.
        anchor.setBounds(3, 1, 5, 4);
        CommentShape comment = new CommentShape(sheet.getDrawingImpl().addAutoShape((short) 4, anchor));
        // Row 1, column 2 is the cell the comment belongs to; it is not where the comment is
        // drawn.
        comment.setRow((short) 1);
        comment.setCol((short) 2);
        comment.seText("Check this total");
        comment.setFill(Color.yellow);
        assertEquals(0xFFFF00, fills(view, 2, 3).get(0));
        // Once the comments are cleared, the same point paints white again.
        sheet.clearAllComments();
        assertEquals(0xFFFFFF, fills(view, 2, 3).get(0));
    }

    /** The painted colour at the left of A1 and A2. */
    private static List<Integer> fills(View view) throws Exception
    {
        return fills(view, 0, 0);
    }

    /** The painted colour at the left of the cell and of the cell below it. */
    private static List<Integer> fills(View view, int row, int col) throws Exception
    {
        // 600 by 400 matches the size the tests give the view.
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 600, 400);
        // Painting runs on the event thread through invokeAndWait, so the image is complete before
        // it is read.
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        List<Integer> fills = new ArrayList<Integer>();
        for (int r = row; r < row + 2; r++) {
            Rectangle bounds = cell(view, r, col);
            // Samples 4 pixels in from the cell's left edge at half its height, with the alpha
            // byte masked off.
            fills.add(image.getRGB(bounds.x + 4, bounds.y + bounds.height / 2) & 0xFFFFFF);
        }
        return fills;
    }
}
