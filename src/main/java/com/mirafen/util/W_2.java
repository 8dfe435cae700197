package com.mirafen.util;

/**
 * What a copy reads from, under the name that the sharedCopy(W_2, StrategyCopyContext) and copy(W_2, StrategyCopyContext) methods
 * use: a CopySource, so one object is the source of both forms.
 */
public interface W_2 extends CopySource
{
}
