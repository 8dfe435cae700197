/*
 * Base for shape geometries: subclasses test whether a point hits the shape, optionally counting
 * its fill, and take a new box.
 */
package com.mirafen.drawing;

public abstract class ShapeGeometry
{
    public abstract boolean hit(int nX, int nY, boolean fFill);

    public abstract void set(int left, int top, int width, int height);

    /**
     * A single shared default set: one int property and a direct buffer sized for ten 4-byte ints.
     */
    static PropertySet[] defaultProperties = new PropertySet[] {
        new PropertySet()
        .putInt((short) 324, 1)
        .putByteBufferDirect((short) 325,
            ByteBuffers.Writer.allocate(5*8)
            .putInt(0)
            .putInt(0)
            .putInt(0)
            .putInt(21600)
            .putInt(21600)
            .putInt(21600)
            .putInt(21600)
            .putInt(0)
            .putInt(0)
            .putInt(0)
        )
       };
}
