package com.mirafen.util;

/**
 * A copyable collection of the WI copy strategies. Its copies come in four kinds: deep (clone,
 * copy), shallow (shallowClone, shallowCopy: the elements are shared), direct (directCopy: the
 * source's storage is taken over) and preallocated (deepNewInstance, preallocateForCopy: the
 * destination elements are made but not yet filled).
 */
public interface I_2 extends W_2
{
    I_2 deepNewInstance(JI context);

    void preallocateForCopy(I_2 src, JI context);

    I_2 clone(JI context);

    void copy(I_2 src, JI context);

    I_2 shallowClone(JI context);

    void shallowCopy(I_2 src, JI context);

    void directCopy(I_2 src, JI context);

    void clear();
}
