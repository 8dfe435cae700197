/*
 * Reads the selection's CellFormat once and builds a tab for each set bit of the page mask,
 * filling its controls from that format. The controls of tabs not shown stay null. apply checks
 * one control per tab to decide which fields to write into the same format object, so the other
 * fields are passed back as they were read. The color buttons only record a pick, and the format
 * changes only in apply, which ends with view.setCellFormat.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;
import com.mirafen.View;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Format / Cells: the format of the selection. The pages are chosen by the bits of the mask:
 * 1 number, 2 alignment, 4 protection, 8 font, 16 fill. OK sets the format on the selection.
 */
public class FormatCellsDlg extends BaseDialog {

    /**
     * The index is the horizontal alignment code both when read and when written, so this order
     * must match CellFormat's values.
     */
    static final String[] H_ALIGN = {"General", "Left", "Center", "Right", "Fill", "Justify", "Center across selection"};
    static final String[] V_ALIGN = {"Top", "Center", "Bottom"};
    /**
     * The index is used as the underline code in both directions.
     */
    static final String[] UNDERLINE = {"None", "Single", "Double"};

    private final int pages;
    private final CellFormat format;
    /**
     * This is null unless bit 1 is set, and apply uses that to skip the number format.
     */
    private NumberTab numberTab;
    private JComboBox<String> hAlign, vAlign, fontName, underline;
    private JCheckBox wordWrap, locked, hidden, bold, italic, strikeout;
    private JTextField fontSize;
    private JButton fontColor, fillColor;
    /**
     * Each stays null until a color is picked, and a null value leaves that color in the format
     * unchanged.
     */
    private Color chosenFontColor, chosenFillColor;

    public FormatCellsDlg(View view, int pages) throws Exception {
        super(view, "Format Cells", true);
        this.pages = pages;
        this.format = view.getCellFormat();
        JTabbedPane tabs = new JTabbedPane();
        if ((pages & 1) != 0) {
            numberTab = new NumberTab(format.getValueFormat());
            tabs.addTab("Number", numberTab);
        }
        if ((pages & 2) != 0) {
            hAlign = new JComboBox<>(H_ALIGN);
            // The code is clamped into the list, because setSelectedIndex throws for an
            // out-of-range index; a code of 9 shows as index 6 and is written back as 6 on OK.
            hAlign.setSelectedIndex(Math.min(Math.max(format.getHorizontalAlignment(), 0), H_ALIGN.length - 1));
            vAlign = new JComboBox<>(V_ALIGN);
            vAlign.setSelectedIndex(Math.min(Math.max(format.getVerticalAlignment(), 0), V_ALIGN.length - 1));
            wordWrap = new JCheckBox("Wrap text", format.isWordWrap());
            tabs.addTab("Alignment", page(new JLabel("Horizontal:"), hAlign, new JLabel("Vertical:"), vAlign, wordWrap));
        }
        if ((pages & 4) != 0) {
            locked = new JCheckBox("Locked", format.isProtectionLocked());
            hidden = new JCheckBox("Hidden", format.isProtectionHidden());
            tabs.addTab("Protection", page(locked, hidden));
        }
        if ((pages & 8) != 0) {
            fontName = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
            fontName.setEditable(true);
            fontName.setSelectedItem(format.getFontName());
            fontSize = textField(String.valueOf(format.getFontSizeInPoints()), 4);
            bold = new JCheckBox("Bold", format.isFontBold());
            italic = new JCheckBox("Italic", format.isFontItalic());
            strikeout = new JCheckBox("Strikethrough", format.isFontStrikeout());
            underline = new JComboBox<>(UNDERLINE);
            underline.setSelectedIndex(Math.min(Math.max(format.getFontUnderline(), 0), UNDERLINE.length - 1));
            fontColor = new JButton("Color...");
            // Registering here routes the click to actionPerformed below.
            fontColor.addActionListener(this);
            tabs.addTab("Font", page(new JLabel("Font:"), fontName, new JLabel("Size:"), fontSize, bold, italic,
                    strikeout, new JLabel("Underline:"), underline, fontColor));
        }
        if ((pages & 16) != 0) {
            fillColor = new JButton("Fill color...");
            fillColor.addActionListener(this);
            tabs.addTab("Fill", page(fillColor));
        }
        grid.insert(this, getContentPane(), tabs, 0, 0, 1, 3);
        addButtons(1);
    }

    private static JPanel page(Component... comps) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (Component c : comps) {
            panel.add(c);
        }
        return panel;
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == fontColor) {
            // The chooser starts from the format's stored font color, not from an earlier pick in
            // this dialog.
            Color c = JColorChooser.showDialog(this, "Font Color", View.rgb2Color(format.getFontColor()));
            if (c != null) chosenFontColor = c;
            return;
        }
        if (evt.getSource() == fillColor) {
            Color c = JColorChooser.showDialog(this, "Fill Color", View.rgb2Color(format.getPatternFG()));
            if (c != null) chosenFillColor = c;
            return;
        }
        super.actionPerformed(evt);
    }

    protected void apply() throws Exception {
        if (numberTab != null) {
            format.setValueFormat(numberTab.getNumberFormat());
        }
        // vAlign and wordWrap exist exactly when hAlign does, so one check covers the whole tab.
        if (hAlign != null) {
            format.setHorizontalAlignment((short) hAlign.getSelectedIndex());
            format.setVerticalAlignment((short) vAlign.getSelectedIndex());
            format.setWordWrap(wordWrap.isSelected());
        }
        if (locked != null) {
            format.setProtection(locked.isSelected(), hidden.isSelected());
        }
        if (fontName != null) {
            format.setFontName((String) fontName.getSelectedItem());
            format.setFontSizeInPoints(parseNumber(fontSize.getText()));
            format.setFontBold(bold.isSelected());
            format.setFontItalic(italic.isSelected());
            format.setFontStrikeout(strikeout.isSelected());
            format.setFontUnderline((short) underline.getSelectedIndex());
            if (chosenFontColor != null) format.setFontColor(View.color2RGB(chosenFontColor));
        }
        // The check is on the pick rather than on bit 16, since a pick can only come from the Fill
        // tab.
        if (chosenFillColor != null) {
            format.setPattern((short) 1);
            format.setPatternFG(View.color2RGB(chosenFillColor));
        }
        // The format is sent even when no field was changed.
        view.setCellFormat(format);
    }
}
