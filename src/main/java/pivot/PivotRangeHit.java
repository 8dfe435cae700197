/*
 * Detects a press on a pivot range body cell that sits one column right of a body area's top-left
 * corner, and turns it into a line-item selection. hit() finds the range and area and keeps them
 * in fields, and down() then reads those fields, so down() relies on a preceding hit() that
 * returned true.
 */
package pivot;

import com.mirafen.ss.CopyAction;
import com.mirafen.ss.Region;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;

import java.awt.event.MouseEvent;

class PivotRangeHit extends SheetTool {
    PivotRangeHit(GridContext gc) {
        super(gc,(short) 26,CopyAction.eContextPivotRange);
    }

	@Override
	public boolean hit() {
        if (isInCell()) {
            toggleMode= isControlDown()
                    && context.getPivotView().getSelection().isLineItemSelection();
    		Sheet sheet= context.getSheetDoc().getSheet();
    		int row= position.getRow();
    		int col= position.getCol();
            // Unless toggling, the press must land no more than a quarter column past the cell's
            // start, with Control up.
            if (toggleMode
                    || !(position.getColEx()-col > .25f) && !isControlDown()) {

    			// Ranges are tried from the last one down, so a later range wins where two match.
    			for (int i= sheet.getPivotRangeCount()-1; i >= 0; i--) {
    				pivotRange= sheet.getPivotRangeImpl(i);
    				bodyArea= pivotRange.bodyAreaGetter();
    				Region areas= bodyArea.getRegion();
    				areaIndex= -1;
    				for (int j= areas.getAreaCount(); j-- > 0;) {
    					TAreaConst x= areas.getAreaConst(j);
    					if ((row != x.getRow1()) 
    					        	|| col != x.getCol1()+1)
    						continue;
    					areaIndex= j;
    					break;
    				}
    				if (areaIndex >= 0)
    					return true;
    			}
            }
        }
        // Cleared so that a failed hit leaves no range for down() to use.
        pivotRange= null;
        bodyArea= null;
        return false;
	}

    @Override
    public boolean down() {
    	Selection selection= getSSView().getSelection();
        PivotSelection pivotSelection= context.getPivotView().getSelection();
        FieldItems items= bodyArea.getItems(areaIndex);
        // A left click always selects; another button selects only outside the current sheet
        // selection, so a context click inside a selection keeps it.
        if (getButton() == MouseEvent.BUTTON1
                || (!selection.contains(position.getRow(), position.getCol()))) {
            if (toggleMode)
                pivotSelection.toggleLineItemFilter(items);
            else
                pivotSelection.selectLineItem(items);
        }
        super.down();
        return true;
    }
    
    private PivotRangeImpl pivotRange;
    private BodyArea bodyArea;
    private int areaIndex;
    private boolean toggleMode;
}
