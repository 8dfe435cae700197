package com.mirafen.tools;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 * A combo box whose popup hands its mouse events to a sample panel (see {@link CustomComboBoxUI}):
 * the panel shows the item under the mouse while the list is open.
 */
public class ComboBoxBase extends JComboBox {

  private final SamplePanel samplePanel = new SamplePanel();

  public ComboBoxBase(Object[] items) {
    super(items);
    setUI(new CustomComboBoxUI(this));
  }

  public SamplePanel getSamplePanel() {
    return samplePanel;
  }

  /** Shows the item that the mouse is over in the popup's list, else the selected one. */
  public class SamplePanel extends JPanel implements MouseInputListener {

    private Object sample;

    public Object getSample() {
      return sample != null ? sample : getSelectedItem();
    }

    private void track(MouseEvent e) {
      if (e.getSource() instanceof javax.swing.plaf.basic.ComboPopup) {
        JList list = ((javax.swing.plaf.basic.ComboPopup) e.getSource()).getList();
        int index = list.locationToIndex(javax.swing.SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), list));
        sample = index >= 0 ? getItemAt(index) : null;
        repaint();
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Object shown = getSample();
      if (shown != null) {
        g.setColor(getForeground());
        g.drawString(shown.toString(), 2, getHeight() - g.getFontMetrics().getDescent() - 2);
      }
    }

    public void mouseMoved(MouseEvent e) { track(e); }
    public void mouseDragged(MouseEvent e) { track(e); }
    public void mouseEntered(MouseEvent e) { track(e); }
    public void mouseExited(MouseEvent e) { sample = null; repaint(); }
    public void mouseClicked(MouseEvent e) { }
    public void mousePressed(MouseEvent e) { }
    public void mouseReleased(MouseEvent e) { sample = null; repaint(); }
  }
}
