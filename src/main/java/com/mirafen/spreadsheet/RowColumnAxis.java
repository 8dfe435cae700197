/*
 * Lets code that walks or edits a sheet along one dimension be written once and run for rows or
 * for columns. Callers pick ROWS or COLUMNS and call the same method, and each instance forwards
 * it to the matching row or column accessor of CellRef, CellAddress, TAreaConst or TArea. The two
 * instances hold no fields, so one instance serves every caller. other() switches to the
 * perpendicular axis, for example to walk the columns inside each row.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;

/**
 * Rows {@link #ROWS} or Columns {@link #COLUMNS}
 */
public abstract class RowColumnAxis
{
  /**
   * Maps each axis operation onto the row accessors. COLUMNS mirrors it with the column accessors,
   * so both must gain every new operation.
   */
  public final static RowColumnAxis ROWS = new RowColumnAxis()
  {
    @Override
	public boolean isRows()
    {
      // Lets callers branch on the axis where no forwarding method covers the case; comparing the
      // instance with ROWS by identity gives the same answer.
      return true;
    }

    @Override
	public RowColumnAxis other()
    {
      // ROWS and COLUMNS each return the other, so other().other() is the same instance.
      return COLUMNS;
    }

    @Override
	int getIndex(CellRef ci)
    {
      return ci.getRow();
    }

    @Override
	boolean isInvalid(CellRef ci)
    {
      return ci.isRowInvalid();
    }

    @Override
	int addOffset(CellAddress caz, int offset)
    {
      return caz.addRow(offset);
    }

    @Override
	int decrementIndex(CellAddress caz)
    {
      return caz.decRow();
    }

    @Override
	int incrementIndex(CellAddress caz)
    {
      return caz.incRow();
    }

    @Override
	void setIndex(CellAddress caz, int offset)
    {
      caz.setRow(offset);
    }

    // The top and bottom bounds are passed through in the same order; on COLUMNS the same two
    // parameters carry the first and last column.
    @Override
	boolean isWithin(TAreaConst ai, int top, int bottom)
    {
      return ai.isWithinRows(top, bottom);
    }

    @Override
	int getFirst(TAreaConst ai)
    {
      return ai.getRow1();
    }

    @Override
	int getLast(TAreaConst ai)
    {
      return ai.getRow2();
    }

    // The count comes from the area's own getNrRows rather than from getLast minus getFirst plus
    // one, so whatever rule that method applies is kept.
    @Override
	int getCount(TAreaConst ai)
    {
      return ai.getNrRows();
    }

    @Override
	boolean isSingle(TAreaConst ai)
    {
      return ai.isSingleRow();
    }

    @Override
	boolean isWhole(TAreaConst ai)
    {
      return ai.isWholeRows();
    }

    @Override
	public void checkRange(TArea area, final int nRow1, final int nRow2)
			throws CellException
    {
      area.checkRows(nRow1, nRow2);
    }

    @Override
	public void setFirst(TArea ai, int value)
    {
      ai.setRow1(value);
    }

    @Override
	public void setLast(TArea ai, int value)
    {
      ai.setRow2(value);
    }

    @Override
	public void setRange(TArea ai, int firstline, int lastline)
    {
      ai.setRows(firstline, lastline);
    }

    @Override
	void clearArea(TArea ai)
    {
      // For ROWS this forwards to swapRows, and COLUMNS forwards to swapCols, so the two axes stay
      // symmetric.
      ai.swapRows();
    }
  };

  /**
   * Columns axis.
   */
  public final static RowColumnAxis COLUMNS = new RowColumnAxis()
  {
    @Override
	public boolean isRows()
    {
      return false;
    }

    @Override
	public RowColumnAxis other()
    {
      return ROWS;
    }

    @Override
	int getIndex(CellRef ci)
    {
      return ci.getCol();
    }

    @Override
	boolean isInvalid(CellRef ci)
    {
      return ci.isColInvalid();
    }

    @Override
	int addOffset(CellAddress caz, int offset)
    {
      return caz.addCol(offset);
    }

    @Override
	int decrementIndex(CellAddress caz)
    {
      return caz.decCol();
    }

    @Override
	int incrementIndex(CellAddress caz)
    {
      return caz.incCol();
    }

    @Override
	void setIndex(CellAddress caz, int offset)
    {
      caz.setCol(offset);
    }

    @Override
	boolean isWithin(TAreaConst ai, int top, int bottom)
    {
      return ai.isWithinCols(top, bottom);
    }

    @Override
	int getFirst(TAreaConst ai)
    {
      return ai.getCol1();
    }

    @Override
	int getLast(TAreaConst ai)
    {
      return ai.getCol2();
    }

    @Override
	int getCount(TAreaConst ai)
    {
      return ai.getNrCols();
    }

    @Override
	boolean isSingle(TAreaConst ai)
    {
      return ai.isSingleCol();
    }

    @Override
	boolean isWhole(TAreaConst ai)
    {
      return ai.isWholeCols();
    }

    @Override
	public void checkRange(TArea area, final int nCol1, final int nCol2)
			throws CellException
    {
      area.checkCols(nCol1, nCol2);
    }

    @Override
	public void setFirst(TArea ai, int value)
    {
      ai.setCol1(value);
    }

    @Override
	public void setLast(TArea ai, int value)
    {
      ai.setCol2(value);
    }

    @Override
	public void setRange(TArea ai, int firstblock, int lastblock)
    {
      ai.setCols(firstblock, lastblock);
    }

    @Override
	void clearArea(TArea ai)
    {
      ai.swapCols();
    }
  };

  /**
   * The private constructor allows only ROWS and COLUMNS, so axes can be compared with ==.
   */
  private RowColumnAxis()
  {
  }

  /**
   * @return true if on the row axis.
   */
  public abstract boolean isRows();

  /**
   * @return the rows or column which is perpendicular to the current axis
   */
  public abstract RowColumnAxis other();

  /**
   * This method and the other non-public abstract methods here are package-private, so only
   * classes in com.mirafen.spreadsheet can use the CellRef, CellAddress and TAreaConst forwards.
   */
  abstract int getIndex(CellRef ci);

  abstract boolean isInvalid(CellRef ci);

  abstract int addOffset(CellAddress caz, int offset);

  abstract int decrementIndex(CellAddress caz);

  abstract int incrementIndex(CellAddress caz);

  abstract void setIndex(CellAddress caz, int offset);

  /**
   * Callers pass the bounds on this axis, and each instance reads them as rows or as columns.
   */
  abstract boolean isWithin(TAreaConst ai, int top, int bottom);

  abstract int getFirst(TAreaConst ai);

  abstract int getLast(TAreaConst ai);

  abstract int getCount(TAreaConst ai);

  abstract boolean isSingle(TAreaConst ai);

  abstract boolean isWhole(TAreaConst ai);

  /**
   * Delegates to checkRows or checkCols, which may throw CellException for the given bounds.
   */
  public abstract void checkRange(TArea ai, int first, int last) throws CellException;

  /**
   * The TArea setters change the given area in place and return nothing, unlike the CellAddress
   * methods above, which return an int.
   */
  public abstract void setFirst(TArea ai, int value);

  public abstract void setLast(TArea ai, int value);

  public abstract void setRange(TArea ai, int firstblock, int lastblock);

  /**
   * Takes a mutable TArea rather than a TAreaConst, because the forwarded swapRows or swapCols
   * call may change the area.
   */
  abstract void clearArea(TArea ai);
}
