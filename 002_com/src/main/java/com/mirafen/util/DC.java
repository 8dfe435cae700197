package com.mirafen.util;

/**
 * The copy helpers under the name that the filter code calls them by.
 */
public class DC extends BC
{
    /**
     * A new copy of obj in context: null stays null, a Copyable is cloned, anything else is
     * shared.
     */
    public static Object clone(Object obj, JI context)
    {
        if (obj instanceof Copyable)
            return ((Copyable) obj).clone(context);
        return obj;
    }
}
