/*
 * Declares the operations of a selection that spans several rectangular areas on one or more
 * sheets. These cover building it from areas and sheets, testing containment, reading and setting
 * cell formats and entries, filtering, header selection flags, and writing the range to a file or
 * stream. The methods that touch cells, areas or sheets by index declare CellException, while the
 * corner getters, counts and header flags do not.
 */
package com.mirafen.ss;

import com.mirafen.CellException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A selection of rectangular areas over one or more sheets. Areas and sheets are addressed by
 * index, from 0 up to getAreaCount() and getSheetCount() respectively.
 */
public abstract interface SelectionRange
{
  /**
   * Declared as a pair with releaseLock().
   */
  public abstract void getLock();
  
  public abstract void releaseLock();
  
  /**
   * Corners are given as first and last row/column.
   */
  public abstract int addArea(int row1, int col1, int row2, int col2)
    throws CellException;
  
  public abstract void addSheet(Sheet sheet)
    throws CellException;
  
  /**
   * Takes the criteria and the destination as further ranges; copyTo and unique are passed as
   * flags.
   */
  public abstract void advancedFilter(SelectionRange criteria, boolean copyTo, boolean unique, SelectionRange destination)
    throws CellException;
  
  public abstract filter.AutoFilterRange autoFilter()
    throws CellException;
  
  public abstract boolean contains(int row, int col)
    throws CellException;
  
  /**
   * Unlike the row and column overload, this sheet test declares no CellException.
   */
  public abstract boolean contains(Sheet sheet);
  
  /**
   * Index runs up to getAreaCount().
   */
  public abstract SelectionRange getArea(int index)
    throws CellException;
  
  /**
   * Like getArea(int), but it also takes a range argument.
   */
  public abstract SelectionRange getArea(SelectionRange range, int index)
    throws CellException;
  
  public abstract int getAreaCount();
  
  public abstract CellFormat getCellFormat()
    throws CellException;
  
  /**
   * Overload that takes a row and column, next to the no-argument form.
   */
  public abstract CellFormat getCellFormat(int row, int col)
    throws CellException;
  
  public abstract int getCol1();
  
  public abstract int getCol2();
  
  /**
   * Returns an int for the area that holds the given cell.
   */
  public abstract int getContainingArea(int row, int col)
    throws CellException;
  
  public abstract String getEntry()
    throws CellException;
  
  public abstract pivot.PivotControl getPivotRangeRange();
  
  public abstract int getRow1();
  
  public abstract int getRow2();
  
  /**
   * Index runs up to getSheetCount().
   */
  public abstract Sheet getSheet(int index)
    throws CellException;
  
  public abstract int getSheetCount();
  
  public abstract boolean isColHeaderSelected();
  
  public abstract boolean isRowHeaderSelected();
  
  public abstract boolean isSheetProtected();
  
  public abstract boolean isTopLeftHeaderSelected();
  
  public abstract void removeArea(int index)
    throws CellException;
  
  public abstract void removeSheet(int index)
    throws CellException;
  
  public abstract void setArea(int row1, int col1, int row2, int col2)
    throws CellException;
  
  public abstract void setCellFormat(CellFormat format)
    throws CellException;
  
  public abstract void setColHeaderSelected(boolean selected);
  
  public abstract int setEntry(String entry)
    throws CellException;

  /**
   * Accepts the text as a CharBuffer together with FontRuns instead of a String; both forms return
   * an int.
   */
  public abstract int setEntry(com.mirafen.util.CharBuffer entry, com.mirafen.paint.FontRuns runs)
    throws CellException;
  
  public abstract void setRowHeaderSelected(boolean selected);
  
  public abstract void setSheet(Sheet sheet);
  
  public abstract void setTopLeftHeaderSelected(boolean selected);
  
  public abstract void write(File file, FileFormat format)
    throws CellException, IOException;
  
  /**
   * Same as the File form, but targets an OutputStream; both forms may throw IOException besides
   * CellException.
   */
  public abstract void write(OutputStream out, FileFormat format)
    throws CellException, IOException;
}
