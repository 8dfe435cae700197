/*
 * Detects when the pointer is over a field in one area of a pivot range and, on press, selects
 * that field before normal drag handling. hit stores the matched pivot range and area index in
 * fields that down then reads, so down depends on a preceding successful hit.
 */
package pivot;

import com.mirafen.ss.Region;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.TArea;

class PivotDragTool
	extends SheetTool
{
	PivotDragTool(GridContext pSpreadsheet, short nContains)
	{
		// A contains value of 3 picks tool code 26; every other value picks 27.
		super(pSpreadsheet, nContains != 3 ? (short) 27 : (short) 26, CopyAction.eContextPivotRange);
		contains = nContains;
	}

	public boolean hit()
	{
		if (isActive()) {
	  		Sheet pSheet = context.getView().getSheet();
			int nRanges = pSheet.getPivotRangeCount();

			// Ranges and areas are scanned from last to first, so the highest-indexed match wins;
			// without a match pivotRange ends null.
			while (nRanges-- > 0)
			{
				pivotRange = pSheet.getPivotRangeImpl(nRanges);
				Region pRegion = pivotRange.getArea(contains).getRegion();

				down = pRegion.getAreaCount();

				while (down-- > 0)
				{
					// For contains 3 a hit needs a column offset of at most 0.25 past the area's
					// first column; otherwise a row offset of at most 0.4 past its first row.
					TArea pArea = pRegion.getArea(down);
					// only the leading part of a field's cell counts as a hit
					if (pArea.contains(position.getRow(), position.getCol()))
						if (!(contains != 3 ? position.getRowEx() > pArea.getRow1() + 0.4 : position.getColEx() > pArea.getCol1() + 0.25))
							return true;
				}
			}
		}

		pivotRange = null;

		return false;
	}

	public boolean down()
	{
		// select the item
		Selection pWorkbookSelection = getSSView().getSelection();
		PivotSelection pPivotFieldSelectionEntry = context.getPivotView().getSelection();

		PivotFieldBase pPivotField = pivotRange.getArea(contains).getField(down);

		// Button 1 always selects; other buttons select only outside the current workbook
		// selection when the field is not already the sole selection.
		if (getButton() == 1 || !pWorkbookSelection.contains(position.getRow(), position.getCol()) && !pPivotFieldSelectionEntry.isFieldSelectedOnly(pPivotField))
			pPivotFieldSelectionEntry.selectField(pPivotField);

		super.down();

		return true;
	}

	private PivotRangeImpl pivotRange;
	private short contains;
	private int down;
}
