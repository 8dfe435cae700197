package com.mirafen.util;

/**
 * Holds an object that may not exist yet; getObjectIfThere gives it without making it.
 */
public class ObjectRef extends ObjectHolder
{
    public Object getObjectIfThere()
    {
        return hasObject() ? getObject() : null;
    }
}
