package com.mirafen.util;

import java.util.Arrays;

/**
 * A growable array of doubles: the first getSize() slots are the values.
 */
public class DoubleArray extends ObjectBase {
    private double[] values = new double[0];
    private int size;

    public DoubleArray() {
    }

    public int getSize() {
        return size;
    }

    public double getValue(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return values[index];
    }

    public void setValue(int index, double value) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        values[index] = value;
    }

    public int add(double value) {
        setSize(size + 1, false);
        values[size - 1] = value;
        return size - 1;
    }

    /**
     * Makes room for count values without changing the size.
     */
    public void preAllocate(int count) {
        if (count > values.length)
            values = Arrays.copyOf(values, count);
    }

    /**
     * Sets the size; new slots are 0. Without bExact the room grows by half again, so repeated
     * adds do not copy each time.
     */
    public void setSize(int newSize, boolean bExact) {
        if (newSize > values.length)
            values = Arrays.copyOf(values, bExact ? newSize : Math.max(newSize, values.length * 3 / 2 + 4));
        else if (newSize < size)
            Arrays.fill(values, newSize, size, 0);
        size = newSize;
    }

    public void copy(ArrayValue src, UndoContext context) {
        DoubleArray from = (DoubleArray) src;
        values = Arrays.copyOf(from.values, from.size);
        size = from.size;
        super.copy(src, context);
    }

    public void clear() {
        values = new double[0];
        size = 0;
    }

    public void shrink() {
        if (values.length > size)
            values = Arrays.copyOf(values, size);
    }

    /**
     * Equal to another DoubleArray with the same values in the same order.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DoubleArray))
            return false;
        DoubleArray other = (DoubleArray) o;
        return size == other.size && Arrays.equals(values, 0, size, other.values, 0, size);
    }

    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++)
            h = 31 * h + Double.hashCode(values[i]);
        return h;
    }
}
