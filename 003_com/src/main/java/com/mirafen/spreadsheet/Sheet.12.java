package com.mirafen.spreadsheet;

import com.mirafen.paint.RegionIndex;
import com.mirafen.util.CopyableObject;

public class Sheet extends CopyableObject implements RangeSource {
	public final AnchorIndex m_anchors;
	
	/**
	 * Used to check anchors between areas.
	 */
	public static class CheckAnchorVisitor {
		/**
		 * Checks a partial change on an anchor that is not fully inside the source area.
		 * @return true To continue iteration.
		 */
		protected boolean visit(CellAnchor anchor, CellAnchor.Params params) throws EditException {
			// Anchors fully inside the area are skipped; only those crossing its edge get the
			// partial-change check.
			boolean inArea1 = anchor.isContainedBy(
				params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
			if (!inArea1)
				anchor.checkPartialChange(params);				
			
			// Always true, so the iteration never stops early.
			return true;
		}
	}
	
	private byte[] byteTable;
	
	private class Fragmenter extends CellAnchor.Fragmenter {
		@Override
		protected void finishFragments() {
			// The fragment count is read before the base finishFragments runs.
			boolean fragmentsAdded = getFragmentCount() > 0;
			
			super.finishFragments();
			
			// Remove duplicate CF
			if (fragmentsAdded) {
				// Duplicate conditional formats are removed only after fragments were added in
				// this pass.
				m_conditionalFormatInfos.removeDuplicates();
			}
		}
	}
	
	private class _Move {
		private final boolean noop;
		private int row1;
		private int column1;
		private int row2;
		private int column2;
		private int row;
		private int column;
		private boolean add;
		private boolean move;
		private boolean pageBreaks;
		private boolean checkPartialChange;
		private int order;
		private CellAnchor movedHits;
		private CellAnchor sizedHits;
		private CellAnchor appendReplicatedHits;
		private CellAnchor prependReplicatedHits;
		private CellAnchor diedHits;
		private CellAnchor outsideSizedHits;
		private CellAnchor movedFloatHits;
		private CellAnchor overlapSizedHits;
		private CellAnchor floatHits;
		private CellAnchor.Params moveParams;
		private final CellAnchor.Fragmenter fragmenter = new Fragmenter();
		
		_Move(
				int row1,
				int column1,
				int row2,
				int column2,
				int row,
				int column, 
				boolean add,
				boolean move, 
				boolean pageBreaks,
				boolean checkPartialChange,
				int order) 
		throws EditException {
			// A zero row and column offset is a no-op: the constructor returns before storing any
			// fields or touching the anchors, and releaseHits is not called.
			noop = (row == 0 && column == 0);
			
			if (noop)
				return;
			
			this.row1 = row1;
			this.column1 = column1;
			this.row2 = row2;
			this.column2 = column2;
			this.row = row;
			this.column = column;
			this.add = add;
			this.move = move;
			this.pageBreaks = pageBreaks;
			this.checkPartialChange = checkPartialChange;
			this.order = order;
			
			boolean completed = false;
			// Inserted cells join the anchors that start at the insert position.
			boolean forcePrepend = (order & 0x10) != 0;
			// Inserted cells join the anchors that end before the insert position.
			boolean forceAppend = (order & 0x20) != 0;
			// Any nonzero column offset makes this a column shift, so every edge test below then
			// compares columns instead of rows.
			boolean columnShift = column != 0;
			
			// Keep the range inside the sheet.
			if (row1 < 0)
				row1 = 0;
			if (row2 > 1073741823)
				row2 = 1073741823;
			if (column1 < 0)
				column1 = 0;
			if (column2 > 32767)
				column2 = 32767;
			
			// If the range is empty after clamping, no anchor is visited and the hit lists are
			// released below.
			if (row1 <= row2 && column1 <= column2) {
				int movedRow1 = row1 + row;
				int movedRow2 = row2 + row;
				int movedColumn1 = column1 + column;
				int movedColumn2 = column2 + column;
				TArea deleteArea = new TArea(row1, column1, row2, column2);
				TArea moveArea = new TArea(movedRow1, movedColumn1, movedRow2, movedColumn2);
				moveParams = CellAnchor.Params.getMoveParams(
					Sheet.this, row1, column1, row2, column2, 
					Sheet.this, movedRow1, movedColumn1, add, move);
				
				// Fragmenting splits anchors that straddle the areas, so the index is rebuilt and
				// every anchor is visited again until fragmentAreas reports no new split.
				do {
					rebuildAnchors();
					// The iterator covers anchors touching either the source or the target area.
					// The two containment flags below decide which case applies.
					RegionIndex.Iterator i = m_anchors.getIterator(null, deleteArea, moveArea);
					while (i.next()) {
						CellAnchor anchor = (CellAnchor) i.get();
						boolean deleteAnchor = anchor.isContainedBy(row1, column1, row2, column2);
						boolean anchorMoved = anchor.isContainedBy(movedRow1, movedColumn1, movedRow2, movedColumn2);
						
						if (add) {
							if (!deleteAnchor && !anchorMoved) {
								if (columnShift ? anchor.getCol1() >= column1 : anchor.getRow1() >= row1) {
									handleRows(anchor);
								}
								else if (columnShift ? anchor.getCol1() < column1 && anchor.getRow1() >= row1 && anchor.getRow2() <= row2 :
									anchor.getRow1() < row1 && anchor.getCol1() >= column1 && anchor.getCol2() <= column2) {
									// Anchor spans the insert position.
									if (anchor.sizesWithCells(columnShift)) {
										if (anchor.fragmentOnPartialChange()) {
											fragmenter.track(anchor);
										}
										else {
											anchor.checkSize(moveParams);
											// Hit lists are singly linked through setNextHit,
											// newest first, so each list holds anchors in reverse
											// visit order.
											anchor.setNextHit(sizedHits);
											sizedHits = anchor;
										}
									}
									else {
										_safeFloat(anchor);
										if (anchor.floatsOverCells()) {
											anchor.setNextHit(floatHits);
											floatHits = anchor;
										}
									}
								}
								else {
									_safeFloat(anchor);
								}
							}
							else if (anchor.isContainedBy(row1, column1,
									columnShift ? movedRow2 : 1073741823, columnShift ? 32767 : movedColumn2)) {
								boolean prepend = !forceAppend && anchor.prependsByDefault(columnShift);
								boolean expand = forcePrepend || prepend;
								boolean atStart = columnShift ? anchor.getCol1() == column1 : anchor.getRow1() == row1;
								if (atStart && expand && anchor.replicatesWithCells(columns())) {
									anchor.checkReplicate(moveParams);
									anchor.setNextHit(prependReplicatedHits);
									prependReplicatedHits = anchor;
								}
								else if (atStart && expand && anchor.sizesWithPrepend(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.setNextHit(sizedHits);
									sizedHits = anchor;
								}
								else if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedHits);
									movedHits = anchor;
								}
								else if (anchor.floatsOverCells()) {
									anchor.setNextHit(floatHits);
									floatHits = anchor;
								}
							}
							// Anchors that would be pushed off the sheet cannot be inserted.
							if (movedHits != anchor && sizedHits != anchor
									|| (columnShift ? 32767 - column >= anchor.getCol2() : 1073741823 - row >= anchor.getRow2())) {
								continue;
							}
							throw new EditException(EditException.eInsertShiftOffWorkbook);
						}
						
						if (move) {
							if (!deleteAnchor && !anchorMoved) {
								if (columnShift ? anchor.getCol1() >= movedColumn1 : anchor.getRow1() >= movedRow1) {
									handleRows(anchor);
									continue;
								}
								if (columnShift ? anchor.getCol1() < movedColumn1 && anchor.getRow1() >= movedRow1 && anchor.getRow2() <= movedRow2 :
									anchor.getRow1() < movedRow1 && anchor.getCol1() >= movedColumn1 && anchor.getCol2() <= movedColumn2) {
									if (anchor.sizesWithCells(columnShift)) {
										anchor.checkSize(moveParams);
										anchor.setNextHit(sizedHits);
										sizedHits = anchor;
										continue;
									}
									_safeFloat(anchor);
									if (anchor.floatsOverCells()) {
										anchor.setNextHit(floatHits);
										floatHits = anchor;
									}
									continue;
								}
								_safeFloat(anchor);
								continue;
							}
							if (deleteAnchor) {
								if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedHits);
									movedHits = anchor;
									continue;
								}
								if (anchor.floatsOverCells()) {
									anchor.setNextHit(floatHits);
									floatHits = anchor;
								}
								continue;
							}
							// Anchor lies in the target area only.
							if (columnShift ? anchor.getCol2() >= column1 : anchor.getRow2() >= row1) {
								if (anchor.sizesWithCells(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.checkMove(moveParams);
									anchor.setNextHit(overlapSizedHits);
									overlapSizedHits = anchor;
									continue;
								}
								if (!anchor.floatsOverCells()) {
									_safeFloat(anchor);
									continue;
								}
								if (anchor.movesWithCells()) {
									anchor.checkMove(moveParams);
									anchor.setNextHit(movedFloatHits);
									movedFloatHits = anchor;
									continue;
								}
								anchor.setNextHit(floatHits);
								floatHits = anchor;
								continue;
							}
							// Anchors wholly past the source and covered by the moved cells die if
							// they replicate or die with cells.
							if (anchor.replicatesWithCells(columns())) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
								continue;
							}
							if (anchor.diesWithCells((short) 7)) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
								continue;
							}
							if (anchor.sizesWithCells(columnShift)) {
								anchor.checkMove(moveParams);
								anchor.checkSize(moveParams);
								anchor.setNextHit(outsideSizedHits);
								outsideSizedHits = anchor;
								continue;
							}
							if (anchor.movesWithCells()) {
								anchor.checkMove(moveParams);
								anchor.setNextHit(movedFloatHits);
								movedFloatHits = anchor;
								continue;
							}
							if (anchor.floatsOverCells()) {
								anchor.setNextHit(floatHits);
								floatHits = anchor;
							}
							continue;
						}
						
						// Neither insert nor move: protected anchors are never moved or killed
						// here.
						if (deleteAnchor) {
							if (!anchor.isProtected() && anchor.movesWithCells()) {
								anchor.checkMove(moveParams);
								anchor.setNextHit(movedHits);
								movedHits = anchor;
							}
							continue;
						}
						if (anchorMoved) {
							if (!anchor.isProtected() && anchor.diesWithCells((short) 7)) {
								anchor.checkDie(moveParams);
								anchor.setNextHit(diedHits);
								diedHits = anchor;
							}
							continue;
						}
						_safeFloat(anchor);
					}
					i.release();
					
					// Only the band one row above or one column left of the insert position is
					// scanned. These anchors may append, replicate or size into the new cells.
					if (add) {
						// Anchors ending just before the insert position may grow into it.
						RegionIndex.Iterator before = 
							columnShift ? m_anchors.getIterator(
									null,						
									row1, column1-1,	
									row2, column1-1) :
							m_anchors.getIterator(
									null,						
									row1-1, column1,	
									row1-1, column2);
						while (before.next()) {						
							CellAnchor anchor = (CellAnchor) before.get();
							
							if (columnShift ? 
								anchor.isContainedBy(row1, 0, row2, column1-1) :
								anchor.isContainedBy(0, column1, row1-1, column2)) {
								// Anchors that neither append by default nor are forced to append
								// keep their size.
								boolean append = !forcePrepend && anchor.appendsByDefault(columnShift);
								if (!forceAppend && !append) {
									continue;
								}
								if (anchor.replicatesWithCells(columns())) {
									anchor.checkReplicate(moveParams);
									anchor.setNextHit(appendReplicatedHits);
									appendReplicatedHits = anchor;
									continue;
								}
								if (anchor.sizesWithAppend(columnShift)) {
									anchor.checkSize(moveParams);
									anchor.setNextHit(sizedHits);
									sizedHits = anchor;
								}
							}
						}
						before.release();
					}
				} while (fragmenter.fragmentAreas(deleteArea, moveArea));
				completed = true;
			}
			
			// Reached only when the clamped range is empty, so the hit lists are emptied.
			if (!completed) {
				releaseHits();
			}
		}		
	}
	
	CellFormat2[] cacheCols;
	CellFormat2[] rowFormats;
	TArea area;
	
	int[] intTable;
	
	int anchorUpdateCount;
	private _Clear clearer;

	public class CalcDataExtensionFixup {
	}
	
}
