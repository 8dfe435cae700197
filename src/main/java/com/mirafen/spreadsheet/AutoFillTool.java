/*
 * Runs the fill-handle drag. hit() reports whether the press lands in a small square at the
 * bottom-right corner of a single showable selection, and records that area and its corner cell.
 * down() snapshots the selection and the pane. move() extends the selection down or across from
 * the corner in whole steps. up() copies the source into the added cells and then continues each
 * row or column as a series. Fields set by hit() and down() are read by move() and up(), so those
 * two must run first.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.UndoableEdit;

import com.mirafen.ss.Action;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;

import com.mirafen.ss.SSView;

import com.mirafen.CellException;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.paint.ItemIndex;
import com.mirafen.paint.RegionRect;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.AreaAnchor;
class AutoFillTool extends MouseTracker implements RangeSource
{
  public boolean down()
  {
    SSView view = (SSView)controller.getView();
    // The pane under the pointer becomes the auto-scroll pane, and move() keeps using it unless
    // panes are frozen.
    clone = view.getPane(getX(), getY());
    view.setAutoScrollPane(clone);
    autoFill = view.getSelection().clone(view.getSheetViewInfo());

    // Both steps start at 1, but if the merged-cell iterator yields an anchor lying inside the
    // first selected area, they become that area's row and column counts, so a drag advances in
    // copies of the whole area.
    checkLocked = bottom = 1;
    // adapt fill along merged-cell boundaries
    Sheet sheet = view.getSheet();
    TAreaConst area = autoFill.getAreaConst(0);
    ItemIndex.Iterator anchors = sheet.getMergedCellsIterator(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    while (anchors.next())
    {
      AreaAnchor anchor = (AreaAnchor)anchors.get();
      if (area.contains(anchor))
      {
        bottom = area.getNrRows();
        checkLocked = area.getNrCols();
        break;
      }
    }
    // The break still reaches this release, so the iterator is released after an early exit as
    // well as after a full scan.
    anchors.release();

    return true;
  }

  public boolean hit()
  {
    boolean hit = false;
    Controller controller = (Controller)this.controller;
    SSView view = (SSView)getView();
    Selection selection = view.getSelection();
    RegionRect box = new RegionRect();
    // Fill is offered only for one showable area, when the view allows fill ranges, fill is not
    // suppressed and no cell edit is in progress.
    if (view.getSheetViewInfo().isAllowFillRange()
      && selection.isShowableSelection()
      && !SSView.isFillSuppressed()
      && !controller.isEditing()
      && selection.getAreaCount() == 1)
    {
      sourceArea.copy(selection.getAreaConst(0));
      // The handle exists only while the selected area is visible in the pane under the pointer.
      if (view.getPainter(view.getPane(getX(), getY()), 127).calcRectIfInside(sourceArea.getRow1(),
        sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2(), box, true, true))
      {
        // fill handle at the bottom-right corner of the selection
        box.left = box.right - 1;
        box.right += 5;
        box.top = box.bottom - 1;
        box.bottom += 5;
        hit = box.ptInRect(getX(), getY());
        if (hit)
        {
          // The selection is set again to the same single area, keeping its active cell and
          // anchor.
          anchorCell.set(sourceArea.getRow2(), sourceArea.getCol2());
          selection.setSelection(sourceArea.getRow1(), sourceArea.getCol1(), sourceArea.getRow2(), sourceArea.getCol2(),
            selection.getActiveRow(), selection.getActiveCol(),
            selection.getActiveAnchorRow(), selection.getActiveAnchorCol());
        }
      }
    }
    return hit;
  }

  public boolean move()
  {
    Controller controller = (Controller)this.controller;
    boolean moved = false;
    // While isClick() holds, the selection is left alone and false is returned.
    if (!isClick())
    {
      moved = true;
      SSView view = (SSView)getView();
      CellAddress topLeft = view.getSelection().activeCell.cloneTCell();
      int pane = clone;
      if (view.getSheetViewInfo().isFrozenPanes()) // limit pane changes
        pane = view.getPane(getX(), getY(), true);
      // Writes the cell under the pointer into topLeft, taking the scroll offsets into account.
      view.getPainter(pane, 127).applyCellOffset(getX(), getY(), topLeft,
        scrollY, scrollX);
      int row1 = topLeft.getRow(), col1 = topLeft.getCol();

      // Clamping to the corner cell keeps the fill from ever reaching above or to the left of the
      // source's bottom-right cell.
      if (col1 < anchorCell.getCol())
        col1 = anchorCell.getCol();
      if (row1 < anchorCell.getRow())
        row1 = anchorCell.getRow();

      int nrRows = row1 - anchorCell.getRow();
      int nrCols = col1 - anchorCell.getCol();
      // The larger distance sets the direction and ties go across: from corner (5,3) to (9,4)
      // there are 4 rows against 1 column, so col1 is pinned to 3 and the fill goes down.
      if (nrCols < nrRows)
      {
        // going down
        col1 = anchorCell.getCol();
      }
      else
      {
        // going across
        row1 = anchorCell.getRow();
      }

      // align to whole merged blocks
      TAreaConst area = autoFill.getAreaConst(0);
      // Rounds up to the last row or column of a whole step counted from the area's top-left cell:
      // with top row 2 and step 2, row 4 becomes 5 and row 6 becomes 7, while step 1 leaves the
      // value unchanged.
      row1 = area.getRow1() + ((row1 - area.getRow1() + bottom) / bottom * bottom) - 1;
      col1 = area.getCol1() + ((col1 - area.getCol1() + checkLocked) / checkLocked * checkLocked) - 1;

      controller.extendSelectionToPane(row1, col1, pane);
    }

    return moved;
  }

  public boolean up()
  {
    Controller controller = (Controller)this.controller;
    SSView view = controller.view;
    view.clearAutoScrollPane();
    // the newly filled part of the selection
    TArea[] areas = view.getSelection().getAreaConst(0).subtract(sourceArea);
    view.getSheet();
    // An unchanged selection leaves nothing added, so nothing is written and false is returned.
    boolean fill = areas.length != 0;
    if (fill)
    {
      try
      {
        Action action = controller.getAction();
        // Source and target are both checked before anything is written, so a locked cell stops
        // the fill before any copying.
        action.checkLocked(sourceArea, (short)47);
        action.checkLocked(areas[0], (short)47);

        // The undoable edit is raised only when the controller asks for one, and before the sheet
        // changes.
        if (controller.wantsUndoableEdit())
          controller.fireUndoableEdit(UndoableEdit.getSheetEdit(view, 1073741919));

        // Only the first added piece is used; the source cells are copied into it before any
        // series continuation.
        action.copyRange(areas[0], sourceArea, (short)0, false, (short)7);
        if (view.getSheetViewInfo().isAllowAutoFill())
        {
          // Each row of the source continues its own series across, each column its own down.
          if (sourceArea.getRow2() == areas[0].getRow2())
            for (int row = areas[0].getRow1(); row <= areas[0].getRow2(); row++)
              fillSeries(action, row, areas[0].getCol1() - 1, 0, areas[0].getNrCols(), 0, areas[0].getCol1() - 1, sourceArea.getNrCols());
          else if (sourceArea.getCol2() == areas[0].getCol2())
            for (int col = areas[0].getCol1(); col <= areas[0].getCol2(); col++)
              fillSeries(action, areas[0].getRow1() - 1, col, areas[0].getNrRows(), 0, areas[0].getRow1() - 1, 0, sourceArea.getNrRows());
        }
      }
      catch (CellException e)
      {
        // Error 1 is dropped without a message and any other error is shown; either way true is
        // returned because the selection grew.
        if (e.getError() != 1)
          view.showError(e);
      }
    }
    return fill;
  }

  /** One row or column's series fill; one that follows no series (error 1) keeps its copies. */
  private static void fillSeries(Action action, int row, int col, int rows, int cols, int rowAdd, int colAdd, int count) throws CellException
  {
    try
    {
      action.autoFill(row, col, rows, cols, rowAdd, colAdd, count);
    }
    catch (CellException e)
    {
      // Other errors propagate to up(), which stops there, so the later rows or columns keep only
      // their copies.
      if (e.getError() != 1)
        throw e;
    }
  }

  AutoFillTool(Controller controller)
  {
    super(controller, (short)28, true);
  }

  /**
   * Set by hit() to the source's bottom-right cell.
   */
  CellAddress anchorCell = new CellAddress();
  /**
   * Copied in place by hit(); up() subtracts it from the final selection to find the added cells.
   */
  TArea sourceArea = new TArea();
  Selection autoFill;
  /**
   * bottom and checkLocked hold the row and column step sizes set in down(), and clone holds the
   * pane chosen there.
   */
  int bottom, checkLocked, clone;
}
