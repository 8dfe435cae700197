package com.mirafen.util;

/**
 * The context that filter values of a field are compared under: the group whose collation
 * orders their text.
 */
public class FieldRef {
    private final LockableGroup group;

    public FieldRef(LockableGroup group) {
        this.group = group;
    }

    public LockableGroup getGroup() {
        return group;
    }
}
