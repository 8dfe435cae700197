package com.mirafen.util;

/**
 * The PropertySet under the name that its users here take it by.
 */
public abstract class PropertySpec extends PropertySet
{
    public PropertySpec()
    {
    }

    protected PropertySpec(PropertySpec src, ComputeContext context)
    {
        super(src, context);
    }
}
