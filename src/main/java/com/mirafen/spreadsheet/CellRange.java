package com.mirafen.spreadsheet;

import com.mirafen.ss.CellFormat;
import com.mirafen.ss.FileFormat;
import com.mirafen.ss.Sheet;

import com.mirafen.CellException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a range of cells in a {@link Sheet}.
 */
public interface CellRange
{
  
  /**
   * Calls should be paired. UndoableEdit releases the book lock in a finally block so an exception
   * cannot leave it held.
   */
  public void getLock();
  public void releaseLock();

  public int addArea(int i, int j, int k, int l) throws CellException;

  public void addSheet(Sheet x) throws CellException;

  public app.filter.AutoFilterApi autoFilter() throws CellException;

  public void advancedFilter(
    CellRange criteriaRange, boolean copy, boolean uniqueRecsOnly, CellRange copyRange)
    throws CellException;

  public boolean contains(int i, int j) throws CellException;

  public boolean contains(Sheet sheet);

  /**
   * The second form takes a source range as well as the area index.
   */
  public CellRange getArea(int nArea) throws CellException;
  public CellRange getArea(CellRange source, int nArea) throws CellException;

  public int getAreaCount();

  /**
   * Gets the cell format for the range
   */
  public CellFormat getCellFormat() throws CellException;

  /**
   * @return A CellFormat object that represents the cell format of a cell at a certain row and
   *         column
   */
  public CellFormat getCellFormat(int row, int col) throws CellException;

  public int getCol1();

  public int getCol2();

  public int getContainingArea(int nRow, int nCol) throws CellException;

  /**
   * Returns the string of the cells in the CellRange
   */
  public String getEntry() throws CellException;

  public pivot.PivotControl getPivotRangeRange();

  public int getRow1();

  public int getRow2();

  public Sheet getSheet(int sheetIndex) throws CellException;

  public int getSheetCount();

  public boolean isColHeaderSelected();

  public boolean isRowHeaderSelected();
  
  public boolean isSheetProtected();

  public boolean isTopLeftHeaderSelected();
  
  public void removeArea(int nArea) throws CellException;

  public void removeSheet(int x) throws CellException;

  /**
   * setArea(row1, col1, row2, col2)
   */
  public void setArea(int nRow1, int nCol1, int nRow2, int nCol2) throws CellException;

  /**
   * Sets the cell format for the range.
   */
  public void setCellFormat(CellFormat cellFormat) throws CellException;

  public void setColHeaderSelected(boolean x);

  /**
   * Sets the entry for the range.
   */
  public int setEntry(String entry) throws CellException;

  public void setRowHeaderSelected(boolean x);

  /**
   * Sets the sheet reference for the range
   */
  public void setSheet(Sheet x);

  public void setTopLeftHeaderSelected(boolean x);

	/**
	 * I/O failures surface as IOException, separately from CellException.
	 */
	public void write(File in0, FileFormat options) throws CellException, IOException;
	public void write(OutputStream in0, FileFormat options) throws CellException, IOException;

}
