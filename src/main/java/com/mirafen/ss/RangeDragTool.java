/*
 * Moves or copies the single selected range when the user drags its border with the mouse. hit
 * checks that the press lands on the border of the one selected area, then records the source
 * area, its corners, the active cell and the starting cell. down saves the selection, marks it as
 * moving and fixes the pane used for autoscroll. move turns the pointer into a row and column
 * offset and shows the shifted selection. up applies the offset through the controller's Action,
 * with notifications and an undo edit, or restores the selection and shows the error.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import com.mirafen.CellException;
import com.mirafen.ModifyActionEvent;
import com.mirafen.mvc.MouseTracker;

public class RangeDragTool extends MouseTracker implements ChartAccess {
   /**
    * Read from the control key at press; picks copyRange over moveRange and the CTRL_DRAG_AND_DROP
    * notification.
    */
   boolean copyMode;
   /**
    * Shift from the source area in rows and columns; reset in hit, clamped in move, and a zero
    * offset makes up do nothing.
    */
   CellPos offset;
   CellPos currentPoint;
   /**
    * Cell under the press, kept inside the source area; move measures the offset from it.
    */
   CellPos lastPoint;
   CellPos anchorCell;
   CellPos topLeft;
   CellPos bottomRight;
   TArea sourceArea;
   Selection savedSelection;
   /**
    * Pane under the press; move reads every later pointer position through this pane, even after
    * the pointer leaves it.
    */
   int dragPane;
   // A pointer past the last row or column of the drag pane, where autoscroll brings in the next
   // cells, still names a cell, as SSView.pixelsToRC reads it.
   boolean restrictRow = true;
   boolean restrictCol = true;

   @Override
   public boolean down() {
      this.copyMode = owner.isControlDown();
      SSView view = (SSView)owner.getView();
      Selection selection = view.getSelection();
      this.savedSelection = selection.clone(view.getSheetViewInfo());
      selection.moving = true;
      this.dragPane = view.getPane(this.getX(), this.getY());
      view.setAutoScrollPane(this.dragPane);
      this.setCursor((short)0);
      return true;
   }

   @Override
   public boolean hit() {
      boolean found = false;
      SSView view = (SSView)owner.getView();
      Selection selection = view.getSelection();
      Controller controller = (Controller)owner;
      com.mirafen.paint.IntRect rect = new com.mirafen.paint.IntRect();
      // A press starts a drag only when moving ranges is allowed, the selection can be shown, no
      // cell is being edited and exactly one area is selected.
      if(view.getSheetViewInfo().isAllowMoveRange() && selection.isShowableSelection() && !SSView.alwaysFalse() && !controller.isEditing() && selection.getAreaCount() == 1) {
         TAreaConst areaConst = selection.getAreaConst(0);
         this.anchorCell.copy(selection.getActiveCellConst());
         this.topLeft.set(areaConst.getRow1(), areaConst.getCol1());
         this.bottomRight.set(areaConst.getRow2(), areaConst.getCol2());
         this.sourceArea.copy(areaConst);
         this.offset.set(0, 0);
         int x = this.getX();
         int y = this.getY();
         int pane = view.getPane(x, y);
         if(pane >= 0 && view.getPainter(pane, 127).calcRectIfInside(this.sourceArea.getRow1(), this.sourceArea.getCol1(), this.sourceArea.getRow2(), this.sourceArea.getCol2(), rect, true, true)) {
            // widen the border by a few pixels so the edge is easier to grab
            if(rect.left > x && rect.left - x < 4) {
               rect.left = x;
            } else if(x > rect.right - 1 && x - (rect.right - 1) < 4) {
               rect.right = x + 1;
            }

            if(rect.top > y && rect.top - y < 4) {
               rect.top = y;
            } else if(y > rect.bottom - 1 && y - (rect.bottom - 1) < 4) {
               rect.bottom = y + 1;
            }

            // Only the outermost pixel ring counts, so a press inside the range is not taken as a
            // drag. Example: rect.left 100 and x 98 widen left to 98, so x is on the edge; x 96 is
            // 4 pixels away and misses.
            if(rect.ptInRect(x, y) && (x == rect.left || x == rect.right - 1 || y == rect.top || y == rect.bottom - 1)) {
               this.lastPoint.copy(this.anchorCell);
               view.getPainter(pane, 0).applyCellOffset(x, y, this.lastPoint, false, false);
               // The widened margin lies outside the range, so the start cell is pulled back
               // inside it.
               areaConst.putCellInRange(this.lastPoint);
               this.currentPoint.copy(this.lastPoint);
               this.offset.set(0, 0);
               found = true;
            }
         }
      }

      return found;
   }

   @Override
   public boolean move() {
      SSView view = (SSView)owner.getView();
      if(!this.isClick()) {
         this.currentPoint.copy(this.lastPoint);
         view.getPainter(this.dragPane, 127).applyCellOffset(this.getX(), this.getY(), this.currentPoint, restrictRow, restrictCol);
         // Offset is pointer cell minus start cell: start (5,3) and pointer (8,1) give (3,-2).
         this.offset.subtract(this.currentPoint, this.lastPoint);
         CellPos corner = new CellPos();
         corner.add(this.sourceArea.getRow1(), this.sourceArea.getCol1(), this.offset);
         int firstRow = view.getPainter(this.dragPane, 0).m_rowList.getFirstIndex();
         int firstCol = view.getPainter(this.dragPane, 0).m_colList.getFirstIndex();
         // If the top-left would pass the pane's first index, the offset is raised by the
         // shortfall but never left positive. Example: col1 6, first column 4, offset -4 gives
         // corner 2, so offset becomes -2.
         if(corner.getCol() < firstCol) {
            this.offset.col += firstCol - corner.getCol();
            if(this.offset.col > 0) {
               this.offset.col = 0;
            }
         }

         if(corner.getRow() < firstRow) {
            this.offset.row += firstRow - corner.getRow();
            if(this.offset.row > 0) {
               this.offset.row = 0;
            }
         }

         // The bottom-right uses the offset already adjusted above; 16383 and 1048575 are the
         // largest column and row it may reach, so col2 16380 with offset 5 becomes offset 3.
         corner.add(this.sourceArea.getRow2(), this.sourceArea.getCol2(), this.offset);
         if(corner.getCol() > 16383) {
            this.offset.col -= corner.getCol() - 16383;
         }

         if(corner.getRow() > 1048575) {
            this.offset.row -= corner.getRow() - 1048575;
         }

         int activeRow = this.anchorCell.getRow() + this.offset.getRow();
         int activeCol = this.anchorCell.getCol() + this.offset.getCol();
         // Selection is the source rectangle shifted by the offset, with the active cell as its
         // one-cell active range.
         view.getSelection().setSelection(this.topLeft.getRow() + this.offset.getRow(), this.topLeft.getCol() + this.offset.getCol(), this.bottomRight.getRow() + this.offset.getRow(), this.bottomRight.getCol() + this.offset.getCol(), activeRow, activeCol, activeRow, activeCol);
         view.invalidateSelection();
      }

      return true;
   }

   @Override
   public boolean up() {
      this.setCursor((short)29);
      Controller controller = (Controller)owner;
      SSView view = controller.getSSView();
      Book book = view.getBook();
      Sheet sheet = view.getSheet();
      view.clearAutoScrollPane();
      Selection selection = view.getSelection();
      selection.moving = false;
      if(this.offset.getRow() == 0 && this.offset.getCol() == 0) {
         return true;
      } else {
         Action action = controller.getAction();

         try {
            // Both source and destination are checked; a CellException jumps to the catch before
            // anything changes.
            action.checkLocked(this.sourceArea, (short)47);
            action.checkLocked(selection.getAreaConst(0), (short)47);
            int sheetIndex = sheet.sheetIndex;
            TArea source = this.sourceArea;
            // Copy of the source, shifted by the offset after the change so the end notification
            // reports the destination.
            TArea area = new TArea(this.sourceArea);
            // A true return cancels the drop before any edit, undo record or invalidateEdit.
            if(book.notifyStartRichModified(this.copyMode?ModifyActionEvent.ModifyAction.CTRL_DRAG_AND_DROP:ModifyActionEvent.ModifyAction.DRAG_AND_DROP, sheetIndex, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), sheetIndex, source.getRow1(), source.getCol1(), source.getRow2(), source.getCol2())) {
               return true;
            }

            if(controller.wantsUndoableEdit()) {
               UndoableEdit edit;
               if(this.copyMode) {
                  edit = UndoableEdit.getSheetEdit(view, "Copy Range");
               } else {
                  edit = UndoableEdit.getSheetEdit(view, "Move Range");
               }

               controller.fireUndoableEdit(edit);
            }

            if(this.copyMode) {
               // The destination is the selection area as move left it.
               action.copyRange(selection.getAreaConst(0), this.sourceArea, (short)0, false, (short)7);
            } else {
               action.moveRange(this.sourceArea.getRow1(), this.sourceArea.getCol1(), this.sourceArea.getRow2(), this.sourceArea.getCol2(), this.offset.getRow(), this.offset.getCol(), false, false, 0);
            }

            selection.refresh();
            area.add(this.offset.getRow(), this.offset.getCol());
            book.notifyEndRichModified(this.copyMode?ModifyActionEvent.ModifyAction.CTRL_DRAG_AND_DROP:ModifyActionEvent.ModifyAction.DRAG_AND_DROP, sheetIndex, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), sheetIndex, source.getRow1(), source.getCol1(), source.getRow2(), source.getCol2());
         } catch (CellException e) {
            // Puts back the selection from before the drag, since move had shifted it.
            selection.setSelection(this.topLeft.getRow(), this.topLeft.getCol(), this.bottomRight.getRow(), this.bottomRight.getCol(), this.anchorCell.getRow(), this.anchorCell.getCol(), this.anchorCell.getRow(), this.anchorCell.getCol());
            view.showError(e);
         }

         controller.invalidateEdit();
         return true;
      }
   }

   /**
    * Every CellPos and the TArea are allocated once and reused; hit copies into them rather than
    * replacing them.
    */
   public RangeDragTool(Controller controller) {
      super(controller, (short)29, true);
      this.offset = new CellPos();
      this.currentPoint = new CellPos();
      this.lastPoint = new CellPos();
      this.anchorCell = new CellPos();
      this.topLeft = new CellPos();
      this.bottomRight = new CellPos();
      this.sourceArea = new TArea();
   }
}
