package com.mirafen.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The growable array of the model: an ObjectArray whose element type defaults to Object, with
 * positional access and sorting.
 */
public class Array extends ObjectArray implements ArrayFormat {

    public Array() {
        super(Object.class);
    }

    public Array(Class componentType) {
        super(componentType);
    }

    public Array(Class componentType, int initialSize) {
        super(componentType, initialSize);
    }

    public Array(Class componentType, int initialSize, boolean allocateElements) {
        super(componentType, initialSize, allocateElements);
    }

    public Array(Class componentType, Strategy copyStrategy) {
        super(componentType, copyStrategy);
    }

    public Array(Array src, UndoContext undoContext) {
        super(src, undoContext);
    }

    /**
     * The elements, in an array of the element type.
     */
    public Object[] toArray() {
        return java.util.Arrays.copyOf(elements, getSize());
    }

    public Object get(int index) {
        return getObject(index);
    }

    /**
     * An empty array of the same element type.
     */
    public Copyable newInstance(ComputeContext context) {
        return new Array(getComponentType());
    }

    /**
     * Takes over the elements of src through the copy strategy of the element type.
     */
    public void copy(CopySource src, ComputeContext context) {
        copy((ArrayValue) src, JI.of(context));
    }

    /**
     * Sorts the elements in their natural order; null slots go last.
     */
    public void sort() {
        sort(null);
    }

    public void sort(Comparator comparator) {
        Comparator order = comparator != null ? comparator : (Comparator) Comparator.naturalOrder();
        Arrays.sort(elements, 0, getSize(), Comparator.nullsLast(order));
    }
}
