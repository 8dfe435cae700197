/*
 * Number format settings of a pivot data field whose shared copies stay this class, since
 * sharedNewInstance builds them through the copy constructor.
 */
package com.mirafen.util;

/**
 * The NumberFormatSettings of a pivot data field.
 */
public class NumberFormatImpl extends NumberFormatSettings
{
    public NumberFormatImpl(Object owner)
    {
        super(owner);
    }

    protected NumberFormatImpl(NumberFormatImpl src, ComputeContext context)
    {
        super(src, context);
    }

    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new NumberFormatImpl(this, context);
    }
}
