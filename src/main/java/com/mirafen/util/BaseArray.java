package com.mirafen.util;

/**
 * The growable array under the name whose Strategy the pooled arrays' strategies return.
 */
public class BaseArray extends Array {

    public BaseArray(Class componentType) {
        super(componentType);
    }
}
