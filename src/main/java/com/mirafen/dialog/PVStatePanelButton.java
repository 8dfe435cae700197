/*
 * Flat button with no margin, fill, border or opacity, so only its black label is drawn, plus a
 * dashed focus rectangle when it has focus. It also holds a StatePanel reference that callers set
 * and read back through its accessors.
 */
package com.mirafen.dialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class PVStatePanelButton extends JButton {

  private StatePanel statePanel;

  public PVStatePanelButton(String s) {
    super(s);
    setMargin(new Insets(0, 0, 0, 0));
    setContentAreaFilled(false);
    setBorderPainted(false);
    setOpaque(false);
    setForeground(Color.BLACK);
  }

  public void setStatePanel(StatePanel statepanel) {
    this.statePanel = statepanel;
  }

  public StatePanel getStatePanel() {
    return this.statePanel;
  }
  
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (hasFocus())
      paintFocus(g);
  }

  /**
   * Draws the dashed rectangle 1 pixel inside the button's current bounds.
   */
  private void paintFocus(Graphics g) {
    Rectangle rectangle = new Rectangle(getSize());
    g.setColor(Color.BLACK);
    BasicGraphicsUtils.drawDashedRect(g, rectangle.x + 1, rectangle.y + 1, rectangle.width - 2, rectangle.height - 2);
  }
}
