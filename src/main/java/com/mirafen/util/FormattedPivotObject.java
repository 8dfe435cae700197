package com.mirafen.util;

/**
 * Base of the shared, formatted pivot objects of this part (pivot fields and their items): a
 * shared object copied once per context; see StrategySharedObject.
 */
public abstract class FormattedPivotObject extends StrategySharedObject
{
    protected FormattedPivotObject()
    {
    }
}
