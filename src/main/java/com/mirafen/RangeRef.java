package com.mirafen;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;

/**
 * RangeRef points to a range of cells.
 */
public class RangeRef {

  /**
   * Stored as given; nothing enforces row1 <= row2 or col1 <= col2.
   */
  protected int row1;
  protected int col1;
  protected int row2;
  protected int col2;
  /**
   * Null unless a constructor receives a sheet. The single-sheet constructors set both fields to
   * that sheet.
   */
  protected Sheet sheet1;
  protected Sheet sheet2;

  /**
   * Creates a one cell wide RangeRef.
   * Handy for computing addresses.
   * 
   * @param row int
   * @param col int
   */
  public RangeRef(int row, int col) {
    // Both corners are equal, so isSingleCell is true.
    row2 = row1 = row;
    col2 = col1 = col;
  }

  /**
   * Create a RangeRef with the specified coordinates.
   * 
   * @param row1 int
   * @param col1 int
   * @param row2 int
   * @param col2 int
   */
  public RangeRef(int row1, int col1, int row2, int col2) {
    this.row1 = row1;
    this.col1 = col1;
    this.row2 = row2;
    this.col2 = col2;
  }

  /**
   * Create a RangeRef with the specified coordinates
   * on the sheet specified.
   * 
   * @param row1 int
   * @param col1 int
   * @param row2 int
   * @param col2 int
   * @param sheet Sheet
   */
  public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet) {
    this.row1 = row1;
    this.col1 = col1;
    this.row2 = row2;
    this.col2 = col2;
    this.sheet1 = sheet;
    this.sheet2 = sheet;
  }

  /**
   * Create a RangeRef with the specified coordinates
   * on the sheets specified.
   * 
   * @param row1 int
   * @param col1 int
   * @param row2 int
   * @param col2 int
   * @param sheet1 Sheet
   * @param sheet2 Sheet
   */
  public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet1, Sheet sheet2) {
    this.row1 = row1;
    this.col1 = col1;
    this.row2 = row2;
    this.col2 = col2;
    this.sheet1 = sheet1;
    this.sheet2 = sheet2;
  }

  /**
   * Create a RangeRef with the given sheet and address.
   * 
   * @param row int
   * @param col int
   * @param sheet Sheet
   */
  public RangeRef(int row, int col, Sheet sheet) {
    this(row, col);
    sheet1 = sheet;
    sheet2 = sheet;
  }

  /**
   * Create a RangeRef using the given TAreaConst.
   * 
   * @param arean TAreaConst
   */
  public RangeRef(TAreaConst arean) {
    // Copies coordinates only; both sheets stay null.
    row1 = arean.getRow1();
    col1 = arean.getCol1();
    row2 = arean.getRow2();
    col2 = arean.getCol2();
  }

  /**
   * Create a RangeRef with the coordinates of the given RangeRef.
   * 
   * @param arean RangeRef
   */
  public RangeRef(RangeRef arean) {
    // Copies the four coordinates but not the sheets, so the copy has null sheets even when the
    // source has sheets.
    row1 = arean.getRow1();
    col1 = arean.getCol1();
    row2 = arean.getRow2();
    col2 = arean.getCol2();
  }

  /**
   * Create a RangeRef using the given TAreaConst on
   * the specified sheet.
   * 
   * @param range TAreaConst
   * @param sheet Sheet
   */
  public RangeRef(TAreaConst range, Sheet sheet) {
    this(range);
    this.sheet1 = sheet;
    this.sheet2 = sheet;
  }

  /**
   * The index of the leftmost column of the range.
   * 
   * @return int
   */
  public int getCol1() {
    return col1;
  }

  /**
   * The index of the rightmost column of the range.
   * 
   * @return int
   */
  public int getCol2() {
    return col2;
  }

  /**
   * The index of the top row of the range.
   * @return int
   */
  public int getRow1() {
    return row1;
  }

  /**
   * The index of the bottom row of the range.
   * @return int
   */
  public int getRow2() {
    return row2;
  }

  /**
   * The first sheet of the range.
   * 
   * @return Sheet
   */
  public Sheet getSheet1() {
    return sheet1;
  }

  /**
   * The second sheet of the range.
   * 
   * @return Sheet
   */
  public Sheet getSheet2() {
    return sheet2;
  }

  /**
   * Sets the index of the left column of the range.
   * 
   * @param c int
   */
  public void setCol1(int c) {
    col1 = c;
  }

  /**
   * Sets the index of the right column of the range.
   * 
   * @param c int
   */
  public void setCol2(int c) {
    col2 = c;
  }

  /**
   * Sets the index of the top row of the range.
   * @param r int
   */
  public void setRow1(int r) {
    row1 = r;
  }

  /**
   * Sets the index of the bottom row of the range.
   * @param r int
   */
  public void setRow2(int r) {
    row2 = r;
  }

  /**
   * A single cell where (row1==row2) && (col1==col2).
   * 
   * @return boolean
   */
  public boolean isSingleCell() {
    // Compares coordinates only and ignores the sheets, so one cell spanning two sheets still
    // counts as single.
    return (row2 == row1 && col1 == col2);
  }
}
