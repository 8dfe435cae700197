package com.mirafen.util;

/**
 * The array whose elements an array strategy copies, under the name the sheet list's strategy
 * takes it by; every Array is one.
 */
public interface ArrayFormat extends CopyDescriptor {
}
