package com.mirafen.util;

/**
 * The PropertySet under the name that its users here take it by.
 */
public abstract class PropertyGroup extends PropertySet
{
    public PropertyGroup()
    {
    }

    protected PropertyGroup(PropertyOwner owner)
    {
        super(owner);
    }

    protected PropertyGroup(PropertyOwner owner, boolean initNow)
    {
        super(owner, initNow);
    }

    protected PropertyGroup(PropertyGroup src, ComputeContext context)
    {
        super(src, context);
    }
}
