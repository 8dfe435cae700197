package com.mirafen.util;

import java.io.File;

/**
 * Base of the small copyable values (colors, fonts, runs, settings): a subclass makes its empty
 * copy in newInstance and takes a source's state over in copy. Either form of each may be
 * overridden, the ComputeContext one or the UndoContext one; each reaches the other once, so a
 * subclass that calls super.copy ends in the base, which has nothing to copy. Also holds
 * the array helpers that such values use.
 */
public abstract class ArrayUtil implements Copyable, ArrayValue {
    private static final int UNUSED = -1, UNINITIALIZED = -2;
    /**
     * The object's index in its shared table: its new position (used) when 0 or more, else
     * UNUSED (a compaction drops it) or UNINITIALIZED.
     */
    private int m_newIndex = UNUSED;
    /** Set while one copy form hands on to the other, so a subclass's super.copy ends in the base. */
    private boolean copying;

    public ArrayUtil() {
    }

    /**
     * The copy constructor of the subclasses; the state itself is taken over by copy.
     */
    protected ArrayUtil(ArrayUtil source, ComputeContext context) {
    }

    public Copyable newInstance(ComputeContext context) {
        return (Copyable) newInstance(StrategyCopyContext.of(context));
    }

    public CopyableNode newInstance(UndoContext context) {
        return (CopyableNode) newInstance((ComputeContext) context);
    }

    public void copy(CopySource source, ComputeContext context) {
        if (!copying) {
            copying = true;
            try {
                copy((ArrayValue) source, StrategyCopyContext.of(context));
            } finally {
                copying = false;
            }
        }
    }

    public void copy(ArrayValue source, UndoContext context) {
        if (!copying) {
            copying = true;
            try {
                copy((CopySource) source, (ComputeContext) context);
            } finally {
                copying = false;
            }
        }
    }

    /**
     * A filled copy made through the ComputeContext form.
     */
    public ArrayValue clone(UndoContext context) {
        return (ArrayValue) clone((ComputeContext) context);
    }

    // the index flags that a SharedArray compaction reads

    public boolean isUnusedIndexFlag() {
        return m_newIndex == UNUSED;
    }

    public boolean isUsedIndexFlag() {
        return m_newIndex >= 0;
    }

    public boolean isUninitializedIndexFlag() {
        return m_newIndex == UNINITIALIZED;
    }

    public void setUnusedIndexFlag() {
        m_newIndex = UNUSED;
    }

    public void setUninitializedIndexFlag() {
        m_newIndex = UNINITIALIZED;
    }

    /**
     * Marks the object used, at index 0 until it is given its position.
     */
    public void setUsedIndexFlag() {
        if (m_newIndex < 0)
            m_newIndex = 0;
    }

    /**
     * Sets the object's new position in its table, which marks it used.
     */
    public void setNewIndex(int index) {
        m_newIndex = index;
    }

    public int getNewIndex() {
        return m_newIndex;
    }

    public int getLegacyNewIndex() {
        return m_newIndex;
    }

    /**
     * Whether the other value equals this one, as equals(Object) says (calls with a CopySource
     * argument land here); a subclass compares its state.
     */
    public boolean equals(CopySource other) {
        return equals((Object) other);
    }

    /**
     * 0 when equals(other), else 1.
     */
    public int compare(CopySource other) {
        return equals(other) ? 0 : 1;
    }

    /**
     * Whether the value holds nothing; a subclass with an empty state says so.
     */
    public boolean isEmpty() {
        return false;
    }

    public void setLegacyNewIndex(int index) {
        setNewIndex(index);
    }

    /**
     * Copies src into dst slot by slot: a destination of the source's class is filled in place,
     * any other slot gets a clone of the source element, and a null source empties the slot.
     */
    public static void copy(Object[] src, Object[] dst, ComputeContext context) {
        int n = Math.min(src.length, dst.length);
        for (int i = 0; i < n; i++) {
            Object s = src[i];
            if (s == null)
                dst[i] = null;
            else if (dst[i] != null && dst[i].getClass() == s.getClass())
                ((Copyable) dst[i]).copy((CopySource) s, context);
            else
                dst[i] = ((Copyable) s).clone(context);
        }
    }

    public static int[] clone(int[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * A copy of array with the new length; elements past the old length are 0.
     */
    public static int[] realloc(int[] array, int size) {
        int[] result = new int[size];
        if (array != null)
            System.arraycopy(array, 0, result, 0, Math.min(array.length, size));
        return result;
    }

    public static void memset(byte[] array, int offset, int count, byte value) {
        java.util.Arrays.fill(array, offset, offset + count, value);
    }

    /**
     * Deletes the file; true when it is gone afterwards.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }
}
