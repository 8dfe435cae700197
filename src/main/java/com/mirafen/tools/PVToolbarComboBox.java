/*
 * A combo box that outlines itself in the look-and-feel's combo selection colour while it has
 * focus.
 */
package com.mirafen.tools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComboBox;
import javax.swing.UIManager;

public class PVToolbarComboBox extends JComboBox{


	@Override
	public void paint(Graphics g) {
		super.paint(g);
		boolean hasFocus=hasFocus();
		if (hasFocus) { // draw a focus rectangle
			Graphics2D g2d=(Graphics2D)g;
			Color c=g2d.getColor();
			g2d.setColor(UIManager.getColor("ComboBox.selectionBackground")); //$NON-NLS-1$
			g2d.drawRect(3, 2, this.getWidth()-7, this.getHeight()-6);
			// The previous colour is restored so later painting with this Graphics keeps it.
			g2d.setColor(c);
		}
	}
}
