package com.mirafen.tools;

import com.mirafen.Dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * The grid of the dialogs: a GridBagLayout that places a component at a column and row of its
 * container and hooks it to its dialog (buttons report their clicks to the dialog, and every
 * component hands its keys to the dialog, so Escape cancels and Enter in a text field confirms).
 */
public class DialogGridLayout extends GridBagLayout {

    /** The gap around a component at column x: none left of the first column, 10 pixels elsewhere. */
    public Insets getInsets(int x) {
        return new Insets(5, x == 0 ? 0 : 10, 0, 0);
    }

    /** Places comp at column x, row y, one cell, at the west of its cell. */
    public void insert(Dialog dialog, Container container, Component comp, int x, int y) {
        insert(dialog, container, comp, x, y, 1, 1);
    }

    /** Places comp at column x, row y over width columns and height rows. */
    public void insert(Dialog dialog, Container container, Component comp, int x, int y, int width,
            int height) {
        insert(dialog, container, comp, x, y, width, height, 0, 0, 0, 0, getInsets(x),
                GridBagConstraints.NONE, GridBagConstraints.WEST);
    }

    /** Places comp at column x, row y, filling its cell's width, at the west. */
    public void insertHW(Dialog dialog, Container container, Component comp, int x, int y) {
        insert(dialog, container, comp, x, y, 1, 1, 0, 0, 0, 0, getInsets(x),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
    }

    /** Places comp at column x, row y, filling its cell's width, at the north. */
    public void insertHN(Dialog dialog, Container container, Component comp, int x, int y) {
        insert(dialog, container, comp, x, y, 1, 1, 0, 0, 0, 0, getInsets(x),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    /** Places comp with every constraint given. */
    public void insert(Dialog dialog, Container container, Component comp, int x, int y, int width,
            int height, double weightX, double weightY, int padX, int padY, Insets insets, int fill,
            int anchor) {
        if (container.getLayout() != this) {
            container.setLayout(this);
        }
        GridBagConstraints c = new GridBagConstraints(x, y, width, height, weightX, weightY, anchor,
                fill, insets, padX, padY);
        container.add(comp, c);
        if (dialog != null) {
            if (comp instanceof AbstractButton) {
                ((AbstractButton) comp).addActionListener(dialog);
            }
            comp.addKeyListener(dialog);
        }
    }
}
