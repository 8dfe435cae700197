/*
 * Declares the contract for a spreadsheet value that may refer to a cell, area or region of a
 * sheet, or hold an array, number, text, logical or empty value. The is* queries tell which kind
 * is held, the get* methods read it, and the set* methods and copy replace it.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.LockResult;
import com.mirafen.ss.Sheet;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;

import com.mirafen.ss.TArea;
import com.mirafen.ss.Region;
/**
 * A value that may be a cell, area, region, array, number, text, logical or empty; the is* methods
 * tell which.
 */
public interface RangeValue {
    int getRow1();

    int getCol1();

    int getRowCount();

    int getColCount();

    int getRow2();

    int getCol2();

    /**
     * Writes into the CellValue passed in rather than returning a new one.
     */
    void getValue(CellValue v);

    int getDataPointCount(boolean arrayHorizontal, boolean fullRange);

    CellValue getDataPoint(int nPoint, boolean arrayHorizontal, boolean fullRange);

    boolean isDataPointVisible(int nPoint);

    boolean isMultipleLevels(boolean fullRange);

    void getMultiLevelDataPoints(Array arrays, int nLevel, boolean arrayHorizontal, boolean fullRange);

    /**
     * Both overloads may throw CellException; one takes text in a CharBuffer, the other a double.
     */
    void putDataPoint(CharBuffer b) throws CellException;

    void putDataPoint(double f) throws CellException;

    /**
     * getRegion(Region) fills a caller's object and reports success; getRegion() returns one
     * instead.
     */
    boolean getRegion(Region reg);

    Region getRegion();

    /**
     * Like getRegion(Region), these fill an object the caller supplies and return a boolean.
     */
    boolean getRange(LockResult sel);

    boolean getArea(TArea grArea);

    RangeRef getRangeRef();

    /**
     * Each array getter matches the is* test of the same name; isRWArray has no getter of its own.
     */
    com.mirafen.util.ValueArray getROArray();

    com.mirafen.util.ValueArray getEitherArray();

    double getNumber();

    void getText(CharBuffer b);

    boolean isLogical();

    boolean isTrue();

    boolean isArea();

    boolean isRegion();

    boolean isNumber();

    boolean isText();

    boolean isROArray();

    boolean isRWArray();

    boolean isEitherArray();

    boolean isEmpty();

    void setError(short errorType);

    void setEmpty();

    void setCell(Sheet sheet, int row, int col);

    void setValue(CharBuffer b);

    void setValue(int i);

    /**
     * Gets the sheet of this range.
     */
    Sheet getSheet();

    void setText(String text);

    void copy(RangeValue source);

    boolean isCell();
}
