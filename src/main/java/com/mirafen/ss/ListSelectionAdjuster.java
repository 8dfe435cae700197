/*
 * Implements the drop-down list of a combo cell. View draws the model's items as stacked 1-based
 * rows of equal height, then redraws the selected row with its own pens and font. SelectMouser
 * turns pointer moves into row highlighting and a mouse-up into a committed selection. Controller
 * falls back to that mouser when the base controller finds no match. setSelection clamps a
 * requested row, stores it in the view and scrolls a popup adapter so the row stays in sight.
 */
package com.mirafen.ss;

import com.mirafen.mvc.BaseController;
import com.mirafen.mvc.BaseView;
import com.mirafen.mvc.Mouser;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleUtils;

import java.awt.Point;

public class ListSelectionAdjuster extends ArrayUtil
{
  transient ListSelectionAdjuster.View view;
  transient ListSelectionAdjuster.Controller controller;


  /**
   * Both fields are transient, so they must be attached again after deserialization before
   * setSelection does anything.
   */
  protected void attach(ListSelectionAdjuster.View view, ListSelectionAdjuster.Controller controller)
  {
    this.view = view;
    this.controller = controller;
  }

  public ListSelectionAdjuster(ListSelectionAdjuster.View view,
                               ListSelectionAdjuster.Controller controller)
  {
    attach(view, controller);
  }

  /**
   * With no view attached this does nothing. The row is clamped to 0..numItems, so -3 becomes 0
   * and numItems+4 becomes numItems.
   */
  public void setSelection(int row, int direction, int rowsVisible)
  {
    if (this.view != null)
    {
      int numItems = view.getListModel().getNumItems();
      if (row > numItems)
        row = numItems;
      if (row < 0)
        row = 0;
      // A visible-row count below 1 hides the list and keeps the old selectedRow, but the scroll
      // step below still runs.
      if (rowsVisible < 1)
        this.view.setVisible(false);
      else
      {
        this.view.selectedRow = row;
        this.view.invalidate();
      }

      /*
      * Now scroll up or down if necessary.
      */
      ViewAdapter adapter = this.view.getAdapter();
      // Moving down past row 8 makes row-7 visible (row 12 shows index 5). Moving up from a row
      // above 1 that has at least 8 items below it makes that row itself visible.
      if ((adapter instanceof app.sheet.ui.PopupAdapter))
      {
        if ((row > 8) && (direction > 0))
          ((app.sheet.ui.PopupAdapter) adapter).ensureIndexIsVisible(row - 7 + 0);
        else if ((row > 1)
                && (numItems - row >= 8)
                && (direction < 0))
          ((app.sheet.ui.PopupAdapter) adapter).ensureIndexIsVisible(row + 0);
      }

    }
  }

  public static class SelectMouser extends Mouser
  {
    Bounds bounds = new Bounds();

    @Override
    public boolean up()
    {
      ((View) getView()).handleSelection(getX(), getY());

      return true;
    }

    @Override
    public boolean move()
    {
      ((View) getView()).hiliteSelection(getX(), getY());
      return true;
    }

    @Override
    public boolean wantMovesWithMouseUp()
    {
      return true;
    }

    /**
     * The pointer y is offset by the adapter's top edge before it is tested against the adapter's
     * bounds.
     */
    @Override
    public boolean hit()
    {
      controller.getAdapter().getBounds(bounds);
      return bounds.contains(getX(), getY() + bounds.y);
    }

    SelectMouser(Controller controller)
    {
      super(controller, (short) 12, false);
    }
  }

  public static class View extends BaseView
  {

    /**
     * The combo view supplies the model, fonts, palette, painter zoom and the device context used
     * for measuring.
     */
    protected ComboCell.View host;

    Bounds rowBounds = new Bounds();

    /**
     * Rows are 1-based; 0 means nothing is selected, and paint then draws no highlight.
     */
    int selectedRow = 0;
    int itemHeight = 0;

    Font selectedFont;   // font of the selected row.
    int dropdownBKColor;  // background color of the dropdown.

    /**
     * itemHeight is the selected font's text height minus one, measured at the host painter's
     * zoom, and the context is released straight after. A stored colour of -1 is replaced by 1.
     * Any Throwable in the lookup chain leaves dropdownBKColor at its current value, which is 0
     * when this runs from the constructor.
     */
    public void init()
    {
      CellGroup group = getGroup();
      DeviceContextBase dc = getDrawContext();

      String fname = LocaleUtils.getUIFont(group.getUILocale());
      selectedFont.setFont(160,
                                  false,
                                  false,
                                  false,
                                  false,
                                  false,
                                  false,
                                  5,
                                  fname,
                                  0);
      dc.setFont(selectedFont, host.getPainter().zoom, host.getPainter().scaledPixelsY);
      itemHeight = dc.getTextHeight() - 1;
      releaseDrawContext(dc);
      selectedRow = getListModel().getSelection();
      try
      {
        dropdownBKColor = host.m_comboBox.getSheet().getBook().dropdownBKColor;
        if (dropdownBKColor == -1)
          dropdownBKColor = 1;
      }
      catch (Throwable t)
      {
        // ignored
      }
    }

    public View(final ComboCell.View cbxView, ViewAdapter clnt)
    {
      super(cbxView.getModel(), clnt);
      selectedFont = new Font(clnt);
      host = cbxView;
      init();
      final Font defaulFont = host.getPaintFont();
      selectedFont = new Font(defaulFont);
      selectedFont.setItalic(true);
    }

    public void cancel()
    {
      host.onCancel();
      destroy();
    }

    DeviceContextBase getDrawContext()
    {
      DeviceContextBase dc = host.m_fcv.getAdapter().getDC();
      return dc;
    }

    void releaseDrawContext(DeviceContextBase dc)
    {
      host.m_fcv.getAdapter().release(dc);
    }

    ComboCell.Model getListModel()
    {
      return (ComboCell.Model) getModel();
    }

    public int getHeight()
    {
      return getListModel().getNumItems() * getItemHeight();
    }

    public int getItemHeight()
    {
      return itemHeight;
    }

    /**
     * The model's line limit is capped by the item count, with a floor of one. With a limit of 8
     * and 3 items this gives 3; with no items it gives 1.
     */
    public int getNumRows()
    {
      int maxLines = getListModel().getMaxLines();
      int numItems = getListModel().getNumItems();
      if (numItems < maxLines)
      {
        maxLines = numItems;
        if (maxLines == 0)
          maxLines = 1;
      }
      return maxLines;
    }

    @Override
    public Palette getPalette()
    {
      return host.getPalette();
    }

    /**
     * Maps a y offset to a row clamped to 1..numItems. With itemHeight 15, y=40 gives 40/15+1 = 3,
     * the row drawn from 30 to 45.
     */
    public int getRow(int y)
    {
      int row = y / getItemHeight() + 1;
      if (row < 1)
        row = 1;
      else if (row > getListModel().getNumItems())
        row = getListModel().getNumItems();
      return row;
    }

    /**
     * Returns the top of the selected row, matching drawRow's (row-1)*itemHeight layout.
     */
    public Point getSelectionPosition()
    {
      return new Point(0, (this.selectedRow - 1) * getItemHeight());
    }

    public int getVisibleHeight()
    {
      return getNumRows() * getItemHeight();
    }

    /**
     * Commits the row under y to the model, hides the list, clears the sheet view's open flag and
     * returns focus to the container before the optional listener is told.
     */
    public void handleSelection(int x, int y)
    {
      getListModel().setSelection(getRow(y), true);
      setVisible(false);
      host.m_fcv.m_ssView.dropdownOpen = false;
      ((app.peer.BaseControlAdapter) host.m_fcv.getClientAdapter()).getContainer().requestFocus();

      if (host.m_listener != null)
        host.m_listener.onSelection();
    }

    public void hiliteSelection(int x, int y)
    {
      int row = getRow(y);
      // Repaint is requested only when the pointer enters a different row.
      if (row != this.selectedRow)
      {
        invalidate();
        this.selectedRow = row;
      }
    }

    /**
     * Every row is first filled with the drop-down background in the host font. Then, if a row is
     * selected, that row alone is drawn again one pixel narrower with its own pens and
     * selectedFont.
     */
    @Override
    public void paint(DeviceContextBase dc, int x, int y, int width, int height)
    {
      dc.setPen(1);
      dc.setFill(this.dropdownBKColor);
      int numrows = getListModel().getNumItems();
      for (int row = 1; row <= numrows; row++)
        drawRow(dc, row, x, width, host.getPaintFont());

      if ((this.selectedRow > 0) && (numrows > 0))
      {
        dc.setPen(74);
        dc.setFill(73);
        drawRow(dc, this.selectedRow, x, width - 1, this.selectedFont);
      }
      super.paint(dc, x, y, width, height);
    }

    void drawRow(DeviceContextBase dc, int row, int x, int width, Font font)
    {
      this.rowBounds.setBounds(x, (row - 1) * getItemHeight(), width, getItemHeight());
      dc.fillRect(x, (row - 1) * getItemHeight(),
                  width, getItemHeight());
      // The text box starts 7 units right of the filled rectangle; the fill itself is not
      // indented.
      this.rowBounds.x += 7;  // indent
      dc.setFont(font, host.getPainter().zoom, host.getPainter().scaledPixelsY);
      dc.drawText(getListModel().getItemText(row, true), this.rowBounds, 0L);
    }
  }

  public static class Controller extends BaseController
  {
    protected SelectMouser mouser = new SelectMouser(this);

    /**
     * Mousers from the base controller take priority. This list's mouser fills slot 0 only if none
     * matched and the pointer is inside the adapter bounds.
     */
    @Override
    protected boolean findMouser(Mouser[] mousers)
    {
      boolean match = super.findMouser(mousers);

      if ((!match) && (this.mouser.hit()))
      {
        mousers[0] = this.mouser;
        match = true;
      }
      return match;
    }

    public Controller(BaseView model)
    {
      super(model);
    }
  }
}
