/*
 * Shows three checkboxes, all checked at first, and on apply passes the view a paste flag built
 * from them.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.JCheckBox;

/**
 * Edit / Paste Special: pastes the parts of the clipboard chosen, as the view's paste flags
 * (1 formats, 2 values, 4 formulas).
 */
public class PasteSpecialDlg extends BaseDialog {

    private final JCheckBox formulas = new JCheckBox("Formulas", true);
    private final JCheckBox values = new JCheckBox("Values", true);
    private final JCheckBox formats = new JCheckBox("Formats", true);

    public PasteSpecialDlg(View view) {
        super(view, "Paste Special", true);
        grid.insert(this, getContentPane(), formulas, 0, 0);
        grid.insert(this, getContentPane(), values, 0, 1);
        grid.insert(this, getContentPane(), formats, 0, 2);
        addButtons(1);
    }

    /**
     * ORs together the bits of the checked boxes. All three checked gives 1|2|4 = 7, Values alone
     * gives 2, and none checked gives 0.
     */
    short getPasteFlags() {
        return (short) ((formats.isSelected() ? 1 : 0) | (values.isSelected() ? 2 : 0) | (formulas.isSelected() ? 4 : 0));
    }

    protected void apply() throws Exception {
        view.editPasteSpecial(getPasteFlags());
    }
}
