package com.mirafen.util;

/**
 * A copyable collection of the CopyPhaseStrategy copy strategies. Its copies come in four kinds: deep (clone,
 * copy), shallow (shallowClone, shallowCopy: the elements are shared), direct (directCopy: the
 * source's storage is taken over) and preallocated (deepNewInstance, preallocateForCopy: the
 * destination elements are made but not yet filled).
 */
public interface CopyableCollection extends CopyItem
{
    CopyableCollection deepNewInstance(StrategyCopyContext context);

    void preallocateForCopy(CopyableCollection src, StrategyCopyContext context);

    CopyableCollection clone(StrategyCopyContext context);

    void copy(CopyableCollection src, StrategyCopyContext context);

    CopyableCollection shallowClone(StrategyCopyContext context);

    void shallowCopy(CopyableCollection src, StrategyCopyContext context);

    void directCopy(CopyableCollection src, StrategyCopyContext context);

    void clear();
}
