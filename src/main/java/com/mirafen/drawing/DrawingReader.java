package com.mirafen.drawing;

import org.w3c.dom.Element;

/**
 * The reader of a drawing part that a shape codec reads the shape properties for: it resolves
 * the colors of the drawing's theme.
 */
public interface DrawingReader
{
    /** The ARGB color of a solidFill element of the shape. */
    int readDrawingSolidFill(ShapeImpl shape, Element solidFill);
}
