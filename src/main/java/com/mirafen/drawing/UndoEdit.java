package com.mirafen.drawing;

import com.mirafen.mvc.UndoableEdit;

import java.util.ArrayList;
import java.util.List;

/**
 * An undoable change to the shapes of a drawing, taken before the change: an insert or delete
 * edit keeps the drawing's list of shapes, a properties edit the properties and anchors of the
 * selected shapes. Undo puts the kept state back and keeps the state it replaced, for redo.
 */
public class UndoEdit implements UndoableEdit
{
    /** The text resource of the edit (cut, paste, new shape...). */
    public final int type;

    final DrawingView view;

    final ShapeDrawing drawing;

    private List<ShapeImpl> shapes;

    private List<PropertySet> properties;

    private List<ShapeRegion> anchors;

    private final boolean insDel;

    private boolean dead;

    private UndoEdit(DrawingView view, int type, boolean insDel)
    {
        this.view = view;
        this.type = type;
        this.insDel = insDel;
        this.drawing = view.clientView.getActiveDrawing();
        if (insDel)
            shapes = listShapes(drawing);
        else
            takeProperties(selectedShapes(view));
    }

    /** An edit of the shapes that the coming change adds to the drawing or takes from it. */
    public static UndoEdit getInsDelShapeEdit(DrawingView view, int type)
    {
        return new UndoEdit(view, type, true);
    }

    /** An edit of the properties and places of the selected shapes. */
    public static UndoEdit getPropertiesEdit(DrawingView view, int type)
    {
        return new UndoEdit(view, type, false);
    }

    private static List<ShapeImpl> listShapes(ShapeDrawing drawing)
    {
        List<ShapeImpl> list = new ArrayList<ShapeImpl>();
        for (int i = 0; i < drawing.getShapeCount(); i++)
            list.add(drawing.getShapeImpl(i));
        return list;
    }

    private static List<ShapeImpl> selectedShapes(DrawingView view)
    {
        List<ShapeImpl> list = new ArrayList<ShapeImpl>();
        SelectionManager sm = view.getSelection();
        if (sm != null) {
            for (int i = 0; i < sm.getSelectionCount(); i++)
                list.add(sm.getSelection(i));
        }
        return list;
    }

    private void takeProperties(List<ShapeImpl> list)
    {
        shapes = list;
        properties = new ArrayList<PropertySet>();
        anchors = new ArrayList<ShapeRegion>();
        for (ShapeImpl s : list) {
            PropertySet copy = new PropertySet();
            copy.copy(s);
            properties.add(copy);
            anchors.add(s.isTopLevel() && s.hasAnchor() ? (ShapeRegion) s.getClientAnchorReadOnly().clone(new com.mirafen.util.ComputeContext()) : null);
        }
    }

    /** Swaps the kept state with the drawing's. */
    private void swap()
    {
        if (dead)
            return;
        if (insDel) {
            List<ShapeImpl> now = listShapes(drawing);
            for (ShapeImpl s : now) {
                if (!shapes.contains(s)) {
                    try {
                        drawing.deleteShape(s);
                    } catch (com.mirafen.CellException e) {
                        // a shape that is no longer a direct child is already gone
                    }
                }
            }
            for (int i = 0; i < shapes.size(); i++) {
                ShapeImpl s = shapes.get(i);
                if (!now.contains(s)) {
                    s.deleted = false;
                    drawing.addShape(s, Math.min(i, drawing.getShapeCount()));
                }
            }
            drawing.invalidateObjLayout();
            shapes = now;
        } else {
            List<PropertySet> oldProperties = properties;
            List<ShapeRegion> oldAnchors = anchors;
            takeProperties(shapes);
            for (int i = 0; i < shapes.size(); i++) {
                ShapeImpl s = shapes.get(i);
                s.copy(oldProperties.get(i));
                if (oldAnchors.get(i) != null)
                    s.initClientAnchor(oldAnchors.get(i));
                s.invalidateObjLayout();
            }
        }
        drawing.setModified();
        view.refreshLayout();
    }

    public void undo()
    {
        swap();
    }

    public void redo()
    {
        swap();
    }

    public void die()
    {
        dead = true;
        shapes = null;
        properties = null;
        anchors = null;
    }

    public String getPresentationName()
    {
        return insDel ? "shapes" : "shape format";
    }
}
