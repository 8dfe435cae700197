package com.mirafen.format;

import java.awt.Color;

/**
 * Describes a way of showing negative numbers: the color, whether parentheses
 * are used and whether a minus sign is shown.
 */
public class NegativeStyle {
    /**
     * Immutable: all fields are final and set only in the constructor. The color is stored as
     * given, with no null check.
     */
    private final Color color;
    private final boolean parenthesis;
    private final boolean displayMinus;

    public NegativeStyle(final Color color, final boolean parenthesis, final boolean displayMinus) {
        this.color = color;
        this.parenthesis = parenthesis;
        this.displayMinus = displayMinus;
    }

    public Color getColor() {
        return color;
    }

    public boolean isUseParenthesis() {

        return parenthesis;
    }

    public boolean isDisplayMinus() {

        return displayMinus;
    }

}
