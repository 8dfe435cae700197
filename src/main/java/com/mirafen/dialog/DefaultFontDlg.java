/*
 * Offers the system's font families in an editable combo, so a name that is not listed can still
 * be typed, preset to the workbook default. The size sits in a text field, and OK passes both to
 * the view.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/** Format / Default Font: the workbook's default font name and size. */
public class DefaultFontDlg extends BaseDialog {

    private final JComboBox<String> name;
    private final JTextField size;

    public DefaultFontDlg(View view) {
        super(view, "Default Font", true);
        name = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        name.setEditable(true);
        name.setSelectedItem(view.getDefaultFontName());
        size = textField(String.valueOf(view.getDefaultFontSize()), 4);
        addRow("Font:", name, 0);
        addRow("Size:", size, 1);
        addButtons(2);
    }

    protected void apply() throws Exception {
        // The size is parsed and truncated, so 10.5 becomes 10.
        view.setDefaultFont((String) name.getSelectedItem(), (int) parseNumber(size.getText()));
    }
}
