package com.mirafen.dialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Number page of Format Cells: a category (General, Number, Currency, Custom) and the number
 * format text. The Number and Currency categories show their format panes, which write the format
 * they build into the text field; Custom lets the text be typed.
 */
public class NumberTab extends JPanel implements ListSelectionListener {

    static final String GENERAL = "General", NUMBER = "Number", CURRENCY = "Currency", CUSTOM = "Custom";

    private final JList<String> categories = new JList<>(new String[] {GENERAL, NUMBER, CURRENCY, CUSTOM});
    private final JTextField formatTextField = new JTextField(20);
    private final CardLayout cards = new CardLayout();
    private final JPanel panes = new JPanel(cards);
    private final NumberFormatScrollPane numberPane;
    private final CurrencyFormatScrollPane currencyPane;

    public NumberTab(String numberFormat) {
        super(new BorderLayout());
        numberPane = new NumberFormatScrollPane(this);
        currencyPane = new CurrencyFormatScrollPane(this);
        panes.add(new JPanel(), GENERAL);
        panes.add(numberPane, NUMBER);
        panes.add(currencyPane, CURRENCY);
        panes.add(new JPanel(), CUSTOM);
        categories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel top = new JPanel(new GridLayout(2, 1));
        top.add(new JLabel("Format:"));
        top.add(formatTextField);
        add(new JScrollPane(categories), BorderLayout.WEST);
        add(panes, BorderLayout.CENTER);
        add(top, BorderLayout.SOUTH);

        setNumberFormat(numberFormat);
        categories.addListSelectionListener(this);
    }

    /** The field that holds the format; the format panes write into it. */
    public JTextField getFormatTextField() {
        return formatTextField;
    }

    /** The format as typed or built; empty or General means the general format. */
    public String getNumberFormat() {
        return formatTextField.getText();
    }

    /** Shows the format and picks the category it belongs to. */
    public void setNumberFormat(String numberFormat) {
        if (numberFormat == null || numberFormat.isEmpty()) {
            numberFormat = GENERAL;
        }
        formatTextField.setText(numberFormat);
        String category = categoryOf(numberFormat);
        categories.setSelectedValue(category, true);
        cards.show(panes, category);
        if (category == NUMBER) {
            numberPane.updateNumberFormat(numberFormat);
        } else if (category == CURRENCY) {
            currencyPane.updateNumberFormat(numberFormat);
        }
    }

    static String categoryOf(String numberFormat) {
        if (numberFormat.equalsIgnoreCase(GENERAL)) {
            return GENERAL;
        }
        String positive = numberFormat.split(";", -1)[0];
        if (positive.matches("(#,##)?0(\\.0+)?")) {
            return NUMBER;
        }
        if (positive.matches("\\[?\\$?[^#0]*[#0,.]+[^#0]*\\]?") && !positive.matches("[#0,.]+")
                && positive.matches(".*(\\p{Sc}|\\[\\$).*")) {
            return CURRENCY;
        }
        return CUSTOM;
    }

    /** Picking a category shows its pane; General sets the general format. */
    public void valueChanged(ListSelectionEvent e) {
        String category = categories.getSelectedValue();
        if (e.getValueIsAdjusting() || category == null) {
            return;
        }
        cards.show(panes, category);
        if (category.equals(GENERAL)) {
            formatTextField.setText(GENERAL);
        } else if (category.equals(NUMBER)) {
            String format = numberPane.getNumberFormat();
            if (!format.isEmpty()) formatTextField.setText(format);
        } else if (category.equals(CURRENCY)) {
            String format = currencyPane.getNumberFormat();
            if (!format.isEmpty()) formatTextField.setText(format);
        }
    }
}
