package com.mirafen.util;

/**
 * What a copy reads from, under the name that the sharedCopy(CopyItem, StrategyCopyContext) and copy(CopyItem, StrategyCopyContext) methods
 * use: a CopySource, so one object is the source of both forms.
 */
public interface CopyItem extends CopySource
{
}
