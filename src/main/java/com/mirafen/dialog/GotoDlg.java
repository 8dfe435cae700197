/*
 * Lists the same defined names as the Define Name dialog, and picking one copies it into the
 * reference field. apply resolves that field to a reference, selects it and scrolls to the active
 * cell.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/** Edit / Go To: selects the reference typed, or the defined name picked, and scrolls to it. */
public class GotoDlg extends BaseDialog {

    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);
    private final JTextField reference;

    public GotoDlg(View view) throws Exception {
        super(view, "Go To", true);
        DefinedNameDlg.listNames(view, names);
        list.addListSelectionListener(this);
        reference = textField("", 20);
        grid.insert(this, getContentPane(), new JScrollPane(list), 0, 0, 2, 1);
        addRow("Reference:", reference, 1);
        addButtons(2);
        // The dialog is laid out and placed relative to the view before it is shown.
        pack();
        setLocationRelativeTo(view);
    }

    public void valueChanged(ListSelectionEvent evt) {
        if (list.getSelectedValue() != null) {
            reference.setText(list.getSelectedValue());
        }
    }

    protected void apply() throws Exception {
        String ref = reference.getText().trim();
        // A text that matches a listed name is replaced by that name's formula, whose leading = is
        // then dropped. Any other text, such as B5:C9, is passed as typed.
        if (names.contains(ref)) {
            ref = view.getDefinedName(ref);
        }
        if (ref.startsWith("=")) {
            ref = ref.substring(1);
        }
        view.setSelection(ref);
        view.showActiveCell();
    }
}
