package com.mirafen.dialog;

import com.mirafen.Dialog;
import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.tools.DialogGridLayout;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The base of the view's dialogs: a modal Dialog over the view, laid out on a DialogGridLayout with
 * the OK and Cancel buttons in the last column. OK applies the dialog's values to the view; when
 * the view refuses them, its message is shown and the dialog stays open.
 */
abstract class BaseDialog extends Dialog {

    protected final View view;
    protected final DialogGridLayout grid = new DialogGridLayout();

    BaseDialog(View view, String title, boolean modal) {
        super(view, title, modal);
        this.view = view;
        getContentPane().setLayout(grid);
    }

    /** Puts a label at column 0 and the component at column 1 of row y. */
    protected void addRow(String label, Component comp, int y) {
        Container pane = getContentPane();
        grid.insert(this, pane, new JLabel(label), 0, y);
        grid.insertHW(this, pane, comp, 1, y);
    }

    /** Puts OK and Cancel one above the other in column x. */
    protected void addButtons(int x) {
        Container pane = getContentPane();
        grid.insertHN(this, pane, btOK, x, 0);
        grid.insertHN(this, pane, btCancel, x, 1);
    }

    /** A text field that selects its text when focused. */
    protected JTextField textField(String text, int columns) {
        JTextField field = new JTextField(text, columns);
        field.addFocusListener(this);
        return field;
    }

    /** Applies the dialog's values to the view. */
    protected abstract void apply() throws Exception;

    protected void onOK() {
        try {
            apply();
        } catch (Throwable t) {
            view.messageBox(t.getMessage() != null ? t.getMessage() : t.toString(), getTitle(), (short) 1);
            return;
        }
        super.onOK();
    }

    /** The selected ranges of the view. */
    protected RangeRef[] selections() throws Exception {
        int n = view.getSelectionCount();
        RangeRef[] ranges = new RangeRef[n];
        for (int i = 0; i < n; i++) {
            ranges[i] = view.getSelection(i);
        }
        return ranges;
    }

    /** The number in the text, or an exception with the message the sizing dialogs show. */
    static double parseNumber(String text) throws Exception {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            throw new Exception("You have entered an invalid value.");
        }
    }
}
