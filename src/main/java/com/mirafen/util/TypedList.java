package com.mirafen.util;

/**
 * The ObjectArray under the name that the chart series containers use.
 */
public class TypedList extends ObjectArray
{
    public TypedList(Class componentType)
    {
        super(componentType);
    }
}
