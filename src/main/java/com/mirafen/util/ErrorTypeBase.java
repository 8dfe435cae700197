package com.mirafen.util;

import java.util.HashMap;

/**
 * Base of the typed constants (error types, styles, formats): each constant is one instance,
 * compared by identity, with a short value. Constants made without a value are numbered 0, 1, 2
 * ... per class in the order they are made; those made from a resource class and number also
 * carry their message.
 */
public class ErrorTypeBase extends ResourceStringRef {
    private static final HashMap<Class, Integer> counters = new HashMap<>();

    private final short value;

    protected ErrorTypeBase() {
        this.value = nextValue(getClass());
    }

    protected ErrorTypeBase(short value) {
        this.value = value;
    }

    protected ErrorTypeBase(Class resourceClass, int resourceId) {
        super(resourceClass, resourceId);
        this.value = nextValue(getClass());
    }

    private static short nextValue(Class cls) {
        synchronized (counters) {
            int next = counters.getOrDefault(cls, 0);
            counters.put(cls, next + 1);
            return (short) next;
        }
    }

    public short getValue() {
        return value;
    }
}
