/*
 * Declares the calls on a drawing layer: adding auto shapes and pictures at an anchor, looking
 * shapes up by numeric or string id, drawing mode, selection, grouping, textbox editing and
 * clipboard edits, all reported through shape and shape range types.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

import java.io.InputStream;

/**
 * The public view of a sheet's drawing layer: adding, finding, selecting, grouping and
 * clipboard editing of its shapes. DrawingManager.API implements it.
 */
public interface DrawingModel extends APIObject
{
    Shape addShape(AutoShapeType shapeType, ShapeAnchor anchor) throws CellException;
    /**
     * Picture data can be passed either as a byte array or as a stream, and both overloads place
     * the picture at the given anchor.
     */
    Shape addPicture(byte[] bytes, ShapeAnchor anchor) throws CellException;
    Shape addPicture(InputStream in, ShapeAnchor anchor) throws CellException;
    void cancelDrawingMode();
    void clearSelection();
    void drawShape(AutoShapeType shapeType) throws CellException;
    /**
     * Lookup is overloaded by a numeric id and a string id, and only the string form declares
     * CellException.
     */
    Shape findShape(int nid);
    Shape findShape(String sid) throws CellException;
    ShapeRange findShapes(int ids[]);
    ShapeRange getAllShapes();
    void getLock();
    Shape getShape(int nid);
    int getShapeCount();
    Shape groupShapes(ShapeRange shapeRange) throws CellException;
    boolean isAllowNewShapes();
    boolean isDrawingMode();
    /**
     * Unlike isDrawingMode, both drawing mode getters declare CellException.
     */
    AutoShapeType getDrawingModeShape() throws CellException;
    ShapeFlagValue getDrawingModeType() throws CellException;
    ShapeRange getSelectedShapes();
    boolean isSelectionMode();
    Shape regroupShapes(ShapeRange shapeRange) throws CellException;
    void releaseLock();
    void setSelection(Shape d) throws CellException;
    void setSelection(ShapeRange shapeRange) throws CellException;
    void setSelectionMode(boolean flag);
    void ungroupShapes(ShapeRange shapeRange) throws CellException;
    boolean isEditText(Shape shape);
    void endEditText(Shape shape) throws CellException;
    void startEditText(Shape shape) throws CellException;
    /**
     * Each canEdit query returns a boolean without declaring an exception, while its matching edit
     * call may throw CellException.
     */
    boolean canEditCut();
    boolean canEditCopy();
    boolean canEditPaste();
    void editCut() throws CellException;
    void editCopy() throws CellException;
    void editPaste() throws CellException;
}
