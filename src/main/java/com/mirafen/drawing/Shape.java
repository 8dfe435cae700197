/*
 * Declares what callers can do with one drawing shape: move it in z-order, flip or rotate it,
 * check regrouping and ungrouping, read and set its text, name, format, anchor and auto shape
 * type, and get or release its lock.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * The public view of a drawing shape, handed out by ShapeImpl.getAPI().
 */
public interface Shape
{
    /**
     * Calls that move, delete, flip or rotate the shape, set its anchor or z-order, or read its
     * type, auto shape type or z-order position declare CellException, unlike the other members.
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
    int getID();
    void getLock();
    String getName();
    ShapeAnchor getShapeAnchor();
    ShapeImpl getShapeImpl();
    String getText();
    ShapeFlagValue getType() throws CellException;
    int getZOrderPosition() throws CellException;
    boolean hasText();
    boolean isAllowChanges();
    boolean isAllowSelection();
    boolean isAllowText();
    boolean isHorizontalFlip();
    boolean isVerticalFlip();
    void releaseLock();
    void sendBackward() throws CellException;
    void sendToBack() throws CellException;
    void setAutoShapeType(AutoShapeType type);
    void setFormat(ShapeFormat format);
    void setName(String name);
    void setRotation(double degrees) throws CellException;
    void setShapeAnchor(ShapeAnchor anchor) throws CellException;
    void setText(String text);
    short setZOrder(ZOrder order) throws CellException;
}
