package com.mirafen.util;

/**
 * Holds one object that may be missing, such as the drawing of a sheet.
 */
public class ObjectHolder
{
    private Object object;

    public Object getObject()
    {
        return object;
    }

    public boolean hasObject()
    {
        return object != null;
    }

    public void setObject(Object object)
    {
        this.object = object;
    }

    /**
     * Clears the object held, then lets go of it.
     */
    public void deepClear()
    {
        Object held = object;
        object = null;
        if (held instanceof CopyableNode)
            ((CopyableNode) held).clear();
        else if (held instanceof SharedObject)
            ((SharedObject) held).clear();
    }

    /**
     * Lets go of the object held.
     */
    public void clear()
    {
        object = null;
    }
}
