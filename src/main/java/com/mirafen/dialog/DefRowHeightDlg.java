/*
 * Loads the view's default row height into SizerDlg and shows it converted for editing. On OK it
 * writes the typed height back and then sets the automatic flag.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/** Format / Row / Default Height: the sheet's default row height in points, or automatic. */
public class DefRowHeightDlg extends SizerDlg {

    private final JTextField height;
    private final JCheckBox automatic;

    public DefRowHeightDlg(View view) {
        super(view, "Default Row Height", true);
        setValues(view.getDefaultRowHeight(), 3);
        height = textField(formatValueIn(4), 8);
        automatic = new JCheckBox("Automatic", view.isDefaultRowHeightAutomatic());
        addRow("Default row height (points):", height, 0);
        grid.insert(this, getContentPane(), automatic, 1, 1);
        addButtons(2);
    }

    protected void apply() throws Exception {
        parseAndSet(height.getText(), 4);
        // The same text is parsed again, converted from unit 4 back to unit 3, the unit the height
        // was read in, and truncated to an int.
        view.setDefaultRowHeight((int) convertValue(parseNumber(height.getText()), (short) 4, (short) 3));
        view.setDefaultRowHeightAutomatic(automatic.isSelected());
    }
}
