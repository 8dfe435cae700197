package com.mirafen.util;

/**
 * The context that filter values of a field are compared under: the group whose collation
 * orders their text.
 */
public class FieldRef {
    private final CellGroup group;

    public FieldRef(CellGroup group) {
        this.group = group;
    }

    public CellGroup getGroup() {
        return group;
    }
}
