package com.mirafen.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * The base object of the filter, criteria and drawing code of this part: an ArrayUtil that copies
 * in the StrategyCopyContext form (newInstance(StrategyCopyContext), copy(CopyItem, StrategyCopyContext)) as well as in the ComputeContext form.
 */
public class StrategyCopyableBase extends ArrayUtil implements StrategyCopyable
{
    public StrategyCopyableBase()
    {
    }

    protected StrategyCopyableBase(StrategyCopyableBase source, ComputeContext context)
    {
        super(source, context);
    }

    /**
     * The empty copy of this object: a new instance of its class made by its constructor without
     * arguments. Subclasses that need their context or owner override this.
     */
    public StrategyCopyable newInstance(StrategyCopyContext context)
    {
        try {
            Constructor ctor = getClass().getDeclaredConstructor(new Class[0]);
            ctor.setAccessible(true);
            return (StrategyCopyable) ctor.newInstance(new Object[0]);
        } catch (InvocationTargetException e) {
            throw new UndeclaredThrowableException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * The base part of a copy: records this object as the copy of source.
     */
    public void copy(CopyItem source, StrategyCopyContext context)
    {
        if (context != null && source != this)
            context.addDstCopy(source, this);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return newInstance(StrategyCopyContext.of(context));
    }

    public void copy(CopySource source, ComputeContext context)
    {
        copy((CopyItem) source, StrategyCopyContext.of(context));
    }

    /**
     * Empties this object; the base holds no state, and subclasses clear theirs.
     */
    public void clear()
    {
    }

    /**
     * Whether this object holds nothing; the base holds no state, so it is empty.
     */
    public boolean isEmpty()
    {
        return true;
    }

    /**
     * Fills this object from source (the StrategyCopyContext form; this overload settles which form a call with a
     * StrategyCopyableBase and a StrategyCopyContext means).
     */
    public void copy(StrategyCopyableBase source, StrategyCopyContext context)
    {
        copy((CopyItem) source, context);
    }
}
