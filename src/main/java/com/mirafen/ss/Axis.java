/*
 * Gives the grid's two directions as objects, so code in this package can run one algorithm on
 * rows or columns alike. ROWS and COLUMNS each send every operation to the matching row or column
 * member of CellPointConst, CellPoint, TAreaConst or TArea and add no logic of their own. other()
 * links the pair, so ROWS.other() is COLUMNS and ROWS.other().other() is ROWS again. The abstract
 * members are package-private, so outside com.mirafen.ss only isRows and other can be called.
 */
package com.mirafen.ss;

import com.mirafen.CellException;

public abstract class Axis
{
	/**
	 * Each override reads or writes only the row side of the point or area; a point's column or an
	 * area's columns are left as they were.
	 */
	public static final Axis ROWS = new Axis()
	{
		@Override
		public boolean isRows()
		{
			return true;
		}

		@Override
		public Axis other()
		{
			return COLUMNS;
		}

		@Override
		int getIndex(CellPointConst pt)
		{
			return pt.getRow();
		}

		@Override
		boolean isInvalid(CellPointConst pt)
		{
			return pt.isRowInvalid();
		}

		// The result is whatever CellPoint.addRow returns; Axis neither checks nor adjusts it.
		@Override
		int addIndex(CellPoint pt, int add)
		{
			return pt.addRow(add);
		}

		@Override
		int decIndex(CellPoint pt)
		{
			return pt.decRow();
		}

		@Override
		int incIndex(CellPoint pt)
		{
			return pt.incRow();
		}

		@Override
		void setIndex(CellPoint pt, int v)
		{
			pt.setRow(v);
		}

		// The two indices go to isWithinRows in the order given, first then second.
		@Override
		boolean isWithin(TAreaConst ta, int row1, int row2)
		{
			return ta.isWithinRows(row1, row2);
		}

		@Override
		int getStart(TAreaConst ta)
		{
			return ta.getRow1();
		}

		@Override
		int getEnd(TAreaConst ta)
		{
			return ta.getRow2();
		}

		@Override
		int getCount(TAreaConst ta)
		{
			return ta.getNrRows();
		}

		@Override
		boolean isSingle(TAreaConst ta)
		{
			return ta.isSingleRow();
		}

		@Override
		boolean isWhole(TAreaConst ta)
		{
			return ta.isWholeRows();
		}

		// Any CellException comes from TArea.checkRows and passes through unchanged.
		@Override
		void checkRange(TArea ta, int row1, int row2) throws CellException
		{
			ta.checkRows(row1, row2);
		}

		@Override
		void setStart(TArea ta, int row1)
		{
			ta.setRow1(row1);
		}

		@Override
		void setEnd(TArea ta, int row2)
		{
			ta.setRow2(row2);
		}

		@Override
		void setRange(TArea ta, int row1, int row2)
		{
			ta.setRows(row1, row2);
		}

		// This delegates to swapRows, so the columns of the area are not touched.
		@Override
		void resetBounds(TArea ta)
		{
			ta.swapRows();
		}
	};

	/**
	 * This mirrors ROWS member by member, with the column methods in place of the row ones.
	 */
	public static final Axis COLUMNS = new Axis()
	{
		@Override
		public boolean isRows()
		{
			return false;
		}

		@Override
		public Axis other()
		{
			return ROWS;
		}

		@Override
		int getIndex(CellPointConst pt)
		{
			return pt.getCol();
		}

		@Override
		boolean isInvalid(CellPointConst pt)
		{
			return pt.isColInvalid();
		}

		@Override
		int addIndex(CellPoint pt, int add)
		{
			return pt.addCol(add);
		}

		@Override
		int decIndex(CellPoint pt)
		{
			return pt.decCol();
		}

		@Override
		int incIndex(CellPoint pt)
		{
			return pt.incCol();
		}

		@Override
		void setIndex(CellPoint pt, int v)
		{
			pt.setCol(v);
		}

		@Override
		boolean isWithin(TAreaConst ta, int col1, int col2)
		{
			return ta.isWithinCols(col1, col2);
		}

		@Override
		int getStart(TAreaConst ta)
		{
			return ta.getCol1();
		}

		@Override
		int getEnd(TAreaConst ta)
		{
			return ta.getCol2();
		}

		@Override
		int getCount(TAreaConst ta)
		{
			return ta.getNrCols();
		}

		@Override
		boolean isSingle(TAreaConst ta)
		{
			return ta.isSingleCol();
		}

		@Override
		boolean isWhole(TAreaConst ta)
		{
			return ta.isWholeCols();
		}

		@Override
		void checkRange(TArea ta, int col1, int col2) throws CellException
		{
			ta.checkCols(col1, col2);
		}

		@Override
		void setStart(TArea ta, int col1)
		{
			ta.setCol1(col1);
		}

		@Override
		void setEnd(TArea ta, int col2)
		{
			ta.setCol2(col2);
		}

		@Override
		void setRange(TArea ta, int col1, int col2)
		{
			ta.setCols(col1, col2);
		}

		@Override
		void resetBounds(TArea ta)
		{
			ta.swapCols();
		}
	};

	/**
	 * Only the two anonymous subclasses above can call this private constructor, so ROWS and
	 * COLUMNS are the only instances, and callers may compare axes with ==.
	 */
	private Axis()
	{
	}

	abstract int getIndex(CellPointConst pt);

	abstract boolean isInvalid(CellPointConst pt);

	abstract int addIndex(CellPoint pt, int add);

	abstract int decIndex(CellPoint pt);

	abstract int incIndex(CellPoint pt);

	abstract void setIndex(CellPoint pt, int v);

	abstract boolean isWithin(TAreaConst ta, int a, int b);

	abstract int getStart(TAreaConst ta);

	abstract int getEnd(TAreaConst ta);

	abstract int getCount(TAreaConst ta);

	abstract boolean isSingle(TAreaConst ta);

	abstract boolean isWhole(TAreaConst ta);

	abstract void checkRange(TArea ta, int a, int b) throws CellException;

	abstract void setStart(TArea ta, int a);

	abstract void setEnd(TArea ta, int b);

	abstract void setRange(TArea ta, int a, int b);

	abstract void resetBounds(TArea ta);

	/**
	 * Callers can use this to branch on direction when a generic member does not cover a case.
	 */
	public abstract boolean isRows();

	public abstract Axis other();
}
