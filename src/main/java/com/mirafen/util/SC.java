package com.mirafen.util;

import java.lang.reflect.UndeclaredThrowableException;

/**
 * A typed array that copies in the JI form: sharedNewInstance makes an empty array of the same
 * class for a copy, and copy(W_2, JI) takes the elements over through the copy strategy of the
 * element type.
 */
public class SC extends Array implements DeepCopyable
{
    public SC(Class componentType)
    {
        super(componentType);
    }

    /**
     * An empty array of this array's class and element type.
     */
    protected DeepCopyable sharedNewInstance(JI context)
    {
        try {
            return (DeepCopyable) ObjectBase.getInstance(getClass(), new Object[0]);
        } catch (UndeclaredThrowableException noDefault) {
            return (DeepCopyable) ObjectBase.getInstance(getClass(), new Object[] {getComponentType()});
        }
    }

    public Copyable newInstance(ComputeContext context)
    {
        return newInstance(JI.of(context));
    }

    public StrategyCopyable newInstance(JI context)
    {
        return sharedNewInstance(context);
    }

    public void copy(W_2 source, JI context)
    {
        copy((ArrayValue) source, (UndoContext) context);
    }

    /**
     * Takes over source's elements (this overload settles which form a call with an SC and a JI
     * means).
     */
    public void copy(SC source, JI context)
    {
        copy((W_2) source, context);
    }
}
