package com.mirafen.util;

/**
 * A Copyable written in the StrategyCopyContext form: newInstance(StrategyCopyContext) makes the empty destination and copy(CopyItem, StrategyCopyContext)
 * fills it. The ComputeContext form of Copyable reaches these through StrategyCopyContext.of, so a copy started
 * from either side runs the same code.
 */
public interface StrategyCopyable extends Copyable, CopyItem
{
    /**
     * The empty destination of a copy. Without an override, the CopyableNode form is used.
     */
    default StrategyCopyable newInstance(StrategyCopyContext context)
    {
        return (StrategyCopyable) ((CopyableNode) this).newInstance((UndoContext) context);
    }

    /**
     * Fills this object from source. Without an override, the CopyableNode form is used.
     */
    default void copy(CopyItem source, StrategyCopyContext context)
    {
        ((CopyableNode) this).copy((ArrayValue) source, context);
    }

    default Copyable newInstance(ComputeContext context)
    {
        return newInstance(StrategyCopyContext.of(context));
    }

    default void copy(CopySource source, ComputeContext context)
    {
        copy((CopyItem) source, StrategyCopyContext.of(context));
    }
}
