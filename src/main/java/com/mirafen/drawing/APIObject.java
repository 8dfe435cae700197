package com.mirafen.drawing;

/**
 * Marks the public objects that the drawing layer hands out for its internal objects.
 */
public interface APIObject
{
}
