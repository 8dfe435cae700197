package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.CellGroup;

/**
 * The format of shapes as the public format objects edit it: here its fill. get reads a
 * shape's format into this one, add merges another shape's into it, put applies it to a
 * shape; subclasses add text, placement and protection.
 */
public class ShapeFormatImpl2
{
    protected final ShapeFormatOwner owner;
    protected final FillFormatImpl fill;

    protected ShapeFormatImpl2(ShapeFormatOwner owner)
    {
        this.owner = owner;
        this.fill = new FillFormatImpl(owner);
    }

    public CellGroup getGroup()
    {
        return owner.getDrawingGroup().getGroup();
    }

    public void get(ShapeImpl shape)
    {
        fill.get(shape);
    }

    public void put(ShapeImpl shape) throws CellException
    {
        fill.put(shape);
    }

    public void add(ShapeImpl shape) throws CellException
    {
        fill.add(shape);
    }

    /** Reads the format of the first shape of the range, then merges the others into it. */
    public void loadFrom(ShapeRangeImpl range) throws CellException
    {
        for (int i = 0; i < range.getSize(); i++) {
            if (i == 0)
                get(range.shapes[i]);
            else
                add(range.shapes[i]);
        }
    }

    /** Applies the format to every shape of the range. */
    public void applyTo(ShapeRangeImpl range) throws CellException
    {
        for (int i = 0; i < range.getSize(); i++)
            put(range.shapes[i]);
    }
}
