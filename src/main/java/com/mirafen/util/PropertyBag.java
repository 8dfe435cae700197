package com.mirafen.util;

/**
 * The PropertySet under the name that its users here take it by.
 */
public abstract class PropertyBag extends PropertySet
{
    public PropertyBag()
    {
    }

    protected PropertyBag(PropertyBag src, ComputeContext context)
    {
        super(src, context);
    }
}
