package com.mirafen.util;

/**
 * An object whose properties are defined one by one and checked by validateProperty, under the
 * name that the protection flags and the data label settings use: a PropertyHolder (LZ.EProperty
 * is its property key).
 */
public interface LZ extends PropertyHolder
{
}
