package com.mirafen.drawing;

import com.mirafen.mvc.BaseController;
import com.mirafen.mvc.Controller;
import com.mirafen.mvc.UndoAdapter;
import com.mirafen.mvc.UndoableEdit;
import com.mirafen.ss.FormControl;
import com.mirafen.util.ShapeException;

/**
 * The controller of a drawing view: the drawing mode (a shape or form control to place with the
 * next drag), the mouse tools that select, move, place shapes and form controls, and the undo
 * edits, which go to the controller of the client view.
 */
public class DrawingController extends BaseController
{
    /** No drawing mode: the mouse selects and moves shapes. */
    public static final short eNoDrawingMode = -1;

    /** Drawing mode of an auto shape or textbox. */
    public static final short eShapeMode = 1;

    /** Drawing mode of a form control. */
    public static final short eFormControlMode = 2;

    private final Controller owner;

    private short drawingModeType = eNoDrawingMode;

    private short drawingModeShape = -1;

    private FormControl formControlFactory;

    private boolean selectionMode;

    public DrawingController(Controller owner, DrawingView view)
    {
        super(view);
        this.owner = owner;
        addMouser(new TextBoxTool(this));
        addMouser(new FormControlTool(this));
        addMouser(new SelectionTool(this));
        addMouser(new ShapeTracker(this, (short) 0, false));
    }

    public DrawingView getDrawingView()
    {
        return (DrawingView) getView();
    }

    @Override
    public boolean wantsUndoableEdit()
    {
        return owner != null ? owner.wantsUndoableEdit() : super.wantsUndoableEdit();
    }

    /** Hands the edit to the client's controller; a null edit (none wanted) is dropped. */
    @Override
    public void fireUndoableEdit(UndoableEdit edit)
    {
        if (edit == null)
            return;
        if (owner != null)
            owner.fireUndoableEdit(edit);
        else
            super.fireUndoableEdit(edit);
    }

    @Override
    public UndoAdapter getUndoAdapter()
    {
        return owner != null ? owner.getUndoAdapter() : super.getUndoAdapter();
    }

    /** The next drag places an auto shape of the given type. */
    public void drawShape(short shapeType) throws ShapeException
    {
        drawingModeType = eShapeMode;
        drawingModeShape = shapeType;
        formControlFactory = null;
    }

    /** The next drag places the form control that the factory makes. */
    public void drawFormControl(FormControl factory) throws ShapeException
    {
        drawingModeType = eFormControlMode;
        drawingModeShape = -1;
        formControlFactory = factory;
    }

    public void cancelDrawingMode()
    {
        drawingModeType = eNoDrawingMode;
        drawingModeShape = -1;
        formControlFactory = null;
    }

    public short getDrawingModeType()
    {
        return drawingModeType;
    }

    public short getDrawingModeShape()
    {
        return drawingModeShape;
    }

    public FormControl getDrawingModeFormControlFactory()
    {
        return formControlFactory;
    }

    /**
     * Over a shape that hosts a view of its own (a form control), that view's controller takes the
     * pointer first, outside a drawing mode: a combo box opens its list, a check box toggles.
     */
    @Override
    protected boolean findMouser(com.mirafen.mvc.Mouser[] found)
    {
        if (drawingModeType == eNoDrawingMode) {
            DrawingView dv = getDrawingView();
            ShapeView view = dv.hitShapeView(dv.clientView.getActivePane(), getAdapter().getMouseX(), getAdapter().getMouseY());
            if (view != null && view.getView() != null && view.getController() instanceof BaseController) {
                BaseController control = (BaseController) view.getController();
                control.checkMouser(false);
                if (!control.isDefaultMouser()) {
                    found[0] = control.getMouser();
                    return true;
                }
            }
        }
        return super.findMouser(found);
    }

    /** In selection mode a drag selects the shapes in its rectangle instead of the cells. */
    public boolean isSelectionMode()
    {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
    }

    /**
     * A click on the view of a shape: a click with shift or control adds the shape to the
     * selection or takes it out, a plain click selects it alone.
     */
    public boolean userClick(ShapeView view)
    {
        SelectionManager sm = getDrawingView().getSelection();
        try {
            if (getAdapter().isShiftDown() || getAdapter().isControlDown())
                sm.toggleSelection(view, (short) 0);
            else if (!sm.isSelected(view.getShape()))
                sm.setSelection(view.getShape(), (short) 0);
            else
                view.setPrivateState();
        } catch (ShapeException e) {
            return false;
        }
        getDrawingView().invalidateSelection();
        return true;
    }

    /** The mouse moved over the view of a shape: the cursor tells what a drag would do. */
    public void userMove(ShapeView view, int x, int y)
    {
        boolean selected = getDrawingView().getSelection().isSelected(view.getShape());
        getAdapter().setCursor(selected ? (short) 34 : (short) 0);
    }
}
