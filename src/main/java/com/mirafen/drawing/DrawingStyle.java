package com.mirafen.drawing;

/**
 * Marks a format style made of sections (alignment, font, properties, protection) that cells and
 * shapes share.
 */
public interface DrawingStyle
{
}
