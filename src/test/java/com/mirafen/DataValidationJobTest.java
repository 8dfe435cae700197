package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.ss.ComboCell;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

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
}
