/*
 * Wraps a short stacking-order code in a value object: four shared constants carry codes 0 to 3,
 * and equality and hashing go by the code alone.
 */
package com.mirafen.drawing;

/**
 * A move in the stacking order of shapes; the codes are those of ShapeImpl.setZOrder(short).
 */
public final class ZOrder
{
    public static final ZOrder eBringForward = new ZOrder((short) 0);
    public static final ZOrder eBringToFront = new ZOrder((short) 1);
    public static final ZOrder eSendBackward = new ZOrder((short) 2);
    public static final ZOrder eSendToBack = new ZOrder((short) 3);

    private final short value;

    public ZOrder(short value)
    {
        this.value = value;
    }

    public short getValue()
    {
        return value;
    }

    /**
     * Compares codes, not identity: new ZOrder((short) 3) equals eSendToBack.
     */
    public boolean equals(Object other)
    {
        return other instanceof ZOrder && ((ZOrder) other).value == value;
    }

    /**
     * The code itself is the hash, so instances that are equal hash alike.
     */
    public int hashCode()
    {
        return value;
    }
}
