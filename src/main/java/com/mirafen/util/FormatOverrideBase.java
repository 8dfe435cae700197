package com.mirafen.util;

/**
 * Base of the cell-by-cell format overrides of this part: an object copied in the StrategyCopyContext form
 * (newInstance(StrategyCopyContext), copy(CopyItem, StrategyCopyContext)) that compares equal by its override fields (equals(CopyItem)).
 */
public abstract class FormatOverrideBase extends StrategyCopyableBase implements DeepCopyable
{
    protected FormatOverrideBase()
    {
    }

    /**
     * Whether other holds the same overrides as this object.
     */
    public abstract boolean equals(CopyItem other);
}
