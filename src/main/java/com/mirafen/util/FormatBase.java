package com.mirafen.util;

/**
 * A property set that belongs to a FormatOwner, through which a format reaches its cell group.
 */
public class FormatBase extends PropertySet {
    protected FormatOwner owner;

    public FormatBase(FormatOwner owner) {
        this.owner = owner;
    }

    /**
     * A copy keeps the owner of its source.
     */
    protected FormatBase(FormatBase src, ComputeContext context) {
        super(src, context);
        this.owner = src.owner;
    }

    public FormatOwner getOwner() {
        return owner;
    }
}
