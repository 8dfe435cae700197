package com.mirafen.drawing;

/**
 * The kind of an auto shape (rectangle, oval, line, text box, comment), wrapping the short code
 * that a shape stores; the constants stand in AutoShapeTypes.
 */
public final class AutoShapeType
{
    public static final AutoShapeType eShapeRectangle = AutoShapeTypes.eShapeRectangle;
    public static final AutoShapeType eShapeOval = AutoShapeTypes.eShapeOval;
    public static final AutoShapeType eShapeLine = AutoShapeTypes.eShapeLine;
    public static final AutoShapeType eShapeTextBox = AutoShapeTypes.eShapeTextBox;

    private final short value;

    public AutoShapeType(short value)
    {
        this.value = value;
    }

    public short getValue()
    {
        return value;
    }

    public boolean equals(Object other)
    {
        return other instanceof AutoShapeType && ((AutoShapeType) other).value == value;
    }

    public int hashCode()
    {
        return value;
    }

    public String toString()
    {
        return Short.toString(value);
    }
}
