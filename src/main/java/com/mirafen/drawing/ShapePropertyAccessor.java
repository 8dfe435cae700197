package com.mirafen.drawing;

/**
 * Reads and writes a group of properties of shapes.
 */
public interface ShapePropertyAccessor
{
}
