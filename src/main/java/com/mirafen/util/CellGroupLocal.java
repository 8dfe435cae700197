package com.mirafen.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value per cell group, like a ThreadLocal per thread: get gives the group's value, made by
 * initialValue on the group's first request. A group that is no longer used drops its value.
 */
public abstract class CellGroupLocal {
    private final Map<CellGroup, Object> values = new WeakHashMap<>();

    protected abstract Object initialValue(CellGroup cellGroup);

    public synchronized Object get(CellGroup cellGroup) {
        Object value = values.get(cellGroup);
        if (value == null && !values.containsKey(cellGroup)) {
            value = initialValue(cellGroup);
            values.put(cellGroup, value);
        }
        return value;
    }

    public synchronized void set(CellGroup cellGroup, Object value) {
        values.put(cellGroup, value);
    }
}
