package com.mirafen.util;

/**
 * One of a lockable group's formatting slots: the group it formats for and a reusable output
 * buffer, so that formatting needs no new buffer per value.
 */
public class FormatSlot {
    final LockableGroup group;
    final NumberFormatBuffer output = new NumberFormatBuffer();

    public FormatSlot(LockableGroup group) {
        this.group = group;
    }

    public LockableGroup getGroup() {
        return group;
    }

    /**
     * The slot's output buffer, emptied for the next value.
     */
    public NumberFormatBuffer getOutput() {
        output.resetFormat();
        return output;
    }
}
