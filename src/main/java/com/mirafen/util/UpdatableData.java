package com.mirafen.util;

/**
 * The stored data of a drawing that is written back when the drawing changes.
 */
public interface UpdatableData
{
}
