/*
 * Mouse tool for pivot ranges: it finds a press near the leading edge of a pivot range area and
 * selects the pivot field there. hit scans the sheet's ranges and their region areas from last to
 * first. On success it leaves pri and down at the area found, and down uses them, so down needs a
 * successful hit first.
 */
package pivot;

import com.mirafen.ss.CopyAction;
import com.mirafen.ss.Region;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;

class PivotRangeTool extends SheetTool
{
	/**
	 * The range found by the last hit, or null after a miss.
	 */
	private PivotRangeImpl pri;
	
	/**
	 * Which area of the range is tested: 3 picks the column-edge test and tool id 26; any other
	 * value picks the row-edge test and 27.
	 */
	private short contains;
	
	/**
	 * Index of the area that was hit, which down also uses as the field index.
	 */
	private int down;
	
	PivotRangeTool(final GridContext gridContext, final short contains) {
		super(gridContext, (short)((contains != 3) ? 27 : 26), CopyAction.eContextPivotRange);
		this.contains = contains;
	}
	
	@Override
	public boolean hit() {
		if (this.isActive()) {
			final Sheet sheet = this.context.getView().getSheet();
			int pivotRangeCount = sheet.getPivotRangeCount();
			while (pivotRangeCount-- > 0) {
				this.pri = sheet.getPivotRangeImpl(pivotRangeCount);
				final Region region = this.pri.getArea(this.contains).getRegion();
				this.down = region.getAreaCount();
				while (this.down-- > 0) {
					final TArea area = region.getArea(this.down);
					// only a hit close to the leading edge of the area counts
					if (area.contains(this.position.getRow(), this.position.getCol())
							&& !((this.contains != 3) ? this.position.getRowEx() > area.getRow1() + 0.4 : this.position.getColEx() > area.getCol1() + 0.25)) {
						return true;
					}
				}
			}
		}
		this.pri = null;
		return false;
	}
	
	@Override
	public boolean down() {
		final Selection selection = this.getSSView().getSelection();
		final PivotSelection selection2 = this.context.getPivotView().getSelection();
		final PivotFieldBase field = this.pri.getArea(this.contains).getField(this.down);
		// A non-primary button press keeps the current selection if it falls inside it or on the
		// only selected field; every other press selects the field first.
		if (this.getButton() != 1 && (selection.contains(this.position.getRow(), this.position.getCol()) || selection2.isFieldSelectedOnly(field))) {
			super.down();
		}
		else {
			selection2.selectField(field);
			super.down();
		}
		return true;
	}
}
