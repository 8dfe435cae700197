package com.mirafen;

import app.peer.BaseControlAdapter;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * The panel of a popup list (a combo box's): it shows the list's view through the popup's adapter
 * inside a scroll pane, which scrolls it by whole items.
 */
public class PopupListPanel extends Panel implements Scrollable
{
  public static final long serialVersionUID = 1L;

  /** The height of one item: one step of the scroll pane. */
  private final int scrollUnit;

  public PopupListPanel(BaseControlAdapter adapter, int scrollUnit)
  {
    super(adapter);
    this.scrollUnit = Math.max(1, scrollUnit);
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return scrollUnit;
  }

  /** A page is as many whole items as the visible part holds, at least one. */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    int extent = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    return Math.max(scrollUnit, extent / scrollUnit * scrollUnit);
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }
}
