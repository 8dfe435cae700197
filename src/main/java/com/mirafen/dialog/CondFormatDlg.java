/*
 * Builds three condition rows from combo boxes, text fields and check boxes, and turns them into
 * ConditionFormat objects for the view's selection. Each condition takes two grid rows: type,
 * operator and both formula fields on the first, and bold, italic and a font color button on the
 * second. A color button click opens a chooser and keeps the pick in chosenColor for that row.
 * Other events go to BaseDialog, and apply collects the conditions through getConditions and hands
 * them to the view.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;
import com.mirafen.ConditionFormat;
import com.mirafen.View;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Format / Conditional Formatting: up to three conditions for the selection, each "cell value
 * is" an operator and one or two values, or "formula is" a formula, with the font it applies.
 * Formulas are read relative to the active cell. OK sets the conditions on the selection.
 */
public class CondFormatDlg extends BaseDialog {

    /**
     * The selected index is used as the type code, so this order must match ConditionFormat's type
     * values.
     */
    static final String[] TYPES = {"(none)", "Cell value is", "Formula is"};
    /**
     * The index is likewise passed as the operator code, so between and not between must sit at
     * OperatorBetween and OperatorNotBetween.
     */
    static final String[] OPERATORS = {"(none)", "between", "not between", "equal to", "not equal to",
        "greater than", "less than", "greater than or equal to", "less than or equal to"};
    static final int CONDITIONS = 3;

    private final JComboBox<String>[] type;
    private final JComboBox<String>[] operator;
    private final JTextField[] formula1, formula2;
    private final JCheckBox[] bold, italic;
    private final JButton[] color;
    /**
     * An entry stays null until a color is picked for that row, and a null entry leaves the
     * condition's font color as created.
     */
    private final Color[] chosenColor = new Color[CONDITIONS];

    @SuppressWarnings("unchecked")
    public CondFormatDlg(View view) {
        super(view, "Conditional Formatting", true);
        type = new JComboBox[CONDITIONS];
        operator = new JComboBox[CONDITIONS];
        formula1 = new JTextField[CONDITIONS];
        formula2 = new JTextField[CONDITIONS];
        bold = new JCheckBox[CONDITIONS];
        italic = new JCheckBox[CONDITIONS];
        color = new JButton[CONDITIONS];
        for (int i = 0; i < CONDITIONS; i++) {
            type[i] = new JComboBox<>(TYPES);
            operator[i] = new JComboBox<>(OPERATORS);
            formula1[i] = textField("", 10);
            formula2[i] = textField("", 10);
            bold[i] = new JCheckBox("Bold");
            italic[i] = new JCheckBox("Italic");
            color[i] = new JButton("Color...");
            // There are two grid rows per condition, so condition 1 uses rows 2 and 3.
            int y = i * 2;
            grid.insert(this, getContentPane(), type[i], 0, y);
            grid.insert(this, getContentPane(), operator[i], 1, y);
            grid.insert(this, getContentPane(), formula1[i], 2, y);
            grid.insert(this, getContentPane(), formula2[i], 3, y);
            grid.insert(this, getContentPane(), bold[i], 1, y + 1);
            grid.insert(this, getContentPane(), italic[i], 2, y + 1);
            grid.insert(this, getContentPane(), color[i], 3, y + 1);
        }
        addButtons(4);
    }

    public void actionPerformed(ActionEvent evt) {
        for (int i = 0; i < CONDITIONS; i++) {
            if (evt.getSource() == color[i]) {
                Color c = JColorChooser.showDialog(this, "Font Color", chosenColor[i]);
                // A cancelled chooser returns null, which keeps the earlier pick.
                if (c != null) chosenColor[i] = c;
                // The return keeps a color click from reaching the base handling.
                return;
            }
        }
        super.actionPerformed(evt);
    }

    /** The conditions set in the dialog, in order, skipping those of type none. */
    List<ConditionFormat> getConditions() throws Exception {
        List<ConditionFormat> list = new ArrayList<>();
        // The active cell is the anchor passed with every formula below.
        int row = view.getActiveRow();
        int col = view.getActiveCol();
        for (int i = 0; i < CONDITIONS; i++) {
            short t = (short) type[i].getSelectedIndex();
            if (t == ConditionFormat.TypeNone) {
                continue;
            }
            ConditionFormat cf = view.CreateConditionFormat();
            cf.setType(t);
            if (t == ConditionFormat.TypeCell) {
                cf.setOperator((short) operator[i].getSelectedIndex());
            }
            cf.setFormula1(formula1[i].getText(), col, row);
            // The operator is read back from cf rather than from the combo, so only a cell-value
            // condition with between or not between gets the second formula; any other leaves that
            // field's text unused.
            short op = cf.getOperator();
            if (t == ConditionFormat.TypeCell
                    && (op == ConditionFormat.OperatorBetween || op == ConditionFormat.OperatorNotBetween)) {
                cf.setFormula2(formula2[i].getText(), col, row);
            }
            CellFormat format = cf.getCellFormat();
            format.setFontBold(bold[i].isSelected());
            format.setFontItalic(italic[i].isSelected());
            if (chosenColor[i] != null) {
                format.setFontColor(View.color2RGB(chosenColor[i]));
            }
            cf.setCellFormat(format);
            list.add(cf);
        }
        return list;
    }

    protected void apply() throws Exception {
        // An empty array is passed when every row's type is none.
        view.setConditionalFormats(getConditions().toArray(new ConditionFormat[0]));
    }
}
