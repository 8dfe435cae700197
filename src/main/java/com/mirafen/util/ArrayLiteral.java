package com.mirafen.util;

/**
 * The constant array written in a formula, such as {1,2;3,4}.
 */
public class ArrayLiteral extends CellArray {

    public ArrayLiteral() {
    }

    public ArrayLiteral(int rows, int cols) {
        super(rows, cols);
    }
}
