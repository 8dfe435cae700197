package com.mirafen.util;

/**
 * An object that a ComputeContext can copy: newInstance makes the empty destination, copy fills
 * it from a source of the same class, and clone does both. Classes written against the
 * CopyableNode form (newInstance(UndoContext), copy(ArrayValue, UndoContext)) are reached through
 * the default methods.
 */
public interface Copyable extends CopySource {

    default Copyable newInstance(ComputeContext context) {
        return (Copyable) ((CopyableNode) this).newInstance(StrategyCopyContext.of(context));
    }

    default void copy(CopySource source, ComputeContext context) {
        ((CopyableNode) this).copy((ArrayValue) source, StrategyCopyContext.of(context));
    }

    /**
     * A new instance filled from this one.
     */
    default Copyable clone(ComputeContext context) {
        Copyable copy = newInstance(context);
        copy.copy(this, context);
        return copy;
    }
}
