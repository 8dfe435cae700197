/*
 * Radio button that paints its own face. Style 0 shows the word "None" in black; any other style
 * shows a sample border in the given color. It adds a bevel when selected, armed or pressed, and a
 * dashed rectangle when focused. The width and height given at construction set the preferred size
 * and the drawing geometry; setLineColor repaints only when the color actually changes.
 */
package com.mirafen.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.JRadioButton;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class PVLineStyleButton extends JRadioButton {
  
  private final int height;
  private final int width;

  private Color color;
  private int lineStyle;

  public PVLineStyleButton(int lineStyle, Color color, int width, int height) {
    this.lineStyle = lineStyle;
    this.color = color;
    this.width = width;
    this.height = height;
    setPreferredSize(new Dimension(width, height));
  }

  void setLineColor(Color color) {
    if (!Objects.equals(this.color, color)) {
      this.color = color;
      repaint();
    }
  }

  public void paintComponent(Graphics g) {
    Color originalColor = g.getColor();
    g.setColor(this.color);
    // Style 1 draws one rectangle inset 4. Style 2 adds one inset 5. Style 6 draws insets 4 and 6
    // in the color and inset 5 in white. Any other nonzero style draws insets 4, 6 and 5 all in
    // the color.
    if (this.lineStyle != 0) {
      g.drawRect(4, 4, this.width - 9, this.height - 9);
      if (this.lineStyle != 1) {
        if (this.lineStyle != 2)
          g.drawRect(6, 6, this.width - 13, this.height - 13);
        if (this.lineStyle == 6)
          g.setColor(Color.white);
        g.drawRect(5, 5, this.width - 11, this.height - 11);
      }
    } else {
      g.setColor(Color.BLACK);
      FontMetrics fontmetrics = g.getFontMetrics();
      int ascent = fontmetrics.getAscent();
      int textWidth = fontmetrics.stringWidth("None");
      // Centers the text horizontally; the baseline sits at (height - ascent) / 2 + ascent - 1 so
      // the glyphs are centered vertically.
      g.drawString("None", (this.width - textWidth) / 2, (this.height - ascent) / 2 + ascent - 1);
    }
    if (this.isSelected() || ((this.getModel()).isArmed()) || ((this.getModel()).isPressed()))
      drawBorder(g);
    if (this.hasFocus())
      paintFocus(g);
    // Restores the caller's color, since the drawing steps above change it.
    g.setColor(originalColor);
  }

  /**
   * Dark top and left edges with light bottom and right edges, using the component's actual size
   * rather than the stored width and height.
   */
  private void drawBorder(Graphics g) {
    int x = getWidth() - 1;
    int y = getHeight() - 1;
    g.setColor(Color.DARK_GRAY);
    g.drawLine(0, 0, x, 0);
    g.drawLine(0, 0, 0, y);
    g.setColor(Color.LIGHT_GRAY);
    g.drawLine(0, y, x, y);
    g.drawLine(x, 0, x, y);
  }

  private void paintFocus(Graphics g) {
    Rectangle rectangle = new Rectangle(getSize());
    g.setColor(Color.BLACK);
    BasicGraphicsUtils.drawDashedRect(g, rectangle.x + 1, rectangle.y + 1, rectangle.width - 2, rectangle.height - 2);
  }
}
