package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.JTextField;

/** Format / Column / Standard Width: the sheet's default column width in characters. */
public class DefColWidthDlg extends SizerDlg {

    private final JTextField width;

    public DefColWidthDlg(View view) {
        super(view, "Standard Width", true);
        setValues(view.getDefaultColWidth() / 256.0, 0);
        width = textField(formatValue(), 8);
        addRow("Standard column width:", width, 0);
        addButtons(2);
    }

    protected void apply() throws Exception {
        parseAndSet(width.getText(), 0);
        view.setDefaultColWidth((int) getWidthUnits(0));
    }
}
