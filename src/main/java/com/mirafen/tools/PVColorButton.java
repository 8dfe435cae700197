package com.mirafen.tools;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JToggleButton;

/**
 * One colour of a colour picker: a square button filled with its colour, selected while it is
 * the colour picked (the pickers put their buttons in one ButtonGroup).
 */
public class PVColorButton extends JToggleButton {

    private final Color color;

    public PVColorButton(Color color) {
        this.color = color;
        setToolTipText(String.format("#%06x", color.getRGB() & 0xFFFFFF));
        setBorderPainted(false);
    }

    public Color getColor() {
        return color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The picked colour gets a frame, so the selection shows on any colour.
        if (isSelected() || getModel().isRollover()) {
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
