package com.mirafen.util;

/**
 * A rectangular array of cell values that can be resized and filled, as the formula engine does
 * with array results.
 */
public class CellArray extends ConstantArray {

    public CellArray() {
    }

    public CellArray(int rows, int cols) {
        super(rows, cols);
    }

    public void setSize(int rows, int cols) {
        resize(rows, cols);
    }

    /**
     * Makes this array the size of src and copies its values.
     */
    public void copy(ConstantArray src) {
        resize(src.getRowCount(), src.getColCount());
        for (int r = 0; r < getRowCount(); r++) {
            CellValue[] from = src.getRow(r), to = getRow(r);
            for (int c = 0; c < to.length; c++)
                to[c].copy(from[c]);
        }
    }
}
