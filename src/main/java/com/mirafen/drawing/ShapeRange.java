/*
 * Declares the calls made on a whole set of shapes at once: z-order moves, flips, grouping checks,
 * deletion, format, anchor, name, text, type and locking. Many queries and setters declare
 * CellException. The capability checks such as canFlip and isAllowChanges declare none, and
 * neither do getShapeCount, getFormat, setFormat, getShapeAnchor and setAutoShapeType.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * The public view of a set of shapes, handed out by ShapeRangeImpl.getAPI(); the calls of a
 * shape apply to every shape of the range.
 */
public interface ShapeRange
{
    /**
     * The two z-order moves here declare CellException, as do sendBackward, sendToBack and
     * setZOrder below, so a caller must handle a failed reorder.
     */
    void bringForward() throws CellException;
    void bringToFront() throws CellException;
    boolean canChangeType();
    boolean canFlip();
    boolean canRegroup();
    boolean canUngroup();
    void delete() throws CellException;
    void flipHorizontal() throws CellException;
    void flipVertical() throws CellException;
    AutoShapeType getAutoShapeType() throws CellException;
    ShapeFormat getFormat();
    int getID() throws CellException;
    void getLock();
    String getName() throws CellException;
    Shape getShape(int shapeIndex) throws CellException;
    ShapeAnchor getShapeAnchor();
    int getShapeCount();
    String getText() throws CellException;
    ShapeFlagValue getType() throws CellException;
    int getZOrderPosition() throws CellException;
    boolean hasText() throws CellException;
    boolean isAllowChanges();
    boolean isAllowSelection();
    boolean isAllowText() throws CellException;
    boolean isHorizontalFlip();
    boolean isVerticalFlip();
    void releaseLock();
    void sendBackward() throws CellException;
    void sendToBack() throws CellException;
    void setAutoShapeType(AutoShapeType type);
    void setFormat(ShapeFormat format);
    void setName(String name) throws CellException;
    void setRotation(double rotation) throws CellException;
    void setShapeAnchor(ShapeAnchor anchor) throws CellException;
    void setText(String text) throws CellException;
    short setZOrder(ZOrder order) throws CellException;
}
