/*
 * Declares the four autoshape type constants (rectangle, oval, line and text box) with codes 0 to
 * 3.
 */
package com.mirafen.drawing;

public interface AutoShapeTypes extends ShapeConstants {
    // autoshape types
    public final static AutoShapeType
            eShapeRectangle = new AutoShapeType((short) 0),
            eShapeOval = new AutoShapeType((short) 1),
            eShapeLine = new AutoShapeType((short) 2),
            eShapeTextBox = new AutoShapeType((short) 3);
}
