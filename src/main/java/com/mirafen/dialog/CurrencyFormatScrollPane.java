/*
 * Adds a currency-symbol combo box to the shared decimal-places and negative-style pane, and
 * builds a spreadsheet-style currency format string from the symbol, the decimal count and the
 * chosen negative style. Choosing a symbol fires the base class's actionPerformed, which rewrites
 * the tab's format text and rebuilds the list's preview renderer. updateNumberFormat works in the
 * other direction, setting all three controls from an existing format string. The ruble sign goes
 * after the digits with a space before it, and every other symbol goes before the digits.
 */
package com.mirafen.dialog;

import com.mirafen.format.NegativeStyle;
import com.mirafen.format.NegativeStyleCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public final class CurrencyFormatScrollPane extends FormatScrollPane {

  /**
   * The order matters when reading a format back: updateNumberFormat selects the first symbol in
   * this array that the format contains.
   */
  public static final String[] CURRENCY_SYMBOLS = new String[]{ "$", "£", "€", "₽", "¥" };

  private final JComboBox<String> currencyComboBox;


  public CurrencyFormatScrollPane(NumberTab dialog) {
    super(dialog);
    this.currencyComboBox = new JComboBox<>(CURRENCY_SYMBOLS);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0.0D;
    gbc.weighty = 0.0D;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    // The box and its drop-down cells, through ComboBoxRenderer, both use Tahoma at the box's
    // current font size.
    currencyComboBox.setFont(new Font("Tahoma", 0, currencyComboBox.getFont().getSize()));
    currencyComboBox.setRenderer(new ComboBoxRenderer());
    currencyComboBox.addActionListener(this);
    // This must come after the combo box is created, because createNegativeStyleCellRenderer reads
    // its selected item.
    setNegativeStyleCellRenderer(createNegativeStyleCellRenderer());
    // Row 1 is the slot the base class leaves free between the spinner at row 0 and the "Negative
    // Style:" label at row 2.
    getCustomPanel().add(currencyComboBox, gbc);
  }



  public NegativeStyleCellRenderer createNegativeStyleCellRenderer() {
    // Passes the current symbol and decimal count so the negative-style previews match the format
    // being built.
    return new NegativeStyleCellRenderer(true, true, currencyComboBox.getSelectedItem().toString(), (Integer)getDecimalSpinner().getValue());
  }

  public String getNumberFormat() {
    // Returns "" while no negative style is selected; the base class then leaves the format text
    // field unchanged.
    if (getSelectedNegativeStyle() == null) return "";
    StringBuilder sb = new StringBuilder();
    int decimalValue = (Integer)getDecimalSpinner().getValue();
    String currencySymbol = currencyComboBox.getSelectedItem().toString();
    if (!"₽".equals(currencySymbol)) sb.append(currencyComboBox.getSelectedItem()); // currency symbol at start
    sb.append("#,##0");
    if (decimalValue > 0) {
      sb.append(".");
      for (int i=0; i<decimalValue; i++) sb.append("0");
    }
    if ("₽".equals(currencySymbol)) sb.append(" ₽"); // space before currency symbol at end
    NegativeStyle negativeStyle = getSelectedNegativeStyle();
    // The default style produces only the positive section; for example, "$" with 2 decimals and
    // red parentheses gives "$#,##0.00;[Red]($#,##0.00)", and "₽" with 0 decimals and the default
    // style gives "#,##0 ₽".
    if (!negativeStyle.equals(DEFAULT_NEGATIVE)) {
      sb.append(";");
      if (negativeStyle.getColor().equals(Color.red)) sb.append("[Red]");
      if (negativeStyle.isUseParenthesis()) sb.append("(");
      if (!"₽".equals(currencySymbol)) sb.append(currencyComboBox.getSelectedItem()); // currency symbol at start
      sb.append("#,##0");
      if (decimalValue > 0) {
        sb.append(".");
        for (int i=0; i<decimalValue; i++) sb.append("0");
      }
      if ("₽".equals(currencySymbol)) sb.append(" ₽"); // space before currency symbol at end
      if (negativeStyle.isUseParenthesis()) sb.append(")");
    }
    return sb.toString();
  }

  public void updateNumberFormat(String numberFormat) {
    final List<String> currencyList = Arrays.asList(CURRENCY_SYMBOLS);
    for (final String currency : currencyList) {
      // Uses a plain substring test, so the first listed symbol found anywhere wins; if none is
      // found, the box keeps its previous symbol.
      if (numberFormat.contains(currency)) {
        this.currencyComboBox.setSelectedItem(currency);
        break;
      }
    }

    updateSpinnerValue(numberFormat);
    setSelectedNegativeStyle(numberFormat);
  }


  /**
   * Applies the same Tahoma font to each drop-down cell after the default rendering.
   */
  private static class ComboBoxRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setFont(new Font("Tahoma", 0, getFont().getSize()));
      return this;
    }
  }
}
