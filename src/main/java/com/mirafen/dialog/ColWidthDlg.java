package com.mirafen.dialog;

import com.mirafen.RangeRef;
import com.mirafen.View;

import javax.swing.JTextField;

/**
 * Format / Column / Width: the width of the active column, in characters when the view counts
 * widths in 1/256 characters (units 0), else in the view's own units; OK sets the columns of
 * every selected range.
 */
public class ColWidthDlg extends SizerDlg {

    private final JTextField width;
    private final boolean charUnits;

    public ColWidthDlg(View view) throws Exception {
        super(view, "Column Width", true);
        charUnits = view.getColWidthUnits() == 0;
        int w = view.getColWidth(view.getActiveCol());
        setValues(charUnits ? w / 256.0 : w, 0);
        // A width in the view's units is shown as the plain whole number that OK reads back.
        width = textField(charUnits ? formatValue() : String.valueOf(w), 8);
        addRow("Column width:", width, 0);
        addButtons(2);
    }

    protected void apply() throws Exception {
        parseAndSet(width.getText(), 0);
        int w = charUnits ? (int) getWidthUnits(0) : (int) parseNumber(width.getText());
        view.getLock();
        try {
            for (RangeRef range : selections()) {
                view.setColWidth(range.getCol1(), range.getCol2(), w, false);
            }
        } finally {
            view.releaseLock();
        }
    }
}
