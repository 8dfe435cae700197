package com.mirafen.util;

/**
 * The PropertySet under the name that its users here take it by.
 */
public abstract class PropertyContainer extends PropertySet
{
    public PropertyContainer()
    {
    }

    protected PropertyContainer(PropertyOwner owner)
    {
        super(owner);
    }

    protected PropertyContainer(PropertyContainer src, ComputeContext context)
    {
        super(src, context);
    }
}
