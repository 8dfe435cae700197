package com.mirafen.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The growable array of the model: an ObjectArray whose element type defaults to Object, with
 * positional access and sorting. Subclasses written in the StrategyCopyContext form make their copies in
 * newInstance(StrategyCopyContext) and fill them in copyFromItem(CopyItem, StrategyCopyContext, boolean).
 */
public class Array extends ObjectArray implements ArrayFormat, StrategyCopyable {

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
    public StrategyCopyable newInstance(StrategyCopyContext context) {
        return new Array(getComponentType());
    }

    public Copyable newInstance(ComputeContext context) {
        return newInstance(StrategyCopyContext.of(context));
    }

    /**
     * Goes through newInstance(ComputeContext), which the array classes of the sheets override,
     * so that a copy is of the source's own class.
     */
    public CopyableNode newInstance(UndoContext context) {
        return (CopyableNode) newInstance((ComputeContext) context);
    }

    /**
     * Copies src into this array, deep or shallow, through the element type's strategy.
     */
    protected void copyFromItem(CopyItem source, StrategyCopyContext context, boolean deep) {
        super.copyFrom((ArrayValue) source, context, deep);
    }

    protected void copyFrom(ArrayValue src, UndoContext context, boolean deep) {
        copyFrom((CopySource) src, (ComputeContext) context, deep);
    }

    /**
     * The copy of src into this array that copy and shallowCopy run; subclasses that copy more
     * state override it.
     */
    protected void copyFrom(CopySource src, ComputeContext context, boolean deep) {
        if (src instanceof CopyItem)
            copyFromItem((CopyItem) src, StrategyCopyContext.of(context), deep);
        else
            super.copyFrom((ArrayValue) src, StrategyCopyContext.of(context), deep);
    }

    /**
     * Takes over the elements of src themselves, or the copies the context holds of them.
     */
    public void shallowCopy(CopySource src, ComputeContext context) {
        shallowCopy((ArrayValue) src, StrategyCopyContext.of(context));
    }

    /**
     * Copies src into this array; more specific than the ObjectArray and StrategyCopyContext forms, which both
     * take an Array with a StrategyCopyContext.
     */
    public void copy(Array src, StrategyCopyContext context) {
        copy((ArrayValue) src, (UndoContext) context);
    }

    /**
     * Takes over the elements of src through the copy strategy of the element type.
     */
    public void copy(CopySource src, ComputeContext context) {
        copy((ArrayValue) src, StrategyCopyContext.of(context));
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
