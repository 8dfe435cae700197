package com.mirafen.util;

/**
 * Holds an object that createObject makes the first time it is asked for.
 */
public abstract class ObjectPool extends ObjectHolder
{
    protected abstract PooledObject createObject();

    public Object getObject()
    {
        if (!hasObject())
            setObject(createObject());
        return super.getObject();
    }
}
