package com.mirafen.util;

/**
 * What a sort compares under: the cell group whose string comparator orders text.
 */
public class CompareContext {
    private CellGroup group;

    public CompareContext() {
    }

    public CompareContext(CellGroup group) {
        this.group = group;
    }

    public CellGroup getGroup() {
        return group;
    }

    public void setGroup(CellGroup group) {
        this.group = group;
    }
}
