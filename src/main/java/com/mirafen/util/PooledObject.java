package com.mirafen.util;

/**
 * An object that an ObjectPool makes on first use, such as the drawing or the auto filter of a
 * sheet.
 */
public interface PooledObject
{
}
