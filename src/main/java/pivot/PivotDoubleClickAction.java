/*
 * Mouse action for double-clicks on one area type of a pivot range: hit finds the range under the
 * click and remembers it, and dblClk then fires the double-click action in the pivot-range
 * context.
 */
package pivot;

import ui.UIEvent;

import com.mirafen.ss.CopyAction;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.MouseAction;

class PivotDoubleClickAction extends MouseAction {
	private GridContext host;
	private PivotRangeImpl pivotRange;
	private short areaType;
	private int areaIndex;

	PivotDoubleClickAction(GridContext host, short areaType) {
		super(host.getGrid(), (short)22, false);
		this.host = host;
		this.areaType = areaType;
	}

	// hit when the cell lies in a pivot range's selection area but outside its excluded sub-areas
	public boolean hit() {
		if(!this.host.getGrid().getSheet().isAllowed(8192)) {
			return false;
		} else {
			Sheet sheet = this.host.getGrid().getSheet();
			int pivotTableCount = sheet.getPivotRangeCount();
			PivotArea range;

			// Ranges are tried from last to first; a click inside any excluded sub-area of a tried
			// range ends the search with false rather than moving on.
			do {
				--pivotTableCount;
				if(pivotTableCount < 0) {
					return false;
				}

				this.pivotRange = sheet.getPivotRangeImpl(pivotTableCount);
				range = this.pivotRange.getArea(this.areaType);
				Region subAreas = range.getExcludedRegion();
				this.areaIndex = subAreas.getAreaCount();

				while(this.areaIndex-- > 0) {
					if(subAreas.getArea(this.areaIndex).contains(hitPosition.getRow(), hitPosition.getCol())) {
						return false;
					}
				}
			} while(!range.getSelectionArea().contains(hitPosition.getRow(), hitPosition.getCol()));

			// pivotRange keeps the matched range; the result then depends only on whether that
			// range allows double-click.
			return this.pivotRange.isDblClickEnabled();
		}
	}

	public boolean dblClk() {
		this.actionContext = CopyAction.eContextPivotRange;
		return this.fireAction(UIEvent.eActionDblClick);
	}
}
