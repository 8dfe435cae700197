package com.mirafen.drawing;

/**
 * Moves a shape's placement between the sheet and a group when shapes are grouped or
 * ungrouped. The drawing view implements it, as it knows the size of cells.
 */
public interface AnchorUpdater
{
    /**
     * Sets the child anchor of a shape just added to a group from its client anchor, in the
     * coordinates of the sheet.
     */
    void initChildAnchor(ShapeImpl shape);

    /**
     * Sets the client anchor of a shape still in its group from where the group places it.
     */
    void updateClientAnchor(ShapeImpl shape);
}
