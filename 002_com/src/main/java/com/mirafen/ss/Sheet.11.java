package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.BaseObject;
import com.mirafen.util.UtilException;
import com.mirafen.util.WrappedException;

import java.util.ArrayList;

/**
 * A sheet within a <code>Book</code>.
 */
public class Sheet extends BaseObject implements ChartAccess {
    private _Clear m_clear;
    SheetEntry[] m_entries;
    SheetEntry[] m_extraEntries;
    TArea m_range;
    boolean m_modified;
    int[] m_values;
    short[] m_indices;
    int m_flags;
    public final Book m_book;
    int m_top;
    int m_left;
    int m_bottom;
    int m_right;
    int sheetIndex;
    boolean dirty;
    CellFormatDeltaNode cellNames;
    CellFormatDeltaNode cellStyles;
    public RowColInfo2 m_rowInfo;
    public RowColInfo2 m_colInfo;
    public CellArray.Array m_rows;
    private ArrayList m_changes;

	/** Moves a block of cells by a row and column delta and fixes up the anchors that the move affects. */
	private class _Move {
		private boolean m_done;
		private int m_startRow;
		private int m_startCol;
		private int m_endRow;
		private int m_endCol;
		private int m_rowDelta;
		private int m_colDelta;
		private boolean m_isInsert;
		private boolean m_isDelete;
		private boolean m_recordChange;
		private boolean m_clearSource;
		private int m_changeFlags;
		private CellAnchor m_movedAnchors;
		private CellAnchor m_resizedAnchors;
		private CellAnchor m_replicatedAnchors;
		private CellAnchor m_offsetReplicatedAnchors;
		private CellAnchor m_deletedAnchors;
		private CellAnchor m_collapsedAnchors;
		private CellAnchor m_croppedAnchors;
		private CellAnchor m_offsetCroppedAnchors;
		private CellAnchor m_fixedAnchors;
		private CellAnchor.Params m_params;
		private final CellAnchor.Fragmenter m_fragmenter = new CellAnchor.Fragmenter();

		/**
		 * Valid only for an insert or delete that shifts along exactly one axis; a zero row delta
		 * means a column shift.
		 */
		private Axis getAxis() {
			if (! (m_isInsert || m_isDelete)) {
				throw new AssertionError();
			}
			if ((m_rowDelta != 0) == (m_colDelta != 0)) {
				throw new AssertionError();
			}
			return ((m_rowDelta == 0) ? (Axis.COLUMNS) : (Axis.ROWS));
		}
		/**
		 * Clears the hit chain of every anchor list and drops the list heads, so a later move
		 * starts with no anchors collected.
		 */
		private void clearAllHits() {
			if (m_movedAnchors != null) {
				m_movedAnchors.clearHits();
				m_movedAnchors = null;
			}
			if (m_resizedAnchors != null) {
				m_resizedAnchors.clearHits();
				m_resizedAnchors = null;
			}
			if (m_replicatedAnchors != null) {
				m_replicatedAnchors.clearHits();
				m_replicatedAnchors = null;
			}
			if (m_offsetReplicatedAnchors != null) {
				m_offsetReplicatedAnchors.clearHits();
				m_offsetReplicatedAnchors = null;
			}
			if (m_deletedAnchors != null) {
				m_deletedAnchors.clearHits();
				m_deletedAnchors = null;
			}
			if (m_collapsedAnchors != null) {
				m_collapsedAnchors.clearHits();
				m_collapsedAnchors = null;
			}
			if (m_croppedAnchors != null) {
				m_croppedAnchors.clearHits();
				m_croppedAnchors = null;
			}
			if (m_offsetCroppedAnchors != null) {
				m_offsetCroppedAnchors.clearHits();
				m_offsetCroppedAnchors = null;
			}
			if (m_fixedAnchors != null) {
				m_fixedAnchors.clearHits();
				m_fixedAnchors = null;
			}
		}
		/**
		 * Checks the anchor against the current params and queues it for splitting when it
		 * fragments on a partial change.
		 */
		private void applyShear(CellAnchor anchor) throws UtilException {
			anchor.checkShear(m_params);
			if (anchor.fragmentOnPartialChange()) {
				m_fragmenter.fragment(anchor);
			}
		}
		private void applyPartialChange(CellAnchor anchor) throws UtilException {
			anchor.checkPartialChange(m_params);
			if (anchor.fragmentOnPartialChange()) {
				m_fragmenter.fragment(anchor);
			}
		}
		/**
		 * Returns at once if already done or if the block is empty (start after end on either
		 * axis).
		 */
		void performMove() throws CellException, UtilException, RangeException {
			if (m_done) {
				return;
			}
			if ((m_startRow > m_endRow) || (m_startCol > m_endCol)) {
				return;
			}
			boolean isYMove = (m_rowDelta != 0);
			boolean isXMove = (m_colDelta != 0);
			// The unclamped bounds are kept here because the recorded change uses them, not the
			// clamped ones.
			int m_startRows = m_startRow;
			int m_endRows = m_endRow;
			int m_startCol2 = m_startCol;
			int m_endCol2 = m_endCol;
			int newRow1 = m_startRow + m_rowDelta;
			int newRow2 = m_endRow + m_rowDelta;
			int newCol1 = m_startCol + m_colDelta;
			int newCol2 = m_endCol + m_colDelta;
			// Clamps the source block to row indexes 0..1048575 and column indexes 0..16383.
			if (m_startRow < 0) {
				m_startRow = 0;
			}
			if (m_endRow > 1048575) {
				m_endRow = 1048575;
			}
			if (m_startCol < 0) {
				m_startCol = 0;
			}
			if (m_endCol > 16383) {
				m_endCol = 16383;
			}
			TArea bounds = new TArea(m_startRow, m_startCol, m_endRow, m_endCol);
			TArea boundsNew = new TArea(newRow1, newCol1, newRow2, newCol2);
			int ml = Sheet.this.getRowCount();
			// A block spanning all rows that shifts by columns moves whole columns, so column
			// styles and column info move too.
			boolean isWholeCols = ((m_startRow == 0) && (m_endRow == 1048575)) && (m_colDelta != 0);
			boolean isWholeRows = ((m_startCol == 0) && (m_endCol == 16383)) && (m_rowDelta != 0);
			try {
				for (CellAnchor it = m_fixedAnchors; it != null; it = it.getNextHit()) {
					// Fixed anchors are prepared against the lower edge of source and target, e.g.
					// start row 5 with delta -2 uses row 3.
					it.prepareForFixup(isYMove, isXMove, ((m_rowDelta >= 0) ? m_startRow : (m_startRow + m_rowDelta)), ((m_colDelta >= 0) ? m_startCol : (m_startCol + m_colDelta)));
				}
				for (CellAnchor it = m_croppedAnchors; it != null; it = it.getNextHit()) {
					if (! it.floatsOverCells()) {
						continue;
					}
					it.prepareForFixup(isYMove, isXMove, (m_startRow + m_rowDelta), (m_startCol + m_colDelta));
				}
				for (CellAnchor it = m_movedAnchors; it != null; it = it.getNextHit()) {
					if (! it.floatsOverCells()) {
						continue;
					}
					if (! ((isYMove && (! it.sizesWithCells(false))) || (isXMove && (! it.sizesWithCells(true))))) {
						continue;
					}
					it.prepareForFixup(isYMove, isXMove, m_startRow, m_startCol);
				}
				// Target areas that the source does not cover go through cutPasteRange before any
				// cell moves, e.g. rows 2..4 moved by +2 give rows 5..6.
				TArea[] fragments = boundsNew.subtract(bounds);
				for (int i = 0; i < fragments.length; ++ i) {
					TArea fragment = fragments[i];
					cutPasteRange(fragment.getRow1(), fragment.getCol1(), fragment.getRow2(), fragment.getCol2(), fragment.isWholeRows(), ((short) (6)), ((short) (7)), false, false, true, false);
				}
				// Rows at or past the row count hold no cells, so the walk stops at the last
				// existing row.
				if (bounds.getRow2() >= ml) {
					bounds.setRow2(ml - 1);
				}
				if (bounds.getRow2() >= bounds.getRow1()) {
					// Makes room for the last target row before cells are placed there.
					Sheet.this.ensureRowCapacity(bounds.getRow2() + m_rowDelta);
					int delta = 1;
					int startRow = 1;
					// walk against the move direction so that no cell is overwritten before it is moved
					if (m_colDelta > 0) {
						bounds.swapCols();
						delta = -1;
					}
					if (m_rowDelta > 0) {
						bounds.swapRows();
						startRow = -1;
					}
					int i = bounds.getRow1();
					while (true) {
						CellArray arSrc = Sheet.this.getRow(i);
						CellArray arDst;
						// For whole rows the row arrays themselves are handed over instead of
						// moving cells one by one.
						if (isWholeRows) {
							Sheet.this.setRow(i, null);
							Sheet.this.setRow(i + m_rowDelta, arSrc);
						} else if (m_rowDelta == 0) {
							if (arSrc != null) {
								arSrc.move(m_startCol, m_startCol + m_colDelta, m_endCol - m_startCol + 1);
								arSrc.shrink();
							}
						} else {
							// cnt is the last source column to move, capped by the row's last
							// cell; -1 when the row is absent, which only clears the target span.
							int cnt = (-1);
							if (arSrc != null) {
								cnt = m_endCol;
								if (cnt > arSrc.getCell2()) {
									cnt = arSrc.getCell2();
								}
							}
							if (cnt >= m_startCol) {
								arDst = Sheet.this.initRow(i + m_rowDelta);
								arDst.growCells(cnt + m_colDelta);
								int col = bounds.getCol1();
								int col2 = bounds.getCol2();
								while (true) {
									SheetCell cl = arSrc.getCell(col);
									if (cl != null) {
										arSrc.setCell(col, null);
										arDst.setCell(col + m_colDelta, cl);
									} else {
										arDst.clear(col + m_colDelta);
									}
									if (col == col2) {
										break;
									}
									col += delta;
								}
							} else {
								arDst = Sheet.this.getRow(i + m_rowDelta);
								if (arDst != null) {
									arDst.clear(m_startCol + m_colDelta, m_endCol - m_startCol + 1);
								}
							}
							Sheet.this.m_rows.shrink(i);
							Sheet.this.m_rows.shrink(i + m_rowDelta);
						}
						if (i == bounds.getRow2()) {
							Sheet.this.shrink();
							break;
						}
						i += startRow;
					}
				}
				if (isWholeRows) {
					Sheet.this.cellNames.move(m_startRow, m_startRow + m_rowDelta, m_endRow - m_startRow + 1);
					Sheet.this.cellNames.shrink();
					// relocate takes the target start first and the source start second, the
					// reverse of move above.
					Sheet.this.m_rowInfo.relocate(m_startRow + m_rowDelta, m_startRow, m_endRow - m_startRow + 1);
				}
				if (isWholeCols) {
					Sheet.this.cellStyles.move(m_startCol, m_startCol + m_colDelta, m_endCol - m_startCol + 1);
					Sheet.this.cellStyles.shrink();
					Sheet.this.m_colInfo.relocate(m_startCol + m_colDelta, m_startCol, m_endCol - m_startCol + 1);
				}
				// Restores the clamped bounds, since the walk above may have swapped their ends.
				bounds.set(m_startRow, m_startCol, m_endRow, m_endCol);
				if (m_isInsert) {
					boolean isGap = false;
					TArea boundsNew2 = new TArea(m_startRow, m_startCol, m_endRow, m_endCol);
					TArea boundsOld = new TArea(boundsNew2);
					if (m_rowDelta != 0) {
						// Nothing is filled for an insert at row 0 or column 0, as there is no row
						// or column before it to copy from; e.g. 3 rows inserted at row 5 are
						// filled from row 4 into rows 5..7.
						if (m_startRow != 0) {
							boundsOld.setRows((m_startRow - 1), m_startRow - 1);
							boundsNew2.setRow2((m_startRow + m_rowDelta) - 1);
							isGap = true;
						}
					} else if (m_startCol != 0) {
						boundsOld.setCols((m_startCol - 1), m_startCol - 1);
						boundsNew2.setCol2((m_startCol + m_colDelta) - 1);
						isGap = true;
					}
					if (isGap) {
						// fill the inserted block from the row or column before it
						try {
							copyRange(boundsNew2, Sheet.this, boundsOld, null, ((short) (0)), false, ((short) (4)), false, true);
						} catch (CopyPasteException lg) {
							throw new WrappedException(lg);
						}
						new NeighborBorderFormat(Sheet.this, boundsNew2, (m_rowDelta != 0)).apply(false);
					}
				} else if ((! m_isDelete) && Sheet.this.dirty && m_clearSource) {
					// Source areas the target does not cover are handed to cutPasteRange only when
					// the sheet is dirty and the source is to be cleared.
					fragments = bounds.subtract(boundsNew);
					for (int i = 0; i < fragments.length; ++ i) {
						TArea fragment = fragments[i];
						cutPasteRange(fragment.getRow1(), fragment.getCol1(), fragment.getRow2(), fragment.getCol2(), fragment.isWholeRows(), ((short) (0)), ((short) (7)), true, false, true, false);
					}
				}
				for (CellAnchor it = m_movedAnchors; it != null; it = it.getNextHit()) {
					// Each anchor is taken out of the sheet before its position changes and put
					// back after.
					it.deleteAnchor(Sheet.this, true);
					it.offset(m_rowDelta, m_colDelta);
					if (it.floatsOverCells() && ((isYMove && (! it.sizesWithCells(false))) || (isXMove && (! it.sizesWithCells(true))))) {
						it.fixup(isYMove, isXMove, newRow1, newCol1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_resizedAnchors; it != null; it = it.getNextHit()) {
					if (it.replicatesWithCells(getAxis())) {
						throw new AssertionError();
					}
					it.deleteAnchor(Sheet.this, true);
					// Anchors ending before the shifted edge are cropped to end just before the
					// new start; the rest grow by the delta.
					if ((m_isDelete && isXMove) ? (it.getCol2() < m_startCol) : (it.getRow2() < m_startRow)) {
						if (isXMove) {
							it.cropRight(newCol1 - 1);
						} else {
							it.cropBottom(newRow1 - 1);
						}
					} else {
						it.addSize(m_rowDelta, m_colDelta);
					}
					it.insertAnchor(Sheet.this, true);
				}
				// Replicated anchors occur only on insert and are one row or column thick along
				// the shift axis.
				if ((m_replicatedAnchors != null) && (! m_isInsert)) {
					throw new AssertionError();
				}
				for (CellAnchor it = m_replicatedAnchors; it != null; it = it.getNextHit()) {
					if ((isXMove ? (it.getCol2() != it.getCol1()) : (it.getRow2() != it.getRow1()))) {
						throw new AssertionError();
					}
					// Makes one copy per inserted row or column, at offsets delta down to 1.
					for (int off2 = (isXMove ? m_colDelta : m_rowDelta); off2 > 0; -- off2) {
						CellAnchor it2 = it.replicate(getAxis(), false);
						it2.offset((isXMove ? 0 : off2), (isXMove ? off2 : 0));
						it2.insertAnchor(Sheet.this, false);
					}
				}
				if ((m_offsetReplicatedAnchors != null) && (! m_isInsert)) {
					throw new AssertionError();
				}
				for (CellAnchor it = m_offsetReplicatedAnchors; it != null; it = it.getNextHit()) {
					if ((isXMove ? (it.getCol2() != it.getCol1()) : (it.getRow2() != it.getRow1()))) {
						throw new AssertionError();
					}
					if (it.floatsOverCells()) {
						throw new AssertionError();
					}
					it.offset(m_rowDelta, m_colDelta);
					// After the anchor moves with the block, copies fill the gap behind it at
					// offsets -delta up to -1.
					for (int off1 = (isXMove ? (- m_colDelta) : (- m_rowDelta)); off1 < 0; ++ off1) {
						CellAnchor it2 = it.replicate(getAxis(), true);
						it2.offset((isXMove ? 0 : off1), (isXMove ? off1 : 0));
						it2.insertAnchor(Sheet.this, false);
					}
				}
				for (CellAnchor it = m_collapsedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					if (isXMove) {
						// Cropping left to newCol1 and right to newCol1 - 1 leaves the anchor with
						// no width at the new edge.
						it.cropLeft(newCol1);
						it.cropRight(newCol1 - 1);
					} else {
						it.cropTop(newRow1);
						it.cropBottom(newRow1 - 1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_croppedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					if (isXMove) {
						it.cropLeft(newCol1);
					} else {
						it.cropTop(newRow1);
					}
					if (it.floatsOverCells()) {
						it.fixup(isYMove, isXMove, newRow1, newCol1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_offsetCroppedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					it.offset(m_rowDelta, m_colDelta);
					if (isXMove) {
						it.cropLeft(newCol1);
					} else {
						it.cropTop(newRow1);
					}
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_fixedAnchors; it != null; it = it.getNextHit()) {
					it.deleteAnchor(Sheet.this, true);
					it.fixup(isYMove, isXMove, newRow1, newCol1);
					it.insertAnchor(Sheet.this, true);
				}
				for (CellAnchor it = m_deletedAnchors; it != null; it = it.getNextHit()) {
					// Deleted anchors are dropped last, after every other list has been
					// reinserted.
					it.deleteAnchor(Sheet.this, false);
				}
				if (m_recordChange && ((m_rowDelta | m_colDelta) != 0)) {
					// Flag 128 marks an insert and flag 1 a delete, added to the caller's change
					// flags.
					recordBookChange(Sheet.this.m_book, Sheet.this.sheetIndex, m_startRows, m_startCol2, Sheet.this.sheetIndex, m_endRows, m_endCol2, Sheet.this.m_book, Sheet.this.sheetIndex, m_startRows + m_rowDelta, m_startCol2 + m_colDelta, Sheet.this.sheetIndex, m_endRows + m_rowDelta, m_endCol2 + m_colDelta, ((m_isInsert ? 128 : 0) | (m_isDelete ? (1) : 0)) | m_changeFlags, true);
				}
			} finally {
				// Runs even if the move fails, so queued fragments are flushed and no anchor keeps
				// its hit chain.
				m_fragmenter.flush();
				releaseAnchors();
				Sheet.this.m_book.compactAndShrink();
			}

			if (isWholeRows | isWholeCols) {
				Sheet.this.invalidateAll(false, true);
			} else {
				// repaint the rows of the source block and of the target block
				Sheet.this.updateRows(bounds.getRow1(), bounds.getRow2(), false, true);
				// The block is shifted by the delta and constrained to sheet limits so the target
				// rows repaint as well.
				bounds.add(m_rowDelta, m_colDelta);
				bounds.constrain();
				Sheet.this.updateRows(bounds.getRow1(), bounds.getRow2(), false, true);
			}
			Sheet.this.refreshLayout();
			Sheet.this.m_book.m_relatedBooks.clearedCells();
			Sheet.this.m_book.scheduleGarbageCollection();
		}
		/**
		 * Unlike clearAllHits, this leaves the list heads set and only drops the params.
		 */
		void releaseAnchors() {
			AnchorUtil.clearAnchorHits(m_movedAnchors);
			AnchorUtil.clearAnchorHits(m_resizedAnchors);
			AnchorUtil.clearAnchorHits(m_replicatedAnchors);
			AnchorUtil.clearAnchorHits(m_offsetReplicatedAnchors);
			AnchorUtil.clearAnchorHits(m_deletedAnchors);
			AnchorUtil.clearAnchorHits(m_collapsedAnchors);
			AnchorUtil.clearAnchorHits(m_croppedAnchors);
			AnchorUtil.clearAnchorHits(m_offsetCroppedAnchors);
			AnchorUtil.clearAnchorHits(m_fixedAnchors);
			m_params = null;
		}
	}
}
