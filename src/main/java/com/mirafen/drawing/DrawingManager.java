/*
 * Exposes drawing operations on the active drawing of a client view. The inner API class takes the
 * drawing group's lock around each call and hands the work to the outer manager, which converts
 * API shapes and ranges into their implementation objects and forwards to the active drawing, the
 * drawing view's selection or the drawing controller. Adding shapes, cutting and pasting first
 * check that the active drawing client allows new shapes. Cut and paste wrap their change in an
 * undo edit, which is only built when the controller wants one. Clipboard work goes through the
 * view's clipboard adapter, using shape or image data, or plain text while a single selected
 * shape's textbox is being edited.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.mvc.ImageData;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.ClipboardException;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.InvalidValueException;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.OperationDeniedException;
import com.mirafen.util.UndoContext;

import java.io.InputStream;

public class DrawingManager extends ObjectBase {
    /**
     * Public facade over the manager: each method takes the drawing group's lock, forwards the
     * call, and converts the result to its API object before the lock is released. Several methods
     * call other API methods, such as setSelection or canEditCopy, and so take the lock again
     * while already holding it.
     */
    public class API implements DrawingModel {

        /**
         * The anchor is converted into the active drawing client's own anchor form before the
         * shape is added; any exception from the add still passes through the finally block, which
         * releases the lock.
         */
        public Shape addShape(AutoShapeType shapeType, ShapeAnchor anchor) throws CellException {
            getLock();
            try {
                ShapeImpl shape = DrawingManager.this.addShape(shapeType.getValue(), m_clientView.getActiveDrawing().getClient().getClientAnchor(null, anchor));
                return shape.getAPI();
            } finally {
                releaseLock();
            }
        }

        public Shape addPicture(byte[] bytes, ShapeAnchor anchor) throws CellException {
            getLock();
            ShapeImpl shape = DrawingManager.this.addPicture(bytes, m_clientView.getActiveDrawing().getClient().getClientAnchor(null, anchor));
            Shape api = shape.getAPI();
            releaseLock();
            return api;
        }

        public Shape addPicture(InputStream in, ShapeAnchor anchor) throws CellException {
            getLock();
            ShapeImpl shape = DrawingManager.this.addPicture(in, m_clientView.getActiveDrawing().getClient().getClientAnchor(null, anchor));
            Shape api = shape.getAPI();
            releaseLock();
            return api;
        }

        public void cancelDrawingMode() {
            getLock();
            DrawingManager.this.cancelDrawingMode();
            releaseLock();
        }

        public void clearSelection() {
            getLock();
            m_view.getSelection().clearSelection();
            releaseLock();
        }

        public void drawShape(AutoShapeType shapeType) throws CellException {
            getLock();
            try {
                DrawingManager.this.drawShape(shapeType.getValue());
            } finally {
                releaseLock();
            }
        }

        public Shape findShape(int nid) {
            getLock();
            Shape api = m_clientView.getActiveDrawing().findShape(nid).getAPI();
            releaseLock();
            return api;
        }

        /**
         * A name with no matching shape is reported as InvalidValueException rather than as a null
         * return.
         */
        public Shape findShape(String sid) throws InvalidValueException {
            getLock();
            try {
                ShapeImpl shape = m_clientView.getActiveDrawing().findShape(sid);
                if (shape == null) throw new InvalidValueException();
                return shape.getAPI();
            } finally {
                releaseLock();
            }
        }

        public ShapeRange findShapes(int argList[]) {
            getLock();
            ShapeRange range = m_clientView.getActiveDrawing().findShapes(argList).getAPI();
            releaseLock();
            return range;
        }

        public ShapeRange getAllShapes() {
            getLock();
            ShapeRange range = m_clientView.getActiveDrawing().getAllShapes().getAPI();
            releaseLock();
            return range;
        }

        public void getLock() {
            m_dgg.getLock();
        }

        public Shape getShape(int nid) {
            getLock();
            Shape shape = m_clientView.getActiveDrawing().getShape(nid).getAPI();
            releaseLock();
            return shape;
        }

        public int getShapeCount() {
            getLock();
            int count = m_clientView.getActiveDrawing().getShapeCount();
            releaseLock();
            return count;
        }

        /**
         * Groups the shapes of the range, then selects the new group through setSelection, which
         * takes the lock again and asks the client view whether the selection is allowed.
         */
        public Shape groupShapes(ShapeRange shapeRange) throws OperationDeniedException, CellException {
            getLock();
            try {
                ShapeRangeImpl shapeRange2 = ShapeRangeImpl.fromShapeRange(shapeRange);
                ShapeImpl g = DrawingManager.this.groupShapes(shapeRange2);
                Shape d = g.getAPI();
                setSelection(d);
                return d;
            } finally {
                releaseLock();
            }
        }

        public boolean isAllowNewShapes() {
            getLock();
            boolean flag = DrawingManager.this.isAllowNewShapes();
            releaseLock();
            return flag;
        }

        public boolean isDrawingMode() {
            getLock();
            boolean flag = DrawingManager.this.isDrawingMode();
            releaseLock();
            return flag;
        }

        public DrawingManager getDrawingModelImpl() {
            return DrawingManager.this;
        }

        /**
         * Converts the controller's short shape code with getEAutoShape, so -1 yields null and an
         * unknown code throws InvalidValueException.
         */
        public AutoShapeType getDrawingModeShape() throws CellException {
            getLock();
            AutoShapeType shapeType = DrawingUtil.getEAutoShape(DrawingManager.this.getDrawingModeShape());
            releaseLock();
            return shapeType;
        }

        /**
         * The type is negative outside drawing mode; -1 converts to null, and any other code
         * outside 1 to 4 throws InvalidValueException.
         */
        public ShapeFlagValue getDrawingModeType() throws CellException {
            getLock();
            ShapeFlagValue eShape = DrawingUtil.getEShape(DrawingManager.this.getDrawingModeType());
            releaseLock();
            return eShape;
        }

        public ShapeRange getSelectedShapes() {
            getLock();
            // Wraps the current selection in a new ShapeRangeImpl and returns that range's API
            // object.
            ShapeRangeImpl selected = new ShapeRangeImpl(m_view.getSelection());
            ShapeRange range = selected.getAPI();
            releaseLock();
            return range;
        }

        public boolean isSelectionMode() {
            getLock();
            boolean flag = DrawingManager.this.isSelectionMode();
            releaseLock();
            return flag;
        }

        public Shape regroupShapes(ShapeRange shapeRange) throws OperationDeniedException, ShapeException, CellException {
            getLock();
            try {
                // An empty range, or one that cannot be regrouped, is rejected before any
                // conversion.
                if (!shapeRange.canRegroup() || shapeRange.getShapeCount() == 0)
                    throw new ShapeException(ShapeException.eNotSupportedByObject);
                ShapeRangeImpl shapeRange2 = ShapeRangeImpl.fromShapeRange(shapeRange);
                ShapeImpl g = DrawingManager.this.regroupShapes(shapeRange2);
                Shape d = g.getAPI();
                setSelection(d);
                return d;
            } finally {
                releaseLock();
            }
        }

        public void releaseLock() {
            m_dgg.releaseLock();
        }

        public void setSelection(Shape d) throws CellException {
            getLock();
            try {
                ShapeImpl shape = ShapeImpl.fromShape(d);
                // The new selection uses the selection manager's current selection type, and the
                // client view may refuse it before the selection changes.
                short nSelChangeType = m_view.getSelection().getSelectionType();
                m_clientView.checkAllowSelection(shape, nSelChangeType);
                m_view.getSelection().setSelection(shape, nSelChangeType);
            } finally {
                releaseLock();
            }
        }

        public void setSelection(ShapeRange shapeRange) throws OperationDeniedException, CellException {
            getLock();
            try {
                short nSelChangeType = m_view.getSelection().getSelectionType();
                // Walks the range from its last shape down to index 0, checking and selecting each
                // shape in turn; if a check throws, the shapes already handled stay selected.
                for (int i = shapeRange.getShapeCount(); i-- > 0; ) {
                    // Each shape in the range is converted to its implementation.
                    ShapeImpl impl = ShapeImpl.fromShape(shapeRange.getShape(i));
                    m_clientView.checkAllowSelection(impl, nSelChangeType);
                    m_view.getSelection().setSelection(impl, nSelChangeType);
                }
            } finally {
                releaseLock();
            }
        }

        public void setSelectionMode(boolean flag) {
            getLock();
            DrawingManager.this.setSelectionMode(flag);
            releaseLock();
        }

        public void ungroupShapes(ShapeRange shapeRange) throws OperationDeniedException, ShapeException, CellException {
            getLock();
            try {
                // Ungrouping leaves the selection as it is, unlike grouping and regrouping.
                if (!shapeRange.canUngroup())
                    throw new ShapeException(ShapeException.eNotSupportedByObject);
                ShapeRangeImpl shapeRange2 = ShapeRangeImpl.fromShapeRange(shapeRange);
                DrawingManager.this.ungroupShapes(shapeRange2);
            } finally {
                releaseLock();
            }
        }

        /**
         * Checks if a shape is in edit textbox mode.
         * <br>Always returns false if shape is not a textbox
         */
        public boolean isEditText(Shape shape) {
            getLock();

            ShapeImpl impl = ShapeImpl.fromShape(shape);
            // hasClientTextbox is tested first, so m_ct is only passed to the controller for
            // shapes that carry a client textbox.
            boolean isEditTextbox = impl.hasClientTextbox() && m_view.getClientController().isEditTextbox(impl.m_ct);

            releaseLock();

            return isEditTextbox;
        }

        /**
         * Ends edit textbox mode on a shape.
         */
        public void endEditText(Shape shape) throws OperationDeniedException {
            getLock();

            ShapeImpl impl = ShapeImpl.fromShape(shape);

            // Does nothing when the shape has no first view reference.
            if (impl.getFirstViewRef() != null)
                impl.getFirstViewRef().getTextboxController().endEditTextbox();

            releaseLock();
        }

        /**
         * Starts edit textbox mode on a shape.
         */
        public void startEditText(Shape shape) throws CellException {
            getLock();
            try {
                ShapeImpl impl = ShapeImpl.fromShape(shape);

                // The client view may refuse selection of the shape with change type 5 before
                // editing starts; with no first view reference nothing more happens.
                m_view.clientView.checkAllowSelection(impl, (short) 5);

                if (impl.getFirstViewRef() != null)
                    impl.getFirstViewRef().getTextboxController().startEditTextbox();
            } finally {
                releaseLock();
            }
        }

        /**
         * Check if (shape) cut is allowed.
         */
        public boolean canEditCut() {
            getLock();
            // Cut needs both permission to add new shapes and a non-empty selection.
            boolean canEditAction = isAllowNewShapes() && canEditCopy();
            releaseLock();

            return canEditAction;
        }

        /**
         * Check if (shape) copy is allowed.
         */
        public boolean canEditCopy() {
            getLock();
            // True whenever at least one shape is selected, whether or not its text is being
            // edited.
            boolean canEditAction = m_view.getSelection().getSelectionCount() > 0;
            releaseLock();

            return canEditAction;
        }

        /**
         * Check if (shape) paste is allowed.
         */
        public boolean canEditPaste() {
            getLock();
            // Uses the outer canEditPaste, which also requires permission to add new shapes.
            boolean canEditAction = DrawingManager.this.canEditPaste();
            releaseLock();

            return canEditAction;
        }

        /**
         * Cut selected shapes.
         */
        public void editCut() throws OperationDeniedException, CellException {
            getLock();
            try {
                // While a single shape's textbox is being edited, the cut applies to its text, and
                // no new-shape check or undo edit is made.
                if (isEditingTextbox()) {
                    m_view.getClientController().getEditTextboxArea().cut(null);
                }
                else {
                    // Otherwise a refusal of new shapes throws here before anything changes; the
                    // undo edit is built before the shapes are cut and is fired once they are on
                    // the clipboard.
                    m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();

                    UndoEdit ude = createUndoEdit(1073741826);

                    ShapeClipboardData anchor = new ShapeClipboardData(m_view);
                    anchor.cut(m_view);

                    m_view.getAdapter().getClipboardAdapter().setContents(anchor);

                    fireUndoEdit(ude);
                }
            } finally {
                releaseLock();
            }
        }

        /**
         * Copy selected shapes.
         */
        public void editCopy() throws CellException {
            getLock();

            // Copy neither checks for new shapes nor records an undo edit.
            if (isEditingTextbox()) {
                m_view.getClientController().getEditTextboxArea().copy(null);
            }
            else {
                ShapeClipboardData anchor = new ShapeClipboardData(m_view);
                anchor.copy(m_view);

                m_view.getAdapter().getClipboardAdapter().setContents(anchor);
            }

            releaseLock();
        }

        /**
         * Paste shapes/data from clipboard.
         */
        public void editPaste() throws CellException {
            getLock();
            try {
                if (isEditingTextbox()) {
                    m_view.getClientController().getEditTextboxArea().paste(null);
                }
                else {
                    m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();

                    UndoEdit ude = createUndoEdit(1073741827);

                    ClipboardAdapter clipboard = m_view.getAdapter().getClipboardAdapter();

                    // Shape data wins over an image. Other clipboard data is not pasted.
                    if (clipboard.isDataFlavorSupported(ShapeClipboardData.eShapeFlavor)) {
                        ShapeClipboardData anchor = (ShapeClipboardData) clipboard.getContents(ShapeClipboardData.eShapeFlavor);
                        anchor.paste(m_view);
                    }
                    else if (clipboard.isDataFlavorSupported(DataFlavors.eImageFlavor)) {
                        ImageData da = (ImageData) clipboard.getContents(DataFlavors.eImageFlavor);
                        ShapeClipboardData.pasteImage(m_view, da.getImageBytes());
                    }

                    // Fired even when the clipboard held neither flavor and nothing was pasted.
                    fireUndoEdit(ude);
                }
            } finally {
                releaseLock();
            }
        }


        public API() {
        }
    }

    /**
     * The drawing group whose lock guards every API call.
     */
    public DrawingGroup m_dgg;
    public DrawingView m_view;
    public DrawingController m_dgController;
    public ClientView m_clientView;
    /**
     * Created by the constructor through createAPI and returned by getAPI.
     */
    private API api;

    public DrawingManager(ClientView client) {
        m_clientView = client;
        // The client view stays locked while the view, drawing group and controller are read and
        // the API is created.
        client.getLock();

        m_view = m_clientView.getDrawingView();
        m_dgg = m_view.drawingGroup;
        m_dgController = (DrawingController) m_view.getController();

        createAPI();

        client.releaseLock();
    }

    /**
     * Copying a manager is not supported; both copy entry points throw.
     */
    public final CopyableNode newInstance(UndoContext udc) {
        throw new UnsupportedOperationException();
    }

    public final void copy(ArrayValue v, UndoContext udc) {
        throw new UnsupportedOperationException();
    }

    public ShapeImpl addShape(short eShape, ShapeRegion cc) throws CellException {
        // Throws when the active drawing client refuses new shapes, before the drawing is touched.
        m_clientView.getActiveDrawingClient().checkAllowNewShapes();
        ShapeDrawing dg = m_clientView.getActiveDrawing();
        ShapeImpl shape = dg.addAutoShape(eShape, cc);

        return shape;
    }

    /**
     * Unlike addShape, this adds to the active drawing without a new-shape check, as does the
     * stream form below.
     */
    public ShapeImpl addPicture(byte bs[], ShapeRegion anchor) throws CellException {
        ShapeDrawing dg = m_clientView.getActiveDrawing();
        ShapeImpl shape = dg.addPicture(bs, anchor);

        return shape;
    }

    public ShapeImpl addPicture(InputStream in, ShapeRegion anchor) throws CellException {
        ShapeDrawing dg = m_clientView.getActiveDrawing();
        ShapeImpl shape = dg.addPicture(in, anchor);

        return shape;
    }

    public void cancelDrawingMode() {
        m_dgController.cancelDrawingMode();
    }

    public void createAPI() {
        api = new API();
    }

    public void drawShape(short eShape) throws CellException {
        // The permission check comes first; only then is the shape code handed to the controller
        // to start drawing.
        m_clientView.getActiveDrawingClient().checkAllowNewShapes();
        m_dgController.drawShape(eShape);
    }

    public APIObject getAPI() {
        return api;
    }

    public ShapeImpl groupShapes(ShapeRangeImpl shapeRange) throws OperationDeniedException, CellException {
        return shapeRange.groupShapes(m_view);
    }

    /**
     * Turns the permission check into a flag: any Throwable from checkAllowNewShapes, not only a
     * refusal, gives false.
     */
    public boolean isAllowNewShapes() {
        boolean flag = false;

        try {
            m_clientView.getActiveDrawingClient().checkAllowNewShapes();
            flag = true;
        } catch (Throwable _ex) {
            // new shapes are not allowed
        }

        return flag;
    }

    public boolean isDrawingMode() {
        // The controller reports a negative type, such as -1, when no drawing mode is active.
        return m_dgController.getDrawingModeType() >= 0;
    }

    public short getDrawingModeShape() {
        return m_dgController.getDrawingModeShape();
    }

    public short getDrawingModeType() {
        return m_dgController.getDrawingModeType();
    }

    public boolean isSelectionMode() {
        return m_dgController.isSelectionMode();
    }

    public void setSelectionMode(boolean selectionMode) {
        m_dgController.setSelectionMode(selectionMode);
    }

    public DrawingView getView() {
        return m_view;
    }

    /**
     * Checks only the clipboard contents, not permission to add shapes, unlike the instance
     * canEditPaste.
     */
    public static boolean canEditPaste(DrawingManager dm, ClipboardAdapter clipboard) {
        return isValidClipboardForEditPaste(dm, clipboard);
    }

    public static boolean isValidClipboardForEditPaste(DrawingManager dm, ClipboardAdapter clipboard) {
        // without a drawing manager, check the clipboard for image or shape support only
        return dm == null ? isClipboardImageOrShape(clipboard) : dm.isValidClipboardForEditPaste();
    }

    /**
     * Shape data and images are the two flavors a shape paste can use.
     */
    private static boolean isClipboardImageOrShape(ClipboardAdapter clipboard) {
        return clipboard.isDataFlavorSupported(ShapeClipboardData.eShapeFlavor) || clipboard.isDataFlavorSupported(DataFlavors.eImageFlavor);
    }

    public boolean canEditPaste() {
        // Needs both a clipboard that fits the current state and permission for new shapes, even
        // while text is being edited.
        return isValidClipboardForEditPaste() && isAllowNewShapes();
    }

    public boolean isValidClipboardForEditPaste() {
        boolean canPaste = false;

        // While a textbox is being edited, only string data counts; otherwise shape or image data
        // counts, but only if shapes are selected or the client view accepts pasted shapes.
        if (isEditingTextbox()) {
            ClipboardAdapter clipboardAdapter = m_view.getAdapter().getClipboardAdapter();

            canPaste = clipboardAdapter.isDataFlavorSupported(DataFlavors.eStringFlavor);
        }
        else
        {
            // if shapes selected or shapes can be pasted
            if (m_view.getSelection().getSelectionCount() > 0 || m_view.clientView.canEditPasteShapes()) {
                ClipboardAdapter clipboardAdapter = m_view.getAdapter().getClipboardAdapter();
                canPaste = isClipboardImageOrShape(clipboardAdapter);
            }
        }

        return canPaste;
    }

    // true while the textbox of the single selected shape is being edited
    private boolean isEditingTextbox() {
        SelectionManager selection = m_view.getSelection();

        // With zero or several selected shapes the count test fails first, so getSelection(0) is
        // only read when exactly one shape is selected.
        return selection.getSelectionCount() == 1 && m_view.getClientController().isEditTextbox(selection.getSelection(0).m_ct);
    }

    public Object getAPIObject(Object object) {
        // The controller maps to this manager, and every other object is resolved by the view.
        return object == m_dgController ? this : m_view.getAPIObject(object);
    }
    public ShapeImpl regroupShapes(ShapeRangeImpl shapeRange) throws OperationDeniedException, CellException {
        return shapeRange.regroupShapes(m_view);
    }

    public void ungroupShapes(ShapeRangeImpl shapeRange) throws OperationDeniedException, CellException {
        shapeRange.ungroupShapes(m_view);
    }

    private UndoEdit createUndoEdit(int id) {
        UndoEdit ude = null;

        // Returns null when the controller does not want undoable edits; callers still pass that
        // result to fireUndoEdit.
        if (m_dgController.wantsUndoableEdit()) {
            ude = UndoEdit.getInsDelShapeEdit(m_view, id);
        }

        return ude;
    }

    private void fireUndoEdit(UndoEdit ude) {
        // Passes ude on as it is, null included.
        m_dgController.fireUndoableEdit(ude);
    }
}
