/*
 * Renders each list entry as a sample negative amount drawn in that entry's NegativeStyle. The
 * renderer's fixed settings (grouping comma, currency, symbol and decimal places) shape the
 * digits, while each entry's style supplies the color, minus sign and parentheses.
 */
package com.mirafen.format;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class NegativeStyleCellRenderer extends DefaultListCellRenderer {
    private final String currencySymbol;
    private final int decimalPlaces;
    private final boolean useComma;
    private final boolean useCurrency;

    public NegativeStyleCellRenderer(final boolean useComma,
                                     final boolean useCurrency,
                                     final String currencySymbol,
                                     final int decimalPlaces) {
        this.useComma = useComma;
        this.useCurrency = useCurrency;
        this.currencySymbol = currencySymbol;
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public Component getListCellRendererComponent(final JList<?> list,
                                                  final Object value,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus) {
        // The superclass call sets the selection and focus colors first; the foreground and text
        // set below then replace its defaults.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Each list value must be a NegativeStyle, or this cast throws.
        final NegativeStyle negativeStyle = (NegativeStyle) value;
        // build the text
        final StringBuilder description = new StringBuilder();
        if (negativeStyle.isDisplayMinus()) {
            description.append("-");
        }
        if (negativeStyle.isUseParenthesis()) {
            description.append("(");
        }
        else if (!negativeStyle.isDisplayMinus()) {
            // A style with neither a minus sign nor parentheses gets a leading space in their
            // place.
            description.append(" ");
        }
        // The currency symbol goes before the digits, except for the one symbol tested here, which
        // is appended after them with a space.
        if (useCurrency && !"₽".equals(currencySymbol)) {
            description.append(currencySymbol);
        }
        if (useComma) {
            description.append("1,234");
        }
        else {
            description.append("1234");
        }
        if (decimalPlaces > 0) {
            description.append(".");
            // The digits count down to zero, e.g. three places give ".210" and two give ".10".
            for (int i = 0; i < decimalPlaces; i++) {
                description.append(decimalPlaces - i - 1);
            }
        }
        if (useCurrency && "₽".equals(currencySymbol)) {
            description.append(" ");
            description.append(currencySymbol);
        }
        if (negativeStyle.isUseParenthesis()) {
            description.append(")");
        }
        setForeground(negativeStyle.getColor());
        setText(description.toString());
        // This keeps the current font size and changes only the family.
        setFont(new Font("Tahoma", Font.PLAIN, getFont().getSize()));
        return this;
    }
}
