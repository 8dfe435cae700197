package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.JTextField;

/** Format / Column / Standard Width: the sheet's default column width in characters. */
public class DefColWidthDlg extends SizerDlg {

    private final JTextField width;
    private final boolean twips;

    public DefColWidthDlg(View view) throws Exception {
        super(view, "Standard Width", true);
        // A view that counts widths in twips (units 1) keeps the default width in twips too.
        twips = view.getColWidthUnits() == 1;
        setValues((twips ? view.twipsToCharWidth(view.getDefaultColWidth()) : view.getDefaultColWidth()) / 256.0, 0);
        width = textField(formatValue(), 8);
        addRow("Standard column width:", width, 0);
        addButtons(2);
    }

    protected void apply() throws Exception {
        parseAndSet(width.getText(), 0);
        int w = (int) getWidthUnits(0);
        view.setDefaultColWidth(twips ? view.charWidthToTwips(w) : w);
    }
}
