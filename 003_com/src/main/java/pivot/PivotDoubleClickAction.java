package pivot;

import ui.UIEvent;

import com.mirafen.spreadsheet.NH;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.spreadsheet.VE;

class PivotDoubleClickAction extends VE {
	private ActionHost host;
	private PivotRangeImpl pivotRange;
	private short areaType;
	private int areaIndex;

	PivotDoubleClickAction(ActionHost host, short areaType) {
		super(host.getView(), (short)22, false);
		this.host = host;
		this.areaType = areaType;
	}

	// hit when the cell lies in a pivot range's selection area but outside its excluded sub-areas
	public boolean hit() {
		// Without sheet permission 8192 nothing is hit.
		if(!this.host.getView().getSheet().isAllowed(8192)) {
			return false;
		} else {
			Sheet sheet = this.host.getView().getSheet();
			int pivotTableCount = sheet.getPivotRangeCount();
			PivotArea range;

			// Ranges are tried last to first. A hit in any excluded area of the range being tried
			// rejects the cell at once, without trying further ranges.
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
					if(subAreas.getArea(this.areaIndex).contains(Z.getRow(), Z.getCol())) {
						return false;
					}
				}
			} while(!range.getSelectionArea().contains(Z.getRow(), Z.getCol()));

			// pivotRange is left at the matched range.
			return this.pivotRange.isDoubleClickEnabled();
		}
	}

	public boolean dblClk() {
		this.K = NH.eContextPivotRange;
		return this.Z(UIEvent.eActionDblClick);
	}
}
