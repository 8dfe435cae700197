/*
 * A text area that turns on text antialiasing for all of its painting.
 */
package com.mirafen.tools;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextArea;

class AntialiasedTextArea extends JTextArea {
  final JTextAreaEX owner;

  AntialiasedTextArea(JTextAreaEX jtextareaex, int i, int i1) {
    super(i, i1);
    owner = jtextareaex;
  }

  @Override
  public void paintComponent(Graphics graphics) {
    ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    super.paintComponent(graphics);
  }
}
