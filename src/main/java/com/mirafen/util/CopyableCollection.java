package com.mirafen.util;

/**
 * A copyable collection of the WI copy strategies. Its copies come in four kinds: deep (clone,
 * copy), shallow (shallowClone, shallowCopy: the elements are shared), direct (directCopy: the
 * source's storage is taken over) and preallocated (deepNewInstance, preallocateForCopy: the
 * destination elements are made but not yet filled).
 */
public interface CopyableCollection extends W_2
{
    CopyableCollection deepNewInstance(JI context);

    void preallocateForCopy(CopyableCollection src, JI context);

    CopyableCollection clone(JI context);

    void copy(CopyableCollection src, JI context);

    CopyableCollection shallowClone(JI context);

    void shallowCopy(CopyableCollection src, JI context);

    void directCopy(CopyableCollection src, JI context);

    void clear();
}
