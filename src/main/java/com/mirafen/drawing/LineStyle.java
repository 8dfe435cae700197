package com.mirafen.drawing;

/**
 * Marks the classes that read and write the line and fill properties of shapes.
 */
public interface LineStyle
{
}
