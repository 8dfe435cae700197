/*
 * Abstract scrollable panel with a decimal-place spinner (0 to 5) and a list of four
 * negative-number styles, shared by concrete format panes that add their own control at grid row 1
 * of the inner panel. The pane listens to its own spinner and list and to any subclass control
 * that registers it as an action listener. On each change it asks the subclass for a format string
 * through getNumberFormat and writes any non-empty result into the owning NumberTab's format text
 * field. Spinner and action changes also rebuild the list's cell renderer so the previews match.
 * updateSpinnerValue and setSelectedNegativeStyle read an existing format string back into the
 * controls.
 */
package com.mirafen.dialog;

import com.mirafen.designer.Designer;
import com.mirafen.format.NegativeStyle;
import com.mirafen.format.NegativeStyleCellRenderer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class FormatScrollPane extends JScrollPane implements ListSelectionListener, ActionListener, ChangeListener {
  /**
   * This is list entry 0; subclasses emit a negative section only when the selected style is not
   * equal to it.
   */
  public static final NegativeStyle DEFAULT_NEGATIVE = new NegativeStyle(Color.BLACK, false, true);
  private final JPanel customPanel;
  private final JSpinner decimalSpinner;
  private final JList<NegativeStyle> negativeStyleJList;
  private final NumberTab tab;


  protected FormatScrollPane(NumberTab tab) {
    this.tab = tab;
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0D;
    gbc.weighty = 0.0D;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    customPanel = new JPanel();
    customPanel.setLayout(new GridBagLayout());
    JPanel spinnerPanel = new JPanel();
    // Starts at 2 decimals; updateSpinnerValue caps parsed values at this maximum of 5.
    SpinnerNumberModel spinnerModel = new SpinnerNumberModel(2, 0, 5, 1);
    decimalSpinner = new JSpinner(spinnerModel);
    decimalSpinner.addChangeListener(this);
    spinnerPanel.add(new JLabel("Decimal Places"));
    spinnerPanel.add(decimalSpinner);
    customPanel.add(spinnerPanel, gbc);
    // Row 1 is skipped so that subclasses can place their own control there.
    gbc.gridy = 2;
    gbc.insets = new Insets(0, 5, 2, 0);
    customPanel.add(new JLabel("Negative Style:"), gbc);
    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0D;
    gbc.weighty = 1.0D;
    negativeStyleJList = new JList<>();
    // setSelectedNegativeStyle selects by index, so this order is fixed: default, red, black with
    // parentheses, red with parentheses.
    DefaultListModel<NegativeStyle> model = new DefaultListModel<>();
    model.addElement(DEFAULT_NEGATIVE);
    model.addElement(new NegativeStyle(Color.RED, false, false));
    model.addElement(new NegativeStyle(Color.BLACK, true, false));
    model.addElement(new NegativeStyle(Color.RED, true, false));
    negativeStyleJList.setModel(model);
    negativeStyleJList.addListSelectionListener(this);
    customPanel.add(negativeStyleJList, gbc);
    setViewportView(customPanel);
    setBorder(new LineBorder(Color.GRAY));
    customPanel.setBackground(Designer.PEARSON_BG_COLOR);
  }

  /**
   * Fired by subclass controls such as the currency box or the separator checkbox.
   */
  public void actionPerformed(ActionEvent e) {
    refreshNegativeStyleCellRenderer();
  }

  protected void refreshNegativeStyleCellRenderer() {
    final String numberFormat = getNumberFormat();
    // Skips the write while no negative style is selected, since getNumberFormat then returns "".
    if (!numberFormat.isEmpty()) this.tab.getFormatTextField().setText(getNumberFormat());
    this.negativeStyleJList.setCellRenderer(createNegativeStyleCellRenderer());
  }

  public JSpinner getDecimalSpinner() {
    return decimalSpinner;
  }

  abstract public NegativeStyleCellRenderer createNegativeStyleCellRenderer();

  protected JPanel getCustomPanel() {
    return this.customPanel;
  }

  abstract public String getNumberFormat();

  public NegativeStyle getSelectedNegativeStyle() {
    return negativeStyleJList.getSelectedValue();
  }

  protected void setNegativeStyleCellRenderer(ListCellRenderer<Object> renderer) {
    this.negativeStyleJList.setCellRenderer(renderer);
  }

  public void setSelectedNegativeStyle(String numberFormat) {
    // The clearSelection call fires valueChanged with no selection, which writes nothing because
    // the format comes back empty.
    negativeStyleJList.clearSelection();
    if (!numberFormat.contains(";")) {
      negativeStyleJList.setSelectedIndex(0);
      return;
    }
    // The mapping is: no ";" gives 0; "[Red]" with "(" gives 3; "[Red]" alone gives 1; any other
    // format with ";" gives 2, even one without parentheses.
    if (numberFormat.contains("[Red]")) {
      if (numberFormat.contains("(")) negativeStyleJList.setSelectedIndex(3); else negativeStyleJList.setSelectedIndex(1);
    } else {
      negativeStyleJList.setSelectedIndex(2);
    }
  }

  /**
   * Handles spinner changes in the same way as actionPerformed handles subclass controls.
   */
  public void stateChanged(ChangeEvent e) {
    String numberFormat = getNumberFormat();
    if (!numberFormat.isEmpty()) tab.getFormatTextField().setText(getNumberFormat());
    this.negativeStyleJList.setCellRenderer(createNegativeStyleCellRenderer());
  }

  abstract public void updateNumberFormat(String numberFormat);

  /**
   * Counts the run of zeros directly after the last dot. For "#,##0.000;[Red](#,##0.000)" the
   * count is 3; seven zeros are capped to 5. Setting the value fires stateChanged, which rewrites
   * the format text.
   */
  protected void updateSpinnerValue(String numberFormat) {
    if (!numberFormat.contains(".")) {
      getDecimalSpinner().setValue(0);
    } else {
      int lastDot = numberFormat.lastIndexOf(".");
      int i = lastDot + 1;
      while (i < numberFormat.length() &&
          numberFormat.charAt(i) == '0') {
        i++;
      }
      int res = i - lastDot - 1;
      getDecimalSpinner().setValue(Integer.valueOf((res <= 5) ? res : 5));
    }
  }

  /**
   * A selection change updates only the text; the renderer does not depend on which style is
   * selected.
   */
  public void valueChanged(ListSelectionEvent e) {
    String numberFormat = getNumberFormat();
    if (!numberFormat.isEmpty()) this.tab.getFormatTextField().setText(getNumberFormat());
  }
}
