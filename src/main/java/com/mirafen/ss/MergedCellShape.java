/*
 * Anchors a merged cell range on a sheet. A copy lands on the destination sheet only when copying
 * between sheets. Copying and removal also need flag bits 4 and 1 set, on top of the superclass
 * checks. Any partial change is refused with ePartialMergedCell.
 */
package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.EditException;

@SuppressWarnings("serial")
public class MergedCellShape extends AreaAnchor {

	public MergedCellShape(Sheet sheet, int lRow, int lCol, int lRow2, int lCol2){
		super(sheet, lRow, lCol, lRow2, lCol2, eMergedCell, 60);
	}

	@Override
	public Copyable newInstance(ComputeContext computeContext) {
		CopyInfo ci = (CopyInfo) computeContext;
		Sheet sheet = (ci.isCopyBetweenSheets()) ? ci.getDstSheet() : getSheet2();
		return new MergedCellShape(sheet, getRow1(), getCol1(), getRow2(), getCol2());
	}

	@Override
	public boolean copiesWithCells(short copyFlags){
		return super.copiesWithCells(copyFlags) && (copyFlags & 4) != 0;	
	}

	@Override
	public boolean diesWithCells(short dieCellFlags) {
		return super.diesWithCells(dieCellFlags) && (dieCellFlags & 1) != 0;
	}
	
	@Override
	public void checkPartialChange(Params p) throws EditException {
		throw new EditException(EditException.ePartialMergedCell);
	}
}
