package com.mirafen.util;

/**
 * The context that sortable items are compared under, under the name the item tables use for
 * CompareContext.
 */
public class Comparator extends CompareContext {

    public Comparator() {
    }

    public Comparator(CellGroup group) {
        super(group);
    }
}
