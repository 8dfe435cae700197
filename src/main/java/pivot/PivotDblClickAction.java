/*
 * Handles a double click on a pivot range. hit() checks the sheet permission, then searches the
 * sheet's pivot ranges for the one whose area, for this context, contains the clicked cell. It
 * keeps that range in pivotRange for dblClk(). dblClk() fires the double-click action, so hit()
 * must have returned true first.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.MouseAction;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;

import ui.UIEvent;

/**
 *	Handles double clicks on pivot ranges.
 */
class PivotDblClickAction extends MouseAction
{
  private GridContext gridContext;

  private PivotRangeImpl pivotRange;

  private short context;

  private int areaIndex;

  PivotDblClickAction(GridContext gridContext, short context)
  {
    super(gridContext.getGrid(), (short) 22, false);

    this.gridContext = gridContext;
    this.context = context;
  }

  /**
   * Searches from the last range to the first. A cell in any excluded region stops the search with
   * false, even if an earlier range would match. A cell in a selection area returns that range's
   * double-click setting.
   */
  public boolean hit()
  {
    Sheet sheet = gridContext.getGrid().getSheet();

    if (!gridContext.getGrid().getSheet().isAllowed(8192))
      return false;

    Region r;
    for(int i=sheet.getPivotRangeCount();--i >= 0 ; )
    {
      pivotRange = sheet.getPivotRangeImpl( i );

      PivotArea area = pivotRange.getArea(context);
      r = area.getExcludedRegion();

      for(areaIndex=r.getAreaCount(); --areaIndex >= 0  ;)
      {
        if (r.getArea(areaIndex).contains(hitPosition.getRow(), hitPosition.getCol()))
          return false;
      }

      if (area.getSelectionArea().contains(hitPosition.getRow(), hitPosition.getCol()))
        return pivotRange.isDblClickEnabled();
    }

    return false;
  }

  public boolean dblClk()
  {
    actionContext = CopyAction.eContextPivotRange;

    // A data cell that no listener took lists its source rows on a new sheet.
    if (!fireAction(UIEvent.eActionDblClick) && context == 4)
    {
      try
      {
        // A CellException from building the sheet is shown in the view rather than thrown.
        gridContext.getView().setSheet(pivotRange.getSheetAt(hitPosition.getRow(), hitPosition.getCol()));
      }
      catch (CellException e)
      {
        gridContext.getView().showError(e);
      }
    }
    return true;
  }
}
