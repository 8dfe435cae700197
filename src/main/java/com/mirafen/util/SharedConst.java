package com.mirafen.util;

/**
 * A shared constant of the CopyPhaseStrategy copy strategies: copied once per context and borrowed after that,
 * so every member that holds it gets the copy recorded for it (hasDstCopy and getDstCopy of
 * CopyTarget, setDstCopy here).
 */
public interface SharedConst extends CopyTarget, CopyItem
{
    /**
     * Records dst as the copy of this constant in context.
     */
    default void setDstCopy(SharedConst dst, StrategyCopyContext context)
    {
        context.addDstCopy(this, dst);
    }
}
