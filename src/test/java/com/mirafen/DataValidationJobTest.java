package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.OnScreen;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data validation job: a list rule set on the selected cell offers its items and takes them,
 * and refuses another entry after telling the view's listeners.
 */
class DataValidationJobTest
{
    @Test
    void entryOutsideTheListIsRefusedAndReported() throws Exception
    {
        View view = new View();
        view.initWorkbook();
        List<ValidationFailedEvent> failures = new ArrayList<ValidationFailedEvent>();
        view.addValidationFailedListener(event -> {
            failures.add(event);
            try {
                event.setAction(ValidationFailedEvent.eFail);
            } catch (CellException e) {
                throw new IllegalStateException(e);
            }
        });

        view.setSelection(1, 1, 1, 1);
        DataValidation rule = view.CreateDataValidation();
        rule.setType(DataValidation.eUser);
        rule.setFormula1("\"red,green,blue\"");
        // the items are written in the rule itself, as a text constant
        assertTrue(rule.isStringToken());
        rule.setErrorBoxText("Pick a colour");
        view.setDataValidation(rule);

        // moving onto the cell offers the list's items in the sheet's drop-down
        view.getBookModel().getSSView().setSelectionRange(0, 0, 0, 0, 0, 0, 0, 0, true);
        view.getBookModel().getSSView().setSelectionRange(1, 1, 1, 1, 1, 1, 1, 1, true);
        ComboCell dropDown = (ComboCell) view.getBookModel().getSSView().getSheet().getValidationBox().getShapeImpl();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < dropDown.getNumItems(); i++)
            items.add(dropDown.getItem(i));
        assertEquals(3, items.size());
        assertTrue(items.containsAll(List.of("red", "green", "blue")));

        view.getBookModel().setEntry(1, 1, "green");
        assertEquals("green", view.getText(1, 1));
        assertEquals(0, failures.size());

        assertThrows(CellException.class, () -> view.getBookModel().setEntry(1, 1, "purple"));
        assertEquals(1, failures.size());
        assertEquals("purple", failures.get(0).getEntry());
        assertEquals(1, failures.get(0).getRow());
        assertEquals("green", view.getText(1, 1));
    }

    /** A listener that lets a refused entry in (eIgnoreValidationRule) has it stored as typed. */
    @Test
    void anEntryTheListenerLetsInIsStored() throws Exception
    {
        View view = new View();
        view.initWorkbook();
        view.addValidationFailedListener(event -> {
            try {
                event.setAction(ValidationFailedEvent.eIgnoreValidationRule);
            } catch (CellException e) {
                throw new IllegalStateException(e);
            }
        });
        view.setSelection(1, 1, 1, 1);
        DataValidation rule = view.CreateDataValidation();
        rule.setType(DataValidation.eUser);
        rule.setFormula1("\"red,green,blue\"");
        view.setDataValidation(rule);

        view.getBookModel().setEntry(1, 1, "purple");
        assertEquals("purple", view.getText(1, 1));
    }

    /** A whole-number "between" rule and a text-length rule take a value inside and refuse one outside. */
    @Test
    void betweenAndTextLengthRulesJudgeTheEntry() throws Exception
    {
        View view = new View();
        view.initWorkbook();
        view.addValidationFailedListener(event -> {
            try {
                event.setAction(ValidationFailedEvent.eFail);
            } catch (CellException e) {
                throw new IllegalStateException(e);
            }
        });
        view.setSelection(1, 1, 1, 1);
        DataValidation whole = view.CreateDataValidation();
        whole.setType(DataValidation.eInteger);
        whole.setOperator(DataValidation.eBetween);
        whole.setFormula1("1");
        whole.setFormula2("10");
        view.setDataValidation(whole);
        view.setSelection(2, 1, 2, 1);
        DataValidation length = view.CreateDataValidation();
        length.setType(DataValidation.eTextLength);
        length.setOperator(DataValidation.eLessOrEqual);
        length.setFormula1("3");
        view.setDataValidation(length);

        // moving onto a cell puts its rule on the cell
        view.getBookModel().getSSView().setSelectionRange(1, 1, 1, 1, 1, 1, 1, 1, true);
        view.getBookModel().setEntry(1, 1, "5");
        assertEquals(5.0, view.getNumber(1, 1));
        assertThrows(CellException.class, () -> view.getBookModel().setEntry(1, 1, "11"));
        view.getBookModel().getSSView().setSelectionRange(2, 1, 2, 1, 2, 1, 2, 1, true);
        view.getBookModel().setEntry(2, 1, "abc");
        assertEquals("abc", view.getText(2, 1));
        assertThrows(CellException.class, () -> view.getBookModel().setEntry(2, 1, "abcd"));
    }

    /** A rule set on B2:B5 that asks for more than A2 asks each cell for more than the A cell of its row. */
    @Test
    void aRelativeReferenceInARuleFollowsTheCell() throws Exception
    {
        View view = new View();
        view.initWorkbook();
        view.addValidationFailedListener(event -> {
            try {
                event.setAction(ValidationFailedEvent.eFail);
            } catch (CellException e) {
                throw new IllegalStateException(e);
            }
        });
        view.setNumber(2, 0, 5);
        view.setSelection(1, 1, 4, 1);
        DataValidation rule = view.CreateDataValidation();
        rule.setType(DataValidation.eDecimal);
        rule.setOperator(DataValidation.eGreater);
        rule.setFormula1("A2");
        view.setDataValidation(rule);

        view.getBookModel().getSSView().setSelectionRange(2, 1, 2, 1, 2, 1, 2, 1, true);
        assertThrows(CellException.class, () -> view.getBookModel().setEntry(2, 1, "3"));
        view.getBookModel().setEntry(2, 1, "7");
        assertEquals(7.0, view.getNumber(2, 1));
    }

    /** A workbook file whose B2 takes a whole number from 1 to 100, with the error text (null: none). */
    private static Path wholeNumberBook(Path file, String errorText) throws Exception
    {
        View view = new View();
        view.initWorkbook();
        view.setSelection(1, 1, 1, 1);
        DataValidation rule = view.CreateDataValidation();
        rule.setType(DataValidation.eInteger);
        rule.setOperator(DataValidation.eBetween);
        rule.setFormula1("1");
        rule.setFormula2("100");
        if (errorText != null)
            rule.setErrorBoxText(errorText);
        view.setDataValidation(rule);
        try (OutputStream out = Files.newOutputStream(file)) {
            if (file.toString().endsWith(".xlsx"))
                view.writeXLSX(out);
            else
                view.write(out);
        }
        return file;
    }

    /**
     * Opens the workbook in the host's window, types each entry into B2 (reached with the arrow
     * key) and presses Enter; adds the messages shown to shown, and gives B2's text after each
     * entry.
     */
    private static List<String> typeIntoB2(Path workbook, List<String> shown, String... entries) throws Exception
    {
        host.ExamHost.main(new String[] {workbook.toString()});
        OnScreen.run(() -> { });
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && workbook.getFileName().toString().equals(f.getTitle()))
                frame = (JFrame) f;
        View view = OnScreen.find(frame.getContentPane(), View.class);
        Timer boxes = OnScreen.onDialogs(box -> shown.add(OnScreen.close(box)));
        List<String> texts = new ArrayList<String>();
        try {
            for (String entry : entries) {
                OnScreen.run(() -> {
                    view.cancelEdit();
                    view.setActiveCell(0, 1);
                    OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                    // the first key opens the cell's editor, which takes the rest
                    OnScreen.type(view, entry.substring(0, 1));
                    JTextComponent editor = OnScreen.find(view, JTextComponent.class);
                    OnScreen.type(editor, entry.substring(1));
                    OnScreen.enter(editor);
                    texts.add(view.getText(1, 1));
                });
            }
        } finally {
            boxes.stop();
            JFrame window = frame;
            OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        }
        return texts;
    }

    /** An entry that a rule with an error text refuses shows that text, and the cell stays as it was. */
    @Test
    void aRefusedEntryShowsTheRulesMessage(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Path book = wholeNumberBook(dir.resolve("rule.xlsx"), "Type a whole number from 1 to 100");
        List<String> shown = new ArrayList<String>();
        assertEquals(List.of(""), typeIntoB2(book, shown, "500"));
        assertEquals(List.of("Type a whole number from 1 to 100"), shown);
    }

    /**
     * A rule without an error text (one NUL character in .xls, no error attribute in .xlsx) takes
     * 50 and refuses 500 and abc with the code's default message, whose text is not part of this
     * build.
     */
    @Test
    void aRuleWithoutErrorTextTakes50AndRefuses500AndAbc(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String name : List.of("rule.xls", "rule.xlsx")) {
            Path book = wholeNumberBook(dir.resolve(name), null);
            List<String> shown = new ArrayList<String>();
            assertEquals(List.of("50", "50", "50"), typeIntoB2(book, shown, "50", "500", "abc"), name);
            assertEquals(List.of("", ""), shown, name);
        }
    }

    /** Delete on B2 (the whole-number rule) holding 50 empties the edit bar at once. */
    @Test
    void theEditBarEmptiesRightAfterDeleteOnTheRuleCell(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Path book = wholeNumberBook(dir.resolve("rule.xls"), null);
        host.ExamHost.main(new String[] {book.toString()});
        OnScreen.run(() -> { });
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "rule.xls".equals(f.getTitle()))
                frame = (JFrame) f;
        View view = OnScreen.find(frame.getContentPane(), View.class);
        app.peer.EditBarTextArea editBar = OnScreen.find(view, app.peer.EditBarTextArea.class);
        try {
            OnScreen.run(() -> {
                view.setActiveCell(0, 1);
                OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                OnScreen.type(view, "5");
                JTextComponent editor = OnScreen.find(view, JTextComponent.class);
                OnScreen.type(editor, "0");
                OnScreen.enter(editor);
                OnScreen.press(view, KeyEvent.VK_UP, 0);
            });
            OnScreen.run(() -> assertEquals("50", editBar.getText()));
            OnScreen.run(() -> OnScreen.press(view, KeyEvent.VK_DELETE, 0));
            OnScreen.run(() -> {
                assertEquals("", view.getText(1, 1));
                assertEquals("", editBar.getText());
            });
        } finally {
            JFrame window = frame;
            OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        }
    }

    private static void click(java.awt.Component component, int x, int y)
    {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * A pick from a list rule's drop-down, opened by B2's arrow in the host's window, is entered
     * into B2 as if typed: C2's formula on B2 is recalculated, B2's box shows the item when B2 is
     * selected again, and Ctrl+Z takes the pick back.
     */
    @Test
    void aPickFromTheListIsEnteredIntoTheCell(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String name : List.of("list.xls", "list.xlsx")) {
            JFrame window = showListBook(dir, name);
            View view = OnScreen.find(window.getContentPane(), View.class);
            try {
                OnScreen.run(() -> {
                    view.setActiveCell(0, 1);
                    OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                });
                OnScreen.run(() -> {
                    Rectangle cell = new Rectangle();
                    view.rangeToPixels(1, 1, 1, 1, cell);
                    click(view, cell.x + cell.width - 4, cell.y + cell.height / 2);
                });
                OnScreen.run(() -> {
                    PopupListPanel list = OnScreen.find(window.getLayeredPane(), PopupListPanel.class);
                    ListSelectionAdjuster.View items = (ListSelectionAdjuster.View) list.getAdapter().getView();
                    ComboCell box = (ComboCell) view.getBookModel().getSSView().getSheet().getValidationBox().getShapeImpl();
                    int south = 0;
                    while (!box.getItem(south).equals("South"))
                        south++;
                    click(list, 10, south * items.getItemHeight() + 3);
                });
                OnScreen.run(() -> {
                    assertEquals("South", view.getText(1, 1), name);
                    assertEquals("South!", view.getText(1, 2), name);
                    // back on B2, its box shows the cell's item
                    OnScreen.press(view, KeyEvent.VK_UP, 0);
                    OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                    ComboCell box = (ComboCell) view.getBookModel().getSSView().getSheet().getValidationBox().getShapeImpl();
                    assertEquals("South", box.getItem(box.getValue() - 1), name);
                    OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
                });
                OnScreen.run(() -> assertEquals("", view.getText(1, 1), name));
            } finally {
                OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            }
        }
    }

    /**
     * The keys work B2's drop-down: Ctrl+Down opens it, Down and Up move the highlighted item and
     * Enter enters it as a pick does (C2's formula follows, Ctrl+Z takes it back); opened by the
     * arrow, Escape closes it and B2 stays as it was.
     */
    @Test
    void theKeysPickFromTheList(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String name : List.of("list.xls", "list.xlsx")) {
            JFrame window = showListBook(dir, name);
            View view = OnScreen.find(window.getContentPane(), View.class);
            try {
                OnScreen.run(() -> {
                    view.setActiveCell(0, 1);
                    OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                    OnScreen.press(view, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
                });
                OnScreen.run(() -> {
                    for (int key : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
                            KeyEvent.VK_UP, KeyEvent.VK_ENTER})
                        OnScreen.press(view, key, 0);
                });
                OnScreen.run(() -> {
                    ComboCell box = (ComboCell) view.getBookModel().getSSView().getSheet().getValidationBox().getShapeImpl();
                    String second = box.getItem(1);
                    assertEquals(second, view.getText(1, 1), name);
                    assertEquals(second + "!", view.getText(1, 2), name);
                    Rectangle cell = new Rectangle();
                    view.rangeToPixels(1, 1, 1, 1, cell);
                    click(view, cell.x + cell.width - 4, cell.y + cell.height / 2);
                    OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                    OnScreen.press(view, KeyEvent.VK_ESCAPE, 0);
                    assertEquals(second, view.getText(1, 1), name);
                    assertEquals(second, box.getItem(box.getValue() - 1), name);
                    assertEquals(1, view.getActiveRow(), name);
                    OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
                });
                OnScreen.run(() -> assertEquals("", view.getText(1, 1), name));
            } finally {
                OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            }
        }
    }

    /** With B2's list open, the text typed goes into B2's edit, and Enter enters it with no box. */
    @Test
    void textTypedWithTheListOpenIsEntered(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame window = showListBook(dir, "list.xls");
        View view = OnScreen.find(window.getContentPane(), View.class);
        List<String> shown = new ArrayList<String>();
        Timer boxes = OnScreen.onDialogs(box -> shown.add(OnScreen.close(box)));
        try {
            OnScreen.run(() -> {
                view.setActiveCell(0, 1);
                OnScreen.press(view, KeyEvent.VK_DOWN, 0);
            });
            OnScreen.run(() -> {
                Rectangle cell = new Rectangle();
                view.rangeToPixels(1, 1, 1, 1, cell);
                click(view, cell.x + cell.width - 4, cell.y + cell.height / 2);
            });
            OnScreen.run(() -> {
                // each key is pressed and typed where it goes: the first to the sheet, the rest to
                // the cell's editor that it opens
                java.awt.Component keys = view;
                for (char c : "South".toCharArray()) {
                    OnScreen.press(keys, KeyEvent.getExtendedKeyCodeForChar(c), 0);
                    OnScreen.type(keys, String.valueOf(c));
                    keys = OnScreen.find(view, JTextComponent.class);
                }
                OnScreen.enter(keys);
                assertEquals("South", view.getText(1, 1));
            });
            assertEquals(List.of(), shown);
        } finally {
            boxes.stop();
            OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /** Right after South and Enter in B2 (the active cell goes to B3), a click on B2 selects B2. */
    @Test
    void aClickOnTheListCellRightAfterAnEntryInItSelectsIt(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame window = showListBook(dir, "list.xls");
        View view = OnScreen.find(window.getContentPane(), View.class);
        try {
            OnScreen.run(() -> {
                view.setActiveCell(0, 1);
                OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                OnScreen.type(view, "S");
                JTextComponent editor = OnScreen.find(view, JTextComponent.class);
                OnScreen.type(editor, "outh");
                OnScreen.enter(editor);
                assertEquals(2, view.getActiveRow());
            });
            OnScreen.run(() -> {
                Rectangle cell = new Rectangle();
                view.rangeToPixels(1, 1, 1, 1, cell);
                click(view, cell.x + 4, cell.y + cell.height / 2);
            });
            OnScreen.run(() -> assertEquals(1, view.getActiveRow()));
        } finally {
            OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /**
     * Opens, in the host's window, a book whose B2 has a list rule (North, South, East, West) and
     * whose C2 is =B2&"!".
     */
    private static JFrame showListBook(Path dir, String name) throws Exception
    {
        View maker = new View();
        maker.initWorkbook();
        maker.setSelection(1, 1, 1, 1);
        DataValidation rule = maker.CreateDataValidation();
        rule.setType(DataValidation.eUser);
        rule.setFormula1("\"North,South,East,West\"");
        maker.setDataValidation(rule);
        maker.setFormula(1, 2, "B2&\"!\"");
        Path book = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(book)) {
            if (name.endsWith(".xlsx"))
                maker.writeXLSX(out);
            else
                maker.write(out);
        }
        host.ExamHost.main(new String[] {book.toString()});
        OnScreen.run(() -> { });
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && name.equals(f.getTitle()))
                return (JFrame) f;
        throw new IllegalStateException(name);
    }
}
