package com.mirafen.util;

/**
 * Data kept for one cell group, such as its screen preferences.
 */
public class CellGroupData {
    private final CellGroup cellGroup;

    protected CellGroupData(CellGroup cellGroup) {
        this.cellGroup = cellGroup;
    }

    public CellGroup getCellGroup() {
        return cellGroup;
    }
}
