package com.mirafen.drawing;

import com.mirafen.mvc.ClipboardData;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.ShapeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Shapes on the clipboard: copies of the shapes that were selected when they were cut or copied,
 * with the drawing they came from; a paste adds fresh copies of them to the active drawing and
 * selects them.
 */
public class ShapeClipboardData extends ClipboardData
{
    private static final long serialVersionUID = 1L;

    /** The flavor of shapes copied within the program. */
    public static final DataFlavors eShapeFlavor = new DataFlavors(ShapeClipboardData.class, "Shapes");

    private transient ShapeDrawing source;

    private final transient List<ShapeImpl> shapes = new ArrayList<ShapeImpl>();

    public ShapeClipboardData(DrawingView view)
    {
        this.source = view.clientView.getActiveDrawing();
    }

    @Override
    public DataFlavors getDataFlavor()
    {
        return eShapeFlavor;
    }

    public int getShapeCount()
    {
        return shapes.size();
    }

    /** Keeps copies of the selected shapes. */
    public void copy(DrawingView view)
    {
        shapes.clear();
        source = view.clientView.getActiveDrawing();
        SelectionManager sm = view.getSelection();
        ComputeContext ctx = ShapeUtils.getCopyInfo(source, source);
        for (int i = 0; i < sm.getSelectionCount(); i++) {
            ShapeImpl shape = sm.getSelection(i);
            if (shape.isTopLevel())
                shapes.add((ShapeImpl) ShapeUtils.makeClone(shape, ctx));
        }
    }

    /** Keeps copies of the selected shapes, then deletes them from the drawing. */
    public void cut(DrawingView view) throws com.mirafen.CellException
    {
        copy(view);
        view.getSelection().delete();
        view.refreshLayout();
    }

    /** Adds copies of the kept shapes to the active drawing and selects them. */
    public void paste(DrawingView view) throws ShapeException, MissingImageMapException
    {
        ShapeDrawing target = view.clientView.getActiveDrawing();
        ComputeContext ctx = ShapeUtils.getCopyInfo(source, target);
        SelectionManager sm = view.getSelection();
        sm.clearSelection();
        for (ShapeImpl shape : shapes) {
            ShapeImpl copy = (ShapeImpl) ShapeUtils.makeClone(shape, ctx);
            target.addShape(copy);
            sm.addSelection(copy, (short) 5);
        }
        target.invalidateObjLayout();
        view.refreshLayout();
    }

    /** Adds a picture of the image bytes at the anchor the client gives for a paste, selected. */
    public static ShapeImpl pasteImage(DrawingView view, byte[] imageBytes) throws ShapeException, MissingImageMapException
    {
        ShapeDrawing target = view.clientView.getActiveDrawing();
        ViewPane pane = view.getPane(view.clientView.getActivePane());
        ShapeRegion anchor = pane.getClientPainter().getClientAnchorForEditPaste(null);
        ShapeImpl picture = target.addPicture(imageBytes, anchor);
        view.getSelection().setSelection(picture, (short) 5);
        view.refreshLayout();
        return picture;
    }
}
