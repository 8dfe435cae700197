package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.ShapeException;

import java.io.InputStream;

/**
 * Provides access to the shapes of a drawing and controls the drawing and
 * selection modes.
 */
public interface DrawingManager extends AutoShapeType, PaneHost, ShapeApi {

    /**
     * Add a shape of the given kind.
     *
     * @param autoShapeKind type of shape to create.
     * @param anchor        new shape frame size and address.
     */
    ShapeImpl addShape(AutoShapeKind autoShapeKind,
                       ClientAnchorRequest anchor)
            throws ShapeException, CellException;

    /**
     * Add a picture from its image data.
     *
     * @param jpeg      contents of the image.
     * @param anchor    new shape frame size and address.
     */
    ShapeImpl addPicture(byte[] jpeg, ClientAnchorRequest anchor)
            throws ShapeException, CellException;

    /**
     * Read a picture from the stream and add it.
     *
     * @param stream    stream with the contents of the image.
     * @param anchor    new shape frame size and address.
     */
    ShapeImpl addPicture(InputStream stream, ClientAnchorRequest anchor)
            throws ShapeException, CellException;

    /**
     * Cancel drawing mode.
     */
    void cancelDrawingMode();

    /**
     * True if the current selection can be cut to the clipboard.
     */
    boolean canEditCut();

    /**
     * True if the current selection can be copied to the clipboard.
     */
    boolean canEditCopy();

    /**
     * True if the clipboard contents can be pasted.
     */
    boolean canEditPaste();

    /**
     * Clear drawing selection.
     */
    void clearSelection();

    /**
     * Enter drawing mode for the given kind of shape.
     *
     * @param shapeKind the kind of shape to draw.
     */
    void drawShape(AutoShapeKind shapeKind)
            throws ShapeException, CellException;

    /**
     * Cut the current selection to the clipboard.
     */
    void editCut() throws ShapeException, CellException;

    /**
     * Copy the current selection to the clipboard.
     */
    void editCopy() throws CellException;

    /**
     * Paste the clipboard contents.
     */
    void editPaste() throws ShapeException, CellException;

    /**
     * Put the shapes into a new group.
     *
     * @param shapes shape collection to group.
     * @return the group shape.
     */
    ShapeImpl groupShapes(ShapeCollection shapes)
            throws ShapeException, CellException;

    /**
     * True if new shapes can be added.
     */
    boolean isAllowNewShapes();

    /**
     * True if in drawing mode.
     */
    boolean isDrawingMode();

    /**
     * Get the drawing model.
     */
    ShapeDrawingModel getDrawingModelImpl();

    /**
     * Get the current kind of shape to draw.
     */
    AutoShapeKind getDrawingModeShape() throws CellException;

    /**
     * Get the type of the shape to draw.
     */
    ShapeFlagValue getDrawingModeType() throws CellException;

    /**
     * Return the selected shapes.
     */
    ShapeCollection getSelectedShapes();

    /**
     * True if in selection mode.
     */
    boolean isSelectionMode();

    /**
     * Regroup shapes.
     *
     * @param group shape collection to regroup.
     * @return the group shape.
     */
    ShapeImpl regroupShapes(ShapeCollection group)
            throws ShapeException, CellException;

    /**
     * Select only this one shape.
     *
     * @param shape the shape to select.
     */
    void setSelection(ShapeImpl shape)
            throws ShapeException, CellException;

    /**
     * Select the given shapes.
     *
     * @param shapes shape collection of selected shapes.
     */
    void setSelection(ShapeCollection shapes)
            throws ShapeException, CellException;

    /**
     * Turn selection mode on or off.
     */
    void setSelectionMode(boolean selectionMode);

    /**
     * Ungroup the given shapes.
     *
     * @param shapes collection of shapes to ungroup.
     */
    void ungroupShapes(ShapeCollection shapes)
            throws ShapeException, CellException;

}
