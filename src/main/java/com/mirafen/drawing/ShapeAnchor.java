package com.mirafen.drawing;

/**
 * Where a shape stands on its sheet: each edge as a column or row number whose fraction is
 * the offset within that cell.
 */
public interface ShapeAnchor
{
    double getLeft();

    double getTop();

    double getRight();

    double getBottom();
}
