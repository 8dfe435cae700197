package com.mirafen.dialog;

import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.Helpers;
import com.mirafen.ss.SSView;
import com.mirafen.util.CharBuffer;

import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
 * Insert / Name: the workbook's defined names. Picking a name shows its formula; Add defines the
 * name typed with the formula typed (the selection when none is), Delete removes it, OK defines it
 * and closes.
 */
public class DefinedNameDlg extends BaseDialog {

    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);
    private final JTextField name;
    private final JTextField formula;
    private final JButton btAdd = new JButton("Add");
    private final JButton btDelete = new JButton("Delete");

    public DefinedNameDlg(View view) throws Exception {
        super(view, "Define Name", true);
        name = textField("", 20);
        formula = textField("=" + refersTo(), 20);
        fillNames();
        list.addListSelectionListener(this);
        addRow("Name:", name, 0);
        grid.insert(this, getContentPane(), new JScrollPane(list), 1, 1);
        addRow("Refers to:", formula, 2);
        addButtons(2);
        grid.insertHN(this, getContentPane(), btAdd, 2, 2);
        grid.insertHN(this, getContentPane(), btDelete, 2, 3);
    }

    /** The selection as absolute references on its sheet, so that the name stays on it where it is used. */
    private String refersTo() throws Exception {
        CharBuffer text = new CharBuffer();
        for (RangeRef r : selections()) {
            if (text.m_nLength > 0) {
                text.append(',');
            }
            Helpers.formatArea(r.getSheet1(), r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), true, true, true, true, false, text);
        }
        return text.toString();
    }

    private void fillNames() throws Exception {
        names.clear();
        listNames(view, names);
    }

    /** Adds the names that the user sees: a deleted name (one without a formula) and the autofilter's own range are left out. */
    static void listNames(View view, DefaultListModel<String> names) throws Exception {
        Book book = ((SSView) view.getController().getView()).getBook();
        int n = view.getDefinedNameCount();
        for (int i = 1; i <= n; i++) {
            DefinedName definedName = book.getDefinedName(i - 1);
            if (definedName.showInDlg()
                    && !(definedName.isBuiltIn() && definedName.getNameDirect().charAt(0) == DefinedName.e_FilterDatabase)) {
                names.addElement(view.getDefinedName(i));
            }
        }
    }

    public void valueChanged(ListSelectionEvent evt) {
        String selected = list.getSelectedValue();
        if (selected != null) {
            name.setText(selected);
            try {
                formula.setText("=" + view.getDefinedName(selected));
            } catch (Exception e) {
                formula.setText("");
            }
        }
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            if (evt.getSource() == btAdd) {
                apply();
                fillNames();
                return;
            }
            if (evt.getSource() == btDelete) {
                view.deleteDefinedName(name.getText().trim());
                fillNames();
                name.setText("");
                return;
            }
        } catch (Exception e) {
            view.messageBox(e.getMessage(), getTitle(), (short) 1);
            return;
        }
        super.actionPerformed(evt);
    }

    protected void apply() throws Exception {
        String text = formula.getText().trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        view.setDefinedName(name.getText().trim(), text);
    }
}
