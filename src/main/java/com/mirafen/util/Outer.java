package com.mirafen.util;

/**
 * Holds InnerAdapter, the base of the objects that stand for a part of an outer object.
 */
public final class Outer
{
    private Outer()
    {
    }

    /**
     * A part of an outer object: fromOuter gives the same part of another outer object, such as
     * the outer's copy, and dispose ends the outer's life.
     */
    public abstract static class InnerAdapter
    {
        protected InnerAdapter()
        {
        }

        protected abstract Object fromOuter(Object outer);

        public abstract void dispose();
    }
}
