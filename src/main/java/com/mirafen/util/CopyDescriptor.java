package com.mirafen.util;

/**
 * The array whose elements an array strategy copies, as the ComputeContext form of the strategy
 * methods takes it; every Array is one.
 */
public interface CopyDescriptor {

    int getSize();

    Class getComponentType();
}
