package com.mirafen.drawing;

/**
 * What a selection of shapes reports to: the drawing whose shapes it selects, which is told
 * when the selection changes.
 */
public interface SelectionHost
{
    ShapeDrawing getDrawing();

    void drawingSelectionChanged();
}
