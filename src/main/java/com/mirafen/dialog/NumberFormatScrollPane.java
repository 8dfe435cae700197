/*
 * Plain-number variant of the format pane that adds a thousands-separator checkbox at row 1. It
 * builds formats such as "0.00" or "#,##0.00;[Red](#,##0.00)" from the checkbox, the spinner and
 * the selected negative style. updateNumberFormat sets the checkbox when the format contains any
 * comma, then sets the spinner, the preview renderer and the negative-style selection.
 */
package com.mirafen.dialog;

import com.mirafen.designer.Designer;
import com.mirafen.format.NegativeStyle;
import com.mirafen.format.NegativeStyleCellRenderer;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;

public final class NumberFormatScrollPane extends FormatScrollPane {
  private final JCheckBox thousandCommaCB;


  public NumberFormatScrollPane(NumberTab tab) {
    super(tab);
    this.thousandCommaCB = new JCheckBox("Use 1000 separator (,)");
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0.0D;
    gbc.weighty = 0.0D;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    // Toggling the checkbox runs the base class's actionPerformed, which refreshes the format text
    // and the previews.
    thousandCommaCB.addActionListener(this);
    getCustomPanel().add(thousandCommaCB, gbc);
    setNegativeStyleCellRenderer(createNegativeStyleCellRenderer());
    setBackground(Designer.PEARSON_BG_COLOR);
  }

  public NegativeStyleCellRenderer createNegativeStyleCellRenderer() {
    // An empty symbol string is passed because plain numbers carry no currency sign.
    return new NegativeStyleCellRenderer(this.thousandCommaCB.isSelected(), false, "", ((Integer)getDecimalSpinner().getValue()));
  }

  public String getNumberFormat() {
    if (getSelectedNegativeStyle() == null) return "";

    StringBuilder sb = new StringBuilder();
    int decimalValue = ((Integer)getDecimalSpinner().getValue()).intValue();
    // For example, unchecked with 1 decimal and black parentheses gives "0.0;(0.0)".
    if (this.thousandCommaCB.isSelected()) sb.append("#,##0"); else sb.append("0");
    if (((Integer)getDecimalSpinner().getValue()).intValue() > 0) {
      sb.append(".");
      for (int i=0; i<decimalValue; i++) sb.append("0");
    }
    NegativeStyle negativeStyle = getSelectedNegativeStyle();
    if (!negativeStyle.equals(DEFAULT_NEGATIVE)) {
      sb.append(";");
      if (negativeStyle.getColor().equals(Color.red)) sb.append("[Red]");
      if (negativeStyle.isUseParenthesis()) sb.append("(");
      if (this.thousandCommaCB.isSelected()) sb.append("#,##0"); else sb.append("0");
      if (decimalValue > 0) {
        sb.append(".");
        for (int i=0; i<decimalValue; i++) sb.append("0");
      }
      if (negativeStyle.isUseParenthesis()) sb.append(")");
    }
    return sb.toString();
  }

  public void updateNumberFormat(String numberFormat) {
    this.thousandCommaCB.setSelected(numberFormat.contains(","));
    updateSpinnerValue(numberFormat);
    // Rebuilds the previews with the new checkbox and spinner values before the negative style is
    // chosen.
    refreshNegativeStyleCellRenderer();
    setSelectedNegativeStyle(numberFormat);
  }
}
