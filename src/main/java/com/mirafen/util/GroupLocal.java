package com.mirafen.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value kept once per CellGroup, made by initialValue the first time a group asks for it.
 */
public abstract class GroupLocal
{
    private final Map values = new WeakHashMap();

    protected abstract Object initialValue(CellGroup group);

    /**
     * The value of group (null stands for no group), made on first use.
     */
    public Object get(CellGroup group)
    {
        synchronized (values) {
            if (values.containsKey(group))
                return values.get(group);
        }
        Object value = initialValue(group);
        synchronized (values) {
            if (values.containsKey(group))
                return values.get(group);
            values.put(group, value);
        }
        return value;
    }
}
