package com.mirafen.util;

import java.util.BitSet;

/**
 * A set of properties that tells which of them are defined: a format defines only the properties
 * it sets, and the others come from elsewhere. The flags go by the position of each property key.
 */
public abstract class PropertySet extends SharedObject implements PropertyHolder
{
    private final BitSet defined = new BitSet();
    private boolean allDefined;
    /** The object these properties belong to, which has the last word on them; may be null. */
    private PropertyOwner propertyOwner;

    public PropertySet()
    {
    }

    protected PropertySet(PropertyOwner owner)
    {
        propertyOwner = owner;
    }

    /**
     * A copy takes over src's defined flags.
     */
    protected PropertySet(PropertySet src, ComputeContext context)
    {
        super(src, context);
        defined.or(src.defined);
        allDefined = src.allDefined;
        propertyOwner = src.propertyOwner;
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        PropertySet src = (PropertySet) source;
        defined.clear();
        defined.or(src.defined);
        allDefined = src.allDefined;
        super.sharedCopy(source, context);
    }

    public boolean isDefineProp(EProperty property)
    {
        return allDefined || defined.get(property.getPosition());
    }

    public void setDefineProp(EProperty property, boolean define)
    {
        defined.set(property.getPosition(), define);
    }

    /**
     * Makes every property defined, or none.
     */
    public void setAllDefined(boolean define)
    {
        allDefined = define;
        defined.clear();
    }

    /**
     * Makes every property defined.
     */
    public void useAll()
    {
        setAllDefined(true);
    }

    /**
     * By default a property is accepted when the owner, if any, accepts it.
     */
    public void validateProperty(EProperty property) throws com.mirafen.CellException
    {
        if (property == null)
            throw new InvalidArgumentException();
        if (propertyOwner != null && propertyOwner != this)
            propertyOwner.validateProperty(property);
    }
}
