/*
 * Stores one sheet row as cells indexed by column, kept in a typed SheetCell array that mirrors
 * the base Array's storage. The nested Array holds such rows. copyFrom carries the undo logic: a
 * plain copy, a save that snapshots the source cells, and rollbacks that put saved cell objects
 * back, either for the whole row or only inside the locked undo region's column spans.
 */
package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class CellArray extends com.mirafen.util.Array
{
	/**
	 * Row container; cgs is kept in step with the base storage by setObjects so get needs no cast.
	 */
	public static class Array extends com.mirafen.util.Array
	{
		@Override
		public Copyable newInstance(ComputeContext ji)
		{
			return new Array();
		}

		/**
		 * False only for a CopyInfo context inside an undo region; any other context preallocates.
		 */
		protected boolean wantsPreallocateForUndo(ComputeContext ji)
		{
			return ! (ji instanceof CopyInfo) || !((CopyInfo) ji).isUndoRegion();
		}

		@Override
		protected void setObjects(Object[] objs)
		{
			super.setObjects(objs);
			cgs = (CellArray[]) objs;
		}

		public CellArray get(int index)
		{
			return cgs[index];
		}

		private CellArray[] cgs;

		public Array()
		{
			super(CellArray.class);
		}
	}

	/**
	 * Replaced on every setObjects, so a cached reference goes stale after a resize.
	 */
	public SheetCell[] m_cells;

	/**
	 * Source cell references saved on an undo save and put back into this row on rollback.
	 */
	private Object[] undoCells;

	private final Sheet sheet;

	@Override
	public Copyable newInstance(ComputeContext ji)
	{
		return new CellArray((Sheet) sheet.getDstCopy(ji));
	}

	protected boolean wantsPreallocateForUndo(ComputeContext ji)
	{
		return ! (ji instanceof CopyInfo) || !((CopyInfo) ji).isUndoRegion();
	}

	@Override
	protected void copyFrom(CopySource src, ComputeContext ji, boolean lowlevel)
	{
		CellArray srcArr = (CellArray) src;
		if ( !lowlevel)
		{
			super.copyFrom(src, ji, lowlevel);
		}
		else
		{
			CopyInfo copyInfo = (CopyInfo) ji;

			int newSize = srcArr.getSize();
			SheetCell[] srcObjs = srcArr.m_cells;
			setSize(newSize, true);
			SheetCell[] dstObjs = m_cells;
			// Inside an undo region only the columns from each area's getCol1 to getCol2 are
			// touched, and never past newSize.
			if ( copyInfo.isUndoRegion())
			{
				if ( copyInfo.isUndoRollback())
				{
					if (newSize > 0)
					{
						// Rollback puts the saved cell objects back, then copies the source
						// contents into them and nulls the source slot so that cell is handled
						// once.
						System.arraycopy(srcArr.undoCells, 0, dstObjs, 0, getSize());
						LockResult l = copyInfo.getUndoRegion();
						for (int iArea = 0; iArea < l.getAreaCount(); iArea++)
						{
							TAreaConst ta = l.getAreaConst(iArea);

							int row1 = ta.getCol1();
							int row2 = ta.getCol2();

							for (int i = row1; i <= row2 && i < newSize; i++)
							{
								SheetCell newCG = srcObjs[i];
								SheetCell oldCG = dstObjs[i];
								if (newCG != null && oldCG != null)
								{
									oldCG.copy(newCG, ji);
									srcObjs[i] = null;
								}
							}
						}
					}
				}
				else
				{
					// Outside rollback, a region copy only fills empty destination slots with
					// clones and leaves existing cells as they are.
					LockResult l = copyInfo.getUndoRegion();
					for (int iArea = 0; iArea < l.getAreaCount(); iArea++)
					{
						TAreaConst ta = l.getAreaConst(iArea);

						int row1 = ta.getCol1();
						int row2 = ta.getCol2();

						for (int i = row1; i <= row2 && i < newSize; i++)
						{
							SheetCell newCG = srcObjs[i];
							if (newCG != null)
							{
								SheetCell oldCG = dstObjs[i];
								if (oldCG == null)
								{
									dstObjs[i] = (SheetCell) newCG.clone(ji);
								}
							}
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < newSize; i++)
				{
					SheetCell newCG = srcObjs[i];
					SheetCell oldCG = dstObjs[i];
					if (newCG != null)
					{
						if (ji.isUndoRollback())
						{
							dstObjs[i] = oldCG = (SheetCell) srcArr.undoCells[i];
							if (oldCG != null)
								oldCG.copy(newCG, ji);
						}
						else if (oldCG == null
								|| newCG.isFormula() != oldCG.isFormula() || newCG.isMatrix() != oldCG.isMatrix())
						{
							dstObjs[i] = (SheetCell) newCG.clone(ji);
						}
						else
						{
							oldCG.copy(newCG, ji);
						}
					}
					else
					{
						// An empty source slot empties the destination slot too.
						dstObjs[i] = null;
					}
				}
			}
			if (ji.isUndoSave())
			{
				if (getSize() > 0)
				{
					undoCells = new Copyable[m_cells.length];
					System.arraycopy(srcObjs, 0, undoCells, 0, getSize());
				}
			}
		}
	}

	public CellArray(Sheet sheet)
	{
		super(SheetCell.class);
		this.sheet = sheet;
	}

	/**
	 * Any column past the row's size reads as null rather than throwing.
	 */
	public final SheetCell getCell(int col)
	{
		if (col >= getSize())
		{
			return null;
		}
		else
		{
			return m_cells[col];
		}
	}

	public final int getCell1()
	{
		return getFirst();
	}

	public final int getCell2()
	{
		return getSize() - 1;
	}

	public final int getColCount()
	{
		return getSize();
	}

	/**
	 * Whether the row stores a cell in any column from col1 to col2, both included.
	 */
	public boolean hasCellsInRange(int col1, int col2)
	{
		// The range is clamped to stored columns; with size 4 and range 2..10, only columns 2 and
		// 3 are scanned.
		int last = Math.min(col2, getSize() - 1);
		for (int col = Math.max(col1, 0); col <= last; col++)
		{
			if (m_cells[col] != null)
				return true;
		}
		return false;
	}

	/**
	 * Only ever grows; col 5 on a row of size 3 gives size 6.
	 */
	public void growCells(int col, boolean lowlevel)
	{
		if (col >= getSize())
			setSize(col + 1, lowlevel);
	}

	public void growCells(int col)
	{
		if (col >= getSize())
			setSize(col + 1, false);
	}

	@Override
	protected void setObjects(Object[] objs)
	{
		super.setObjects(objs);
		m_cells = (SheetCell[]) objs;
		// The sheet is told the new capacity, or 0 when storage is dropped.
		if (sheet != null)
			sheet.raiseIterationStart(objs != null ? objs.length : 0);
	}

	public void ensureSize(int col)
	{
		if (col >= getSize())
		{
			setSize(col + 1, false);
		}
	}

	/**
	 * Does not grow the row, so ensureSize must cover col first.
	 */
	public void setCell(int col, SheetCell cg)
	{
		m_cells[col] = cg;
	}

	boolean isInRange(int col, int col2)
	{
		return col < getSize();
	}

	public int lastValueIndex()
	{
		// Scans from the last stored column down; returns -1 when no cell holds a value.
		int a = getSize();
		while (--a >= 0)
		{
			SheetCell cg = m_cells[a];
			if (cg != null && cg.isValue())
			{
				return a;
			}
		}
		return -1;
	}

	public int firstValueIndex()
	{
		int a = -1;
		while (++a < getSize())
		{
			SheetCell cg = m_cells[a];
			if (cg != null && cg.isValue())
			{
				return a;
			}
		}
		return -1;
	}

}
