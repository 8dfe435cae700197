package com.mirafen.util;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * A typed array that copies in the StrategyCopyContext form: sharedNewInstance makes an empty array of the same
 * class for a copy, and copy(CopyItem, StrategyCopyContext) takes the elements over through the copy strategy of the
 * element type.
 */
public class CopyableArray extends Array implements DeepCopyable
{
    public CopyableArray(Class componentType)
    {
        super(componentType);
    }

    /**
     * An empty array of this array's class and element type.
     */
    protected DeepCopyable sharedNewInstance(StrategyCopyContext context)
    {
        try {
            return (DeepCopyable) ObjectBase.getInstance(getClass(), new Object[0]);
        } catch (UndeclaredThrowableException noDefault) {
            return (DeepCopyable) ObjectBase.getInstance(getClass(), new Object[] {getComponentType()});
        }
    }

    public Copyable newInstance(ComputeContext context)
    {
        return newInstance(StrategyCopyContext.of(context));
    }

    public StrategyCopyable newInstance(StrategyCopyContext context)
    {
        return sharedNewInstance(context);
    }

    public void copy(CopyItem source, StrategyCopyContext context)
    {
        copy((ArrayValue) source, (UndoContext) context);
    }

    /**
     * Takes over source's elements (this overload settles which form a call with a CopyableArray and a StrategyCopyContext
     * means).
     */
    public void copy(CopyableArray source, StrategyCopyContext context)
    {
        copy((CopyItem) source, context);
    }
}
