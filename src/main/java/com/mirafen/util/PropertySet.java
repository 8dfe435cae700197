package com.mirafen.util;

import java.util.BitSet;

/**
 * A set of properties that tells which of them are defined: a format defines only the properties
 * it sets, and the others come from elsewhere. The flags go by the position of each property key.
 */
public abstract class PropertySet extends SharedObject implements PropertyHolder
{
    private final BitSet defined = new BitSet();
    /** The properties that have been set, defined or not since: a merge keeps these. */
    private final BitSet used = new BitSet();
    /** The properties that setters changed since the flags were last cleared. */
    private final BitSet changed = new BitSet();
    private boolean allDefined;
    private boolean allUsed;
    private boolean allChanged;
    /** The object these properties belong to, which has the last word on them; may be null. */
    private PropertyOwner propertyOwner;

    public PropertySet()
    {
    }

    protected PropertySet(PropertyOwner owner)
    {
        this(owner, true);
    }

    /**
     * Without initNow the subclass calls init() itself, once the fields that its init reads are
     * set.
     */
    protected PropertySet(PropertyOwner owner, boolean initNow)
    {
        propertyOwner = owner;
        if (initNow)
            init();
    }

    /**
     * Sets the default values: no property is in use or defined. Subclasses set their default
     * values after calling this.
     */
    public void init()
    {
        defined.clear();
        used.clear();
        changed.clear();
        allDefined = false;
        allUsed = false;
        allChanged = false;
    }

    /**
     * A copy takes over src's defined flags.
     */
    protected PropertySet(PropertySet src, ComputeContext context)
    {
        super(src, context);
        defined.or(src.defined);
        used.or(src.used);
        changed.or(src.changed);
        allDefined = src.allDefined;
        allUsed = src.allUsed;
        allChanged = src.allChanged;
        propertyOwner = src.propertyOwner;
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        PropertySet src = (PropertySet) source;
        defined.clear();
        defined.or(src.defined);
        used.clear();
        used.or(src.used);
        changed.clear();
        changed.or(src.changed);
        allDefined = src.allDefined;
        allUsed = src.allUsed;
        allChanged = src.allChanged;
        super.sharedCopy(source, context);
    }

    /**
     * 0 when source has the same properties in use and defined, else 1: an equality test of the
     * flags; subclasses compare their values after it.
     */
    public int compare(CopySource source, ComputeContext context)
    {
        PropertySet src = (PropertySet) source;
        return allDefined == src.allDefined && allUsed == src.allUsed && defined.equals(src.defined) && used.equals(src.used) ? 0 : 1;
    }

    /**
     * Whether the property has been set, whether it stayed defined or not.
     */
    public boolean isUseProp(EProperty property)
    {
        return allDefined || allUsed || used.get(property.getPosition());
    }

    /**
     * Puts the property in use or out of it; its defined flag stays.
     */
    public void setUseProp(EProperty property, boolean use)
    {
        used.set(property.getPosition(), use);
    }

    /**
     * Marks the property as changed or not; a format marks what its setters changed, so that
     * only those are applied to the cells.
     */
    public void setChangeProp(EProperty property, boolean change)
    {
        changed.set(property.getPosition(), change);
    }

    /**
     * Marks every property as changed, or none.
     */
    public void setAllChanged(boolean change)
    {
        allChanged = change;
        changed.clear();
    }

    /**
     * Whether any property is marked changed.
     */
    public boolean isChanged()
    {
        return allChanged || !changed.isEmpty();
    }

    /**
     * Whether the property is marked changed and is defined here.
     */
    public boolean isChangedAndDefined(EProperty property)
    {
        return (allChanged || changed.get(property.getPosition())) && isDefineProp(property);
    }

    /**
     * Puts every property in use, or none; the defined flags stay.
     */
    public void setAllUsed(boolean use)
    {
        allUsed = use;
        used.clear();
    }

    /**
     * Whether any property is in use.
     */
    public boolean isUsed()
    {
        return allDefined || allUsed || !used.isEmpty();
    }

    /**
     * Whether the property is defined here.
     */
    public boolean isDefined(EProperty property)
    {
        return isDefineProp(property);
    }

    /**
     * Whether any property is defined here.
     */
    public boolean isDefined()
    {
        return allDefined || !defined.isEmpty();
    }

    public boolean isDefineProp(EProperty property)
    {
        return allDefined || defined.get(property.getPosition());
    }

    /**
     * Defines the property or not; either way it is in use from now on.
     */
    public void setDefineProp(EProperty property, boolean define)
    {
        int position = property.getPosition();
        defined.set(position, define);
        used.set(position);
    }

    /**
     * Makes every property defined, or none.
     */
    public void setAllDefined(boolean define)
    {
        allDefined = define;
        defined.clear();
        used.clear();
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
