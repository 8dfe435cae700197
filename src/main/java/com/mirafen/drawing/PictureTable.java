package com.mirafen.drawing;

import com.mirafen.util.ComputeContext;

import java.util.BitSet;

/**
 * Hands out the IDs of the shapes of one drawing: each ID once, counting up from 1.
 */
public class PictureTable
{
    private final ShapeDrawing drawing;
    private final BitSet used = new BitSet();

    public PictureTable(ShapeDrawing drawing)
    {
        this.drawing = drawing;
    }

    /** A new ID, past every ID given so far. */
    public int nextID()
    {
        int id = Math.max(1, used.length());
        used.set(id);
        return id;
    }

    /** Gives the requested ID when it is free, else a new one. */
    public int requestID(int id)
    {
        if (id > 0 && !used.get(id)) {
            used.set(id);
            return id;
        }
        return nextID();
    }

    /** Takes the IDs given by the table of the drawing this one's drawing was copied from. */
    public void copy(PictureTable src, ComputeContext context)
    {
        used.clear();
        used.or(src.used);
    }
}
