package com.mirafen.drawing;

import com.mirafen.paint.Palette;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;

/**
 * What a drawing group needs from the book that holds it: its group, palette and undo, and a
 * store of its own for drawings put on the clipboard.
 */
public interface ClientStore
{
    UndoableObject getUndoableObject();

    DrawingGroup getDrawingGroup();

    CellGroup getGroup();

    Palette getPalette();

    ClientStore makeDrawingClipboardInstance(ShapeDrawing drawing, ComputeContext context);

    void dispose();
}
