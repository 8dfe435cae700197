package com.mirafen.util;

/**
 * A value per cell group, like a ThreadLocal per thread: get gives the group's value, made by
 * initialValue on the group's first request. The value is kept in the group's own slot, so a group
 * that is no longer used drops its value, even one that refers back to the group.
 */
public abstract class CellGroupLocal {
    private final int token = CellGroup.nextToken();

    protected abstract Object initialValue(CellGroup cellGroup);

    public synchronized Object get(CellGroup cellGroup) {
        Object value = cellGroup.getSlot(token);
        if (value == null) {
            value = cellGroup.setSlot(token, initialValue(cellGroup));
        }
        return value;
    }

    public synchronized void set(CellGroup cellGroup, Object value) {
        cellGroup.setSlot(token, value);
    }
}
