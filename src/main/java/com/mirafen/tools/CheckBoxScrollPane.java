/*
 * A scrollable list of check boxes with a highlighted row driven by the keyboard. The outer scroll
 * pane takes focus and key events and passes them to the inner Panel. The Panel stacks its rows in
 * a one-column grid. It moves the highlight on arrow, page, Home and End keys, toggles the
 * highlighted box on space, and scrolls that row into view. Each Item sends its action events to
 * the Panel, which passes them on to every listener added through addActionListener. Filler panels
 * pad the grid so it always has at least visibleRows rows.
 */
package com.mirafen.tools;

import app.peer.JdkAdapter;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class CheckBoxScrollPane
    extends JScrollPane {

  /**
   * The Panel handles the event first. It consumes it only when the highlight moved or the key was
   * space; any other event, such as Up on row 0, goes on to the scroll pane's default handling.
   */
  protected void processKeyEvent(KeyEvent keyEvent) {
    panel.processKeyEvent(keyEvent);
    if (!keyEvent.isConsumed()) {
      super.processKeyEvent(keyEvent);
    }
  }

  /**
   * The Panel only repaints the highlighted row, so that row is redrawn whenever the pane gains or
   * loses focus.
   */
  public void processFocusEvent(FocusEvent focusEvent) {
    super.processFocusEvent(focusEvent);
    panel.processFocusEvent(focusEvent);
  }

  /**
   * Dash pattern of one pixel on and one pixel off, used for the outline around the highlighted
   * row.
   */
  static final float dashArray[] = {
      1, 1
  };
  Panel panel;

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    // Panel.setEnabled also sets every item and both scroll bars to the same state.
    panel.setEnabled(enabled);
  }

  public void addActionListener(ActionListener actionListener) {
    panel.addActionListener(actionListener);
  }

  public JCheckBox addItem(String s) {

    return panel.addItem(s);

  }

  public void checkLayout() {
    panel.checkLayout();
  }

  /**
   * @param row
   * @return true if the item is checked
   */
  public boolean isItemSelected(int row) {
    // row must be below getItemCount(). Between itemCount and visibleRows the component is a
    // filler JPanel, so the cast in getItem throws.
    return panel.getItem(row).isSelected();
  }

  public int getItemCount() {
    return panel.getItemCount();
  }

  public JCheckBox getCheckBox(int row) {
    return panel.getItem(row);
  }

  @Override
  public void setFont(Font f) {
    // A setFont call that comes before the constructor body assigns panel is ignored rather than
    // failing.
    if (panel != null) {
      panel.setFont(f);
    }
  }

  public void setItemSelected(int index, boolean bool) {
    panel.getItem(index).setSelected(bool);
  }

  public void setVisibleRows(int rows) {
    // Changes the Page Up/Down step and the preferred viewport height, and re-pads or trims the
    // filler rows.
    panel.setVisibleRows(rows);
  }

  class Panel
      extends JPanel
      implements Scrollable, ActionListener {

    /**
     * Items take component indexes 0 to itemCount-1, and fillers follow them.
     */
    int itemCount;
    /**
     * Also the least number of grid components and the Page Up/Down step, 4 by default.
     */
    int visibleRows;
    int highlightIndex = 0;

    /**
     * Height of a throwaway Item holding one space, used as the row height while there are no
     * items.
     */
    int defaultRowHeight = new Item(0, " ").getPreferredSize().height;

    public void paint(Graphics graphics) {
      setForeground(SystemColor.windowText);
      setBackground(SystemColor.window);
      setOpaque(true);
      super.paint(graphics);
    }

    protected void processKeyEvent(KeyEvent keyEvent) {

      // Only presses are handled, so typed and released events for the same key do not move the
      // highlight again.
      if (keyEvent.getID() != KeyEvent.KEY_PRESSED) {
        return;
      }

      int oldHighlight = highlightIndex;
      switch (keyEvent.getKeyCode()) {
        case KeyEvent.VK_PAGE_DOWN:
          // Example: 10 items, 4 visible, highlight 8 gives min(12, 9) = 9. With no items the
          // result is -1, and the next line clamps it to 0.
          highlightIndex = Math.min(highlightIndex + visibleRows, itemCount - 1);
          highlightIndex = Math.max(0, highlightIndex);
          break;
        case KeyEvent.VK_PAGE_UP:
          highlightIndex = Math.max(highlightIndex - visibleRows, 0);
          break;
        case KeyEvent.VK_UP:
          if (highlightIndex > 0)
            highlightIndex--;
          break;
        case KeyEvent.VK_DOWN:
          if (highlightIndex < itemCount - 1)
            highlightIndex++;
          break;
        case KeyEvent.VK_HOME:
          highlightIndex = 0;
          break;
        case KeyEvent.VK_END:
          highlightIndex = Math.max(itemCount - 1, 0);
          break;

        case KeyEvent.VK_SPACE:
          // Space is consumed even when there is no item to click.
          if (highlightIndex < itemCount)
            getItem(highlightIndex).doClick();
          keyEvent.consume();
          break;

      }

      // When the highlight is unchanged the event stays unconsumed, so the scroll pane can still
      // act on it.
      if (highlightIndex != oldHighlight) {
        ensureIndexIsVisible(highlightIndex);

        // The old row is repainted so it loses the highlight colours.
        getComponent(oldHighlight).repaint();
        getComponent(highlightIndex).repaint();
        keyEvent.consume();
      }
    }

    public void processFocusEvent(FocusEvent focusEvent) {
      getComponent(highlightIndex).repaint();
    }

    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);

      int itemCount = getItemCount();
      for (int i = 0; i < itemCount; i++) {
        getItem(i).setEnabled(enabled);
      }

      JScrollBar jscrollbar = getHorizontalScrollBar();
      if (jscrollbar != null) {
        jscrollbar.setEnabled(enabled);
      }
      jscrollbar = getVerticalScrollBar();
      if (jscrollbar != null) {
        jscrollbar.setEnabled(enabled);
      }
    }

    public void setHighlight(int i) {

      // This is a thrown error, not an assert statement, so it fires whether assertions are
      // enabled or not.
      if ((i < 0) || (i >= itemCount)) {
        throw new AssertionError();
      }
      int oldHighlight = highlightIndex;

      highlightIndex = i;
      getComponent(oldHighlight).repaint();
      getComponent(highlightIndex).repaint();

    }

    public void ensureIndexIsVisible(int i) {

      Rectangle rect = getVisibleRect();
      Component comp = getComponent(i);

      // If the row is only partly visible, it becomes the top row when it sits at or above the
      // first visible row. Otherwise it becomes the last of visibleRows rows. Example: 4 visible
      // rows, first visible row 2, i = 6 gives j = 3, so rows 3 to 6 are shown.
      if (!rect.contains(comp.getBounds())) {

        int j = i;
        if (j > getFirstVisibleIndex()) {
          j = i - visibleRows + 1;
        }
        Component comp2 = getComponent(j);
        getViewport().setViewPosition(new Point(0, comp2.getLocation().y));
        repaint();
      }
    }

    public void actionPerformed(ActionEvent actionEvent) {
      fireActionEvent(actionEvent);
    }

    Vector listeners;

    {
      listeners = new Vector();
    }

    public void addActionListener(ActionListener actionListener) {
      listeners.addElement(actionListener);
    }

    /**
     * The size is read once, so listeners added during dispatch do not get this event.
     */
    public void fireActionEvent(ActionEvent actionEvent) {
      int i = 0;
      int j = listeners.size();

      while (true) {
        if (i >= j) {
          return;
        }
        ActionListener listener = (ActionListener) listeners.elementAt(i);
        listener.actionPerformed(actionEvent);
        i++;
      }

    }

    class Item
        extends JCheckBox {
      /**
       * Position among the items, fixed when the item is created and compared with highlightIndex
       * when painting.
       */
      int index;

      public void processMouseEvent(MouseEvent mouseEvent) {
        super.processMouseEvent(mouseEvent);
        // After a left-button press the row is highlighted and focus moves to the outer pane, so
        // later keys go through its processKeyEvent.
        if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED
            && JdkAdapter.getJDKAdapter().getButton(mouseEvent) == MouseEvent.BUTTON1) {
          setHighlight(index);
          CheckBoxScrollPane.this.requestFocus();
        }
      }

      public Insets getInsets() {
        return new Insets(0, 1, 0, 1);
      }

      @Override
      public Insets getInsets(Insets insets) {
        insets.right = 0;
        insets.bottom = 0;
        insets.left = 0;
        insets.top = 0;
        return insets;
      }

      public void paint(Graphics graphics) {
        // The item count check keeps the Item made for defaultRowHeight, whose index is 0, from
        // painting as highlighted while there are no items.
        boolean isSelectedRow = (index == highlightIndex) && (index < itemCount);

        setForeground(isSelectedRow ? SystemColor.textHighlightText : SystemColor.windowText);
        setBackground(isSelectedRow ? SystemColor.textHighlight : SystemColor.window);

        setOpaque(true);
        super.paint(graphics);
        if (!isSelectedRow) {
          return;
        }

        if (!hasFocus()) {
          return;
        }

        if (graphics instanceof Graphics2D) {
          Graphics2D g2 = (Graphics2D) graphics;
          // XOR with black turns drawing in white into inverting each pixel, so the dashed outline
          // shows on any background.
          g2.setXORMode(new Color(0, 0, 0));
          g2.setColor(Color.white);
          g2.setStroke(
              new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0F, dashArray, 0.0F));
          // Width and height minus one keep the one-pixel rectangle inside the component.
          g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
      }

      Item(int itemIndex, String text) {
        index = itemIndex;
        setText(text);
        JdkAdapter.getJDKAdapter().setFocusable(this, false);
        setMargin(new Insets(0, 0, 0, 0));
        addActionListener(Panel.this);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
      }
    }

    public JCheckBox addItem(String text) {
      // The item goes in at index itemCount, before the fillers, so items stay together at the
      // top. checkLayout then drops a filler that is no longer needed.
      Item item = new Item(itemCount, text);
      add(item, itemCount);
      itemCount++;
      checkLayout();
      return item;
    }

    public void checkLayout() {
      // Example with 4 visible rows: 2 items and 2 fillers; adding a third item makes 5
      // components, so the one at index max(3, 4) = 4, a filler, is removed.
      while (getComponentCount() < visibleRows) {
        JPanel filler = new JPanel();
        filler.setBackground(SystemColor.window);
        add(filler);
      }
      int i = Math.max(itemCount, visibleRows);
      while (getComponentCount() > i) {
        remove(getComponent(i));
      }
    }

    public Insets getInsets() {
      return new Insets(0, 1, 0, 1);
    }

    @Override
    public Insets getInsets(Insets insets) {
      insets.right = 2;
      insets.bottom = 2;
      insets.left = 2;
      insets.top = 2;
      return insets;
    }

    public Dimension getPreferredScrollableViewportSize() {
      Dimension size = getPreferredSize();
      if (getItemCount() > 0) {
        // With items present the height shows exactly visibleRows rows. The width stays the
        // preferred width.
        size.height = (getRowHeight() * visibleRows);
      }
      return size;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      if (orientation == SwingConstants.HORIZONTAL) {
        Font font = getFont();
        // Horizontal scrolling steps by the font size, or by 1 when no font is set.
        return font == null ? 1 : font.getSize();
      }
      int i = getFirstVisibleIndex();
      if (i == -1) {
        return 0;
      }
      Point location = getCellLocation(i);
      int j = getRowHeight();
      if (direction > 0) {
        // Scrolling down moves by what remains of the first visible row. Example: rows of 20, row
        // 2 at y 40, view at y 45 gives 15, which brings row 3's top to the top of the view.
        return j - (visibleRect.y - location.y);
      }
      // When the view already starts exactly at a row top, scrolling up moves one full row, or 0
      // at row 0. Otherwise it moves back to the current row's top.
      if (location.y == visibleRect.y) {
        if (i == 0) {
          return 0;
        }
        location = getCellLocation(i - 1);
        if (location != null) {
          return j;
        }
        return 0;
      }
      return visibleRect.y - location.y;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // One page is the whole visible height or width.
      return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
      if ((getParent() instanceof JViewport)) {
        // The panel stretches to the viewport only when the viewport is larger than its preferred
        // size. Otherwise the scroll bars take over.
        return getParent().getWidth() > getPreferredSize().width;
      }
      return false;
    }

    public boolean getScrollableTracksViewportHeight() {
      if ((getParent() instanceof JViewport)) {
        return getParent().getHeight() > getPreferredSize().height;
      }
      return false;
    }

    public JCheckBox getItem(int index) {
      return (JCheckBox) getComponent(index);
    }

    public int getItemCount() {
      return itemCount;
    }

    public int getRowHeight() {

      int myItemCount = getItemCount();
      // The first item's preferred height stands for every row.
      return (myItemCount <= 0) ? defaultRowHeight : getItem(0).getPreferredSize().height;
    }

    public int getFirstVisibleIndex() {
      Rectangle visibleRect = getVisibleRect();
      return locationToIndex(visibleRect.getLocation());
    }

    public Point getCellLocation(int index) {
      if ((index >= 0) && (index < getItemCount())) {
        return getItem(index).getLocation();
      }
      return null;
    }

    public int locationToIndex(Point point) {
      int i = getRowHeight();
      // Example: y 45 with rows of 20 gives index 2. The result is not capped at the item count.
      return i <= 0 ? -1 : point.y / i;
    }

    public void setVisibleRows(int rows) {
      visibleRows = rows;
      checkLayout();
    }

    public void setFont(Font font) {
      // The font is applied to every child, fillers included.
      Component[] components = getComponents();
      int i = components.length;
      while (true) {
        if (i <= 0) {
          return;
        }
        components[(--i)].setFont(font);
      }
    }

    Panel() {
      // Zero grid rows lets GridLayout add as many rows as there are components in one column. The
      // constructor then pads with four fillers.
      setLayout(new GridLayout(0, 1, 0, 0));
      visibleRows = 4;
      checkLayout();
    }
  }

  public CheckBoxScrollPane() {

    setViewportView(panel = new Panel());
    panel.setFont(getFont());
    // The scroll bars are made non-focusable and the pane focusable, so focus and keys reach the
    // overridden handlers above.
    JdkAdapter.getJDKAdapter().setFocusable(getHorizontalScrollBar(), false);
    JdkAdapter.getJDKAdapter().setFocusable(getVerticalScrollBar(), false);

    JdkAdapter.getJDKAdapter().setFocusable(this, true);

    // The two masks are separate bits, so adding them gives the same value as OR.
    enableEvents(AWTEvent.FOCUS_EVENT_MASK + AWTEvent.KEY_EVENT_MASK);

  }

  /**
   * @return Dimension
   * @see java.awt.Component#getPreferredSize()
   */
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // The scroll bar width is added to the panel's width so a vertical scroll bar does not cover
    // the check boxes. The height is left to the superclass.
    d.width = getVerticalScrollBar().getPreferredSize().width
        + panel.getPreferredSize().width;
    return d;
  }

}
