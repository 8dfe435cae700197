package com.mirafen.util;

/**
 * A Copyable written in the JI form: newInstance(JI) makes the empty destination and copy(W_2, JI)
 * fills it. The ComputeContext form of Copyable reaches these through JI.of, so a copy started
 * from either side runs the same code.
 */
public interface StrategyCopyable extends Copyable, W_2
{
    /**
     * The empty destination of a copy. Without an override, the CopyableNode form is used.
     */
    default StrategyCopyable newInstance(JI context)
    {
        return (StrategyCopyable) ((CopyableNode) this).newInstance((UndoContext) context);
    }

    /**
     * Fills this object from source. Without an override, the CopyableNode form is used.
     */
    default void copy(W_2 source, JI context)
    {
        ((CopyableNode) this).copy((ArrayValue) source, context);
    }

    default Copyable newInstance(ComputeContext context)
    {
        return newInstance(JI.of(context));
    }

    default void copy(CopySource source, ComputeContext context)
    {
        copy((W_2) source, JI.of(context));
    }
}
