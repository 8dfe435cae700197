package com.mirafen.util;

/**
 * One of a cell group's formatting slots: the group it formats for and a reusable output buffer,
 * so that formatting needs no new buffer per value.
 */
public class FormatCache {
    final CellGroup group;
    final FormatOutput output = new FormatOutput();

    public FormatCache(CellGroup group) {
        this.group = group;
    }

    public CellGroup getGroup() {
        return group;
    }

    /**
     * The slot's output buffer, emptied for the next value.
     */
    public FormatOutput getOutput() {
        output.resetFormat();
        return output;
    }
}
