package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.JLabel;

/** Help / About: the component's name and version. */
public class AboutDlg extends BaseDialog {

    public AboutDlg(View view) {
        super(view, "About", true);
        grid.insert(this, getContentPane(), new JLabel("Spreadsheet " + View.getVersionString()), 0, 0);
        grid.insertHN(this, getContentPane(), btOK, 1, 0);
    }

    protected void apply() {
        // Nothing to apply: OK only closes the box.
    }
}
