package com.mirafen.ss;

import com.mirafen.mvc.Locatable;
import com.mirafen.spreadsheet.Controller;

/**
 * Position holder that looks up the row, column and pane at the location
 * of its source.
 */
public class CellPositionCache
{
   Locatable cntlr;
   protected Controller svc;
   private double row;
   private double col;
   /**
    * -1 marks "not yet computed", so the first lookup recomputes unless the source sits at (-1,
    * -1).
    */
   private int lastX = -1;
   private int lastY = -1;

   /**
    * Constructs with the source of the position and the controller.
    */
   public CellPositionCache(Locatable cntlr, Controller svc)
   {
      this.cntlr = cntlr;
      this.svc = svc;
   }

   /**
    * The position is recomputed only when the source has moved. The whole part of row and col is
    * the index and the fraction is the offset in 64ths. For example, column 5 at offset 32 gives
    * 5.5.
    */
   private void updatePosition()
   {
      int x = cntlr.getX();
      int y = cntlr.getY();
      if (x != lastX || y != lastY)
      {
         lastX = x;
         lastY = y;

         SSView v = getSSView();
         int pane = getPane();
         // Outside every pane, both row and column are -1.
         if (pane < 0)
         {
            col = row = -1;
         }
         else
         {
            SheetPainter p = v.getPainter(pane, 127);
            // offsets are counted in 64ths of a cell
            if (x >= p.clientRect.left && x <= p.m_colList.endPos)
            {
               p.m_colList.calcRCFromLPos(x, (short) 63);
               col = p.m_colList.getRCFromLPosRC() + p.m_colList.getRCFromLPosOffset() / 64.0;
            }
            else
            {
               col = -1;
            }

            if (y >= p.clientRect.top && y <= p.m_rowList.endPos)
            {
               p.m_rowList.calcRCFromLPos(y, (short) 63);
               row = p.m_rowList.getRCFromLPosRC() + p.m_rowList.getRCFromLPosOffset() / 64.0;
            }
            else
            {
               row = -1;
            }
         }
      }
   }

   /**
    * @return the view
    */
   public SSView getSSView()
   {
      return (SSView) svc.getView();
   }

   /**
    * @return the pane
    */
   public int getPane()
   {
      return getSSView().getPane(cntlr.getX(), cntlr.getY());
   }

   /**
    * @return the row
    */
   public int getRow()
   {
      updatePosition();
      // The cast truncates toward zero, so 5.5 gives 5 and -1 stays -1.
      return (int) row;
   }

   /**
    * @return the column
    */
   public int getCol()
   {
      updatePosition();
      return (int) col;
   }

   /**
    * @return the rowEx
    */
   public double getRowEx()
   {
      updatePosition();
      return row;
   }

   /**
    * @return the colEx
    */
   public double getColEx()
   {
      updatePosition();
      return col;
   }
}
