package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.AutoShapeType;
import com.mirafen.drawing.AutoShapeTypes;
import com.mirafen.drawing.PaneHost;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeApi;
import com.mirafen.drawing.ShapeCollection;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.ShapeFlagValue;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.ShapeException;

import java.io.InputStream;

/**
 * Provides access to the shapes of a drawing and controls the drawing and
 * selection modes.
 */
public interface DrawingAPI extends AutoShapeTypes, PaneHost, ShapeApi {

    /**
     * Add a shape of the given kind.
     *
     * @param autoShapeKind type of shape to create.
     * @param anchor        new shape frame size and address.
     */
    ShapeImpl addShape(AutoShapeType autoShapeKind,
                       ShapeAnchor anchor)
            throws ShapeException;

    /**
     * Add a picture from its image data.
     *
     * @param jpeg      contents of the image.
     * @param anchor    new shape frame size and address.
     */
    ShapeImpl addPicture(byte[] jpeg, ShapeAnchor anchor)
            throws ShapeException, com.mirafen.util.MissingImageMapException;

    ShapeImpl addPicture(InputStream stream, ShapeAnchor anchor)
            throws ShapeException, com.mirafen.util.MissingImageMapException;

    void cancelDrawingMode();

    boolean canEditCut();

    boolean canEditCopy();

    boolean canEditPaste();

    void clearSelection();

    void drawShape(AutoShapeType shapeKind)
            throws ShapeException, CellException;

    void editCut() throws ShapeException, CellException;

    void editCopy() throws CellException;

    void editPaste() throws ShapeException, CellException;

    ShapeImpl groupShapes(ShapeCollection shapes)
            throws ShapeException, CellException;

    boolean isAllowNewShapes();

    boolean isDrawingMode();

    ShapeDrawingModel getDrawingModelImpl();

    AutoShapeType getDrawingModeShape() throws CellException;

    ShapeFlagValue getDrawingModeType() throws CellException;

    ShapeCollection getSelectedShapes();

    boolean isSelectionMode();

    ShapeImpl regroupShapes(ShapeCollection group)
            throws ShapeException, CellException;

    void setSelection(ShapeImpl shape)
            throws ShapeException, CellException;

    void setSelection(ShapeCollection shapes)
            throws ShapeException, CellException;

    void setSelectionMode(boolean selectionMode);

    void ungroupShapes(ShapeCollection shapes)
            throws ShapeException, CellException;
}
