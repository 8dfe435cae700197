package com.mirafen.util;

/**
 * A fully copied member of the CopyPhaseStrategy copy strategies: made by newInstance(StrategyCopyContext), filled in place by
 * copy(CopyItem, StrategyCopyContext), and emptied by clear() when its source is gone or it is disposed.
 */
public interface DeepCopyable extends StrategyCopyable
{
    void clear();
}
