package com.mirafen.util;

/**
 * Holds a group object that is made by createObject the first time it is asked for.
 */
public abstract class LazyObject extends ObjectHolder
{
    protected abstract GroupObject createObject();

    public Object getObject()
    {
        if (!hasObject())
            setObject(createObject());
        return super.getObject();
    }
}
