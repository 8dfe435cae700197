package com.mirafen.util;

/**
 * An UndoableNode that stands in an ObjectArray of elements, such as a sheet of a book.
 */
public abstract class UndoableElement extends CopyableBase implements CopyableElement
{
    public UndoableElement()
    {
    }

    protected UndoableElement(UndoableElement src, UndoContext context)
    {
        super(src, context);
    }
}
