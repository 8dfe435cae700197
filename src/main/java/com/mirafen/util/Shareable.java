package com.mirafen.util;

/**
 * A copyable object that one copy operation copies once, however many owners refer to it;
 * setDstCopy maps it onto an existing object instead.
 */
public interface Shareable extends Copyable
{
    void setDstCopy(Shareable dst, ComputeContext context);
}
