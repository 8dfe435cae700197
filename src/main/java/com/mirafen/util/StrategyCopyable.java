package com.mirafen.util;

/**
 * A Copyable written in the StrategyCopyContext form: newInstance(StrategyCopyContext) makes the empty destination and copy(W_2, StrategyCopyContext)
 * fills it. The ComputeContext form of Copyable reaches these through StrategyCopyContext.of, so a copy started
 * from either side runs the same code.
 */
public interface StrategyCopyable extends Copyable, W_2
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
    default void copy(W_2 source, StrategyCopyContext context)
    {
        ((CopyableNode) this).copy((ArrayValue) source, context);
    }

    default Copyable newInstance(ComputeContext context)
    {
        return newInstance(StrategyCopyContext.of(context));
    }

    default void copy(CopySource source, ComputeContext context)
    {
        copy((W_2) source, StrategyCopyContext.of(context));
    }
}
