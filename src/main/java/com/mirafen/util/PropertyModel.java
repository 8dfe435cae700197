package com.mirafen.util;

/**
 * The PropertySet under the name that its users here take it by.
 */
public abstract class PropertyModel extends PropertySet
{
    public PropertyModel()
    {
    }

    protected PropertyModel(PropertyModel src, ComputeContext context)
    {
        super(src, context);
    }
}
