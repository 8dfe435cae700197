/*
 * Wraps a client view's drawing view, drawing group and drawing controller, and forwards shape,
 * selection, drawing-mode and clipboard operations to them. The model's own methods delegate to
 * the active drawing or the controller without locking. The inner API class wraps each of them in
 * the drawing group's lock and always releases it in a finally block. Paste enablement first
 * checks the clipboard and then whether new shapes are allowed. Cut and paste create an optional
 * undo edit before changing anything and fire it once the clipboard or drawing has been updated.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.mvc.ImageClipboardData;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PasteException;
import com.mirafen.util.ShapeException;

import java.io.InputStream;

/**
 * Convenience Wrapper Class
 */
public class ShapeDrawingModel extends ArrayUtil {

    /**
     * Drawing group whose lock every API call takes and releases.
     */
    public DrawingGroup m_dgg;

    public DrawingView m_view;

    /**
     * The controller.
     */
    public DrawingController m_dgController;

    /**
     * The client view.
     */
    public ClientView m_clientView;

    /**
     * Set by createAPI during construction and replaced by each later createAPI call.
     */
    private com.mirafen.ss.DrawingAPI api;

    /**
     * Creates the model for the given client view.
     */
    public ShapeDrawingModel(ClientView clientView) {
        m_clientView = clientView;

        //lock the clientView for the duration of the constructor
        m_clientView.getLock();
        try {
            m_view = m_clientView.getDrawingView();
            m_dgg = m_view.drawingGroup;
            m_dgController = (DrawingController) m_view.getController();
            // Runs after m_dgg is assigned, because the API locks through m_dgg.
            createAPI();
        } finally {
            m_clientView.releaseLock();
        }
    }


    @Override
    public final Copyable newInstance(ComputeContext context) {
        // This wrapper does not support Copyable duplication; both methods throw.
        throw new UnsupportedOperationException();
    }


    @Override
    public final void copy(CopySource get, ComputeContext context) {
        throw new UnsupportedOperationException();
    }


    /**
     * Adds an AutoShapeImpl to the drawing.
     *
     * @param eType        The AutoShapeImpl type.
     * @param clientAnchor The position and size of the shape.
     * @return the newly created shape model
     */
    public ShapeImpl addShape(short eType, ShapeRegion clientAnchor) throws ShapeException {
        // The check signals refusal by throwing (isAllowNewShapes relies on this), so no shape is
        // added when it fails.
        m_clientView.getActiveDrawingClient().checkAllowNewShapes();
        return m_clientView.getActiveDrawing().addAutoShape(eType, clientAnchor);
    }

    /**
     * Adds an picture from an array of image data.
     *
     * @param imageData    The image data.
     * @param clientAnchor The position and size of the picture.
     * @return the newly created picture model
     */
    public ShapeImpl addPicture(byte[] imageData, ShapeRegion clientAnchor) throws ShapeException, MissingImageMapException {
        return m_clientView.getActiveDrawing().addPicture(imageData, clientAnchor);
    }

    /**
     * Adds an picture from a an InputStream whose contents are the image data.
     *
     * @param is           The image InputStream
     * @param clientAnchor The position and size of the picture.
     * @return the newly created picture model
     */
    public ShapeImpl addPicture(InputStream is, ShapeRegion clientAnchor) throws ShapeException, MissingImageMapException {
        return m_clientView.getActiveDrawing().addPicture(is, clientAnchor);
    }

    /**
     * Cancels any active drawing mode.
     */
    public void cancelDrawingMode() {
        m_dgController.cancelDrawingMode();
    }

    /**
     * Allocates a DrawingAPI instance.
     */
    public void createAPI() {
        // Each call binds a fresh inner instance to this model and drops the previous one.
        api = new API();
    }

    /**
     * Draws the indicated shape
     */
    public void drawShape(short autoShapId) throws ShapeException {
        // The permission check runs before the controller enters drawing mode, so a refused
        // request never starts it.
        m_clientView.getActiveDrawingClient().checkAllowNewShapes();
        m_dgController.drawShape(autoShapId);
    }

    /**
     * @return the DrawingAPI object.
     */
    public com.mirafen.ss.DrawingAPI getAPI() {
        return api;
    }

    /**
     * Groups the ShapeCollection'ed Shapes into a single Shape.
     *
     * @param group The shapes to group.
     * @return the group shape
     */
    public ShapeImpl groupShapes(ShapeCollection group) throws ShapeException, CellException {
        return group.groupShapes(m_view);
    }

    /**
     * @return true if new shapes may be created.
     */
    public boolean isAllowNewShapes() {
        try {
            this.m_clientView.getActiveDrawingClient().checkAllowNewShapes();
            return true;
        } catch (Throwable e) {
            // Any Throwable from the check, errors included, is taken to mean that new shapes are
            // not allowed.
            return false;
        }
    }

    /**
     * @return true if a drawing mode is active.
     */
    public boolean isDrawingMode() {
        // A negative mode type means no drawing mode is active; for example -1 gives false and 0
        // gives true.
        return m_dgController.getDrawingModeType() >= 0;
    }

    /**
     * @return the AutoShapeImpl shape of the current drawing mode.
     */
    public short getDrawingModeShape() {
        return m_dgController.getDrawingModeShape();
    }

    /**
     * @return the type of the current drawing mode, negative if no drawing mode is active.
     */
    public short getDrawingModeType() {
        return m_dgController.getDrawingModeType();
    }

    /**
     * @return whether selection mode is on.
     */
    public boolean isSelectionMode() {
        return m_dgController.isSelectionMode();
    }

    public void setSelectionMode(boolean performSelectionMode) {
        m_dgController.setSelectionMode(performSelectionMode);
    }

    public DrawingView getView() {
        return m_view;
    }

    /**
     * Convenience method to handle both shape and image edit paste.
     */
    public static boolean canEditPaste(ShapeDrawingModel sdm, ClipboardAdapter contents) {
        // Unlike the instance canEditPaste, this checks only clipboard validity and not whether
        // new shapes are allowed.
        return isValidClipboardForEditPaste(sdm, contents);
    }

    /**
     * Convenience method to handle both shape and image edit paste.
     */
    public static boolean isValidClipboardForEditPaste(ShapeDrawingModel sdm, ClipboardAdapter contents) {
        // Without a model only the clipboard's data flavours can be checked; with one, textbox
        // editing and the selection are also taken into account.
        if (sdm == null)
            return hasPasteFlavor(contents);
        else
            return sdm.isValidClipboardForEditPaste();
    }

    /**
     * @param contents
     * @return true if the clipboard holds shapes or an image
     */
    private static boolean hasPasteFlavor(ClipboardAdapter contents) {
        // Either shape data or image data on the clipboard is enough.
        return
                contents.isDataFlavorSupported(ShapeClipboardData.eShapeFlavor) ||
                        contents.isDataFlavorSupported(DataFlavors.eImageFlavor);

    }

    /**
     * Used to decide enabled state for Edit Paste.
     *
     * @return false if not in a state where the edit paste menu item should be
     * enabled.
     */
    public boolean canEditPaste() {
        if (isValidClipboardForEditPaste() == false)
            return false;

        // Reached only when the clipboard holds something pasteable.
        return isAllowNewShapes();
    }

    public boolean isValidClipboardForEditPaste() {
        // While a textbox is being edited, only string data matters and shape or image flavours
        // are ignored.
        if (isEditingTextbox()) {
            //editing text in a textbox, is there text on the clipboard?
            return m_view.getAdapter().getClipboardAdapter().
                    isDataFlavorSupported(DataFlavors.eStringFlavor);
        }

        // normal shape manipulation
        if (m_view.getSelection().getSelectionCount() <= 0) {

            // With nothing selected, the client view must also permit pasting shapes; with a
            // selection, only the clipboard is checked.
            if (m_view.clientView.canEditPasteShapes() == false)
                return false;
        }

        //check the clipboard    
        ClipboardAdapter clip = m_view.getAdapter().getClipboardAdapter();
        return hasPasteFlavor(clip);
    }

    /**
     * @return true if there is exactly one shape selected and its textbox is
     * being edited
     */
    private boolean isEditingTextbox() {

        SelectionManager sm = m_view.getSelection();
        // The && short-circuits, so getSelection(0) is read only when exactly one shape is
        // selected.
        return (sm.getSelectionCount() == 1) &&
                m_view.getClientController().isEditTextbox(sm.getSelection(0).m_ct);
    }

    /**
     * @param controller The drawing model controller
     * @return the API access object for this one.
     */
    public Object getAPIObject(Object controller) {
        // A request made with this model's own controller resolves to the model itself; any other
        // controller is passed on to the view.
        if (controller == m_dgController)
            return this;

        return m_view.getAPIObject(controller);
    }

    /**
     * Regroups the group into its original shapes.
     *
     * @param group The shapes to regroup.
     * @return the regrouped shape
     */
    public ShapeImpl regroupShapes(ShapeCollection group) throws ShapeException, CellException {
        return group.regroupShapes(m_view);
    }

    /**
     * Ungroups the indicated Shape.
     *
     * @param group The shapes to ungroup.
     */
    public void ungroupShapes(ShapeCollection group) throws ShapeException, CellException {
        group.ungroupShapes(m_view);
    }


    /**
     * Creates an insert/delete undo edit if the controller wants one.
     */
    private UndoEdit createUndoEdit(int type) {
        if (m_dgController.wantsUndoableEdit()) {

            // Returns null when the controller does not want an undoable edit, and that null is
            // then passed on to fireUndoableEdit.
            return UndoEdit.getInsDelShapeEdit(m_view, type);
        }
        return null;
    }

    /**
     * Passes the undo edit to the controller.
     */
    private void fireUndoableEdit(UndoEdit edit) {
        m_dgController.fireUndoableEdit(edit);
    }

    /**
     * Each method takes m_dgg's lock and releases it in a finally block, so the lock is freed even
     * when a call throws. Some methods call others that lock again, such as groupShapes calling
     * setSelection or canEditCut calling canEditCopy, which works only if the lock lets the same
     * thread take it again.
     */
    public class API implements com.mirafen.ss.DrawingAPI {

        public ShapeImpl addShape(AutoShapeType eType, ShapeAnchor request) throws ShapeException {

            getLock();
            try {
                // The requested anchor is turned into a client anchor by the active drawing's
                // client before the model adds the shape with its permission check.
                return ShapeDrawingModel.this.addShape(eType.getValue(),
                        m_clientView.getActiveDrawing().getClient().getClientAnchor(null, request));
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl addPicture(byte[] data, ShapeAnchor request) throws ShapeException, MissingImageMapException {
            getLock();
            try {
                return ShapeDrawingModel.this.addPicture(data,
                        m_clientView.getActiveDrawing().getClient().getClientAnchor(null, request));
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl addPicture(InputStream is, ShapeAnchor request) throws ShapeException, MissingImageMapException {
            getLock();
            try {
                return ShapeDrawingModel.this.addPicture(is,
                        m_clientView.getActiveDrawing().getClient().getClientAnchor(null, request));
            } finally {
                releaseLock();
            }
        }

        public void cancelDrawingMode() {
            getLock();
            try {
                ShapeDrawingModel.this.cancelDrawingMode();
            } finally {
                releaseLock();
            }
        }

        public void clearSelection() {
            getLock();
            try {
                m_view.getSelection().clearSelection();
            } finally {
                releaseLock();
            }
        }

        public void drawShape(AutoShapeType eType) throws ShapeException {
            getLock();
            try {
                ShapeDrawingModel.this.drawShape(eType.getValue());
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl findShape(int id) {
            getLock();
            try {
                return m_clientView.getActiveDrawing().findShape(id);
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl findShape(String name) throws MissingImageMapException {
            getLock();
            try {
                ShapeImpl shape = m_clientView.getActiveDrawing().findShape(name);
                // Looking up a name that does not exist throws, whereas the id lookup returns
                // whatever the active drawing returns.
                if (shape == null)
                    throw new MissingImageMapException();
                return shape;
            } finally {
                releaseLock();
            }
        }

        public ShapeCollection findShapes(int[] ids) {
            getLock();
            try {
                return m_clientView.getActiveDrawing().findShapes(ids);
            } finally {
                releaseLock();
            }
        }

        public ShapeCollection getAllShapes() {
            getLock();
            try {
                return m_clientView.getActiveDrawing().getAllShapes();
            } finally {
                releaseLock();
            }
        }

        public void getLock() {
            // This is the drawing group's lock, not the client view lock used by the model's
            // constructor.
            m_dgg.getLock();
        }

        public ShapeImpl getShape(int index) {
            getLock();
            try {
                return m_clientView.getActiveDrawing().getShape(index);
            } finally {
                releaseLock();
            }
        }

        /**
         * Gets the Shape count.
         *
         * @return the Shape count.
         */
        public int getShapeCount() {
            getLock();
            try {
                return m_clientView.getActiveDrawing().getShapeCount();
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl groupShapes(ShapeCollection group) throws ShapeException, CellException {
            getLock();
            try {
                ShapeImpl r = ShapeDrawingModel.this.groupShapes(group);
                // The newly created group shape replaces the current selection, which goes through
                // the selection permission check.
                setSelection(r);
                return r;
            } finally {
                releaseLock();
            }
        }

        public boolean isAllowNewShapes() {
            getLock();
            try {
                return ShapeDrawingModel.this.isAllowNewShapes();
            } finally {
                releaseLock();
            }
        }

        public boolean isDrawingMode() {
            getLock();
            try {
                return ShapeDrawingModel.this.isDrawingMode();
            } finally {
                releaseLock();
            }
        }

        public ShapeDrawingModel getDrawingModelImpl() {
            return ShapeDrawingModel.this;
        }

        public AutoShapeType getDrawingModeShape() throws CellException {
            getLock();
            try {
                return ShapeUtils.getEAutoShape(ShapeDrawingModel.this.getDrawingModeShape());
            } finally {
                releaseLock();
            }
        }

        public ShapeFlagValue getDrawingModeType() throws CellException {
            getLock();
            try {
                return ShapeUtils.getEShape(ShapeDrawingModel.this.getDrawingModeType());
            } finally {
                releaseLock();
            }
        }

        public ShapeCollection getSelectedShapes() {
            getLock();
            try {
                return new ShapeCollection(m_view.getSelection());
            } finally {
                releaseLock();
            }
        }

        public boolean isSelectionMode() {
            getLock();
            try {
                return ShapeDrawingModel.this.isSelectionMode();
            } finally {
                releaseLock();
            }
        }

        public ShapeImpl regroupShapes(ShapeCollection group) throws ShapeException, DrawingException, CellException {
            getLock();
            try {
                // Rejects the request before any work is done when the collection cannot be
                // regrouped or holds no shapes.
                if ((!group.canRegroup()) || (group.getShapeCount() == 0))
                    throw new DrawingException(DrawingException.eNotSupportedByObject);

                ShapeImpl r = ShapeDrawingModel.this.regroupShapes(group);

                setSelection(r);

                return r;
            } finally {
                releaseLock();
            }
        }

        public void releaseLock() {
            m_dgg.releaseLock();
        }

        public void setSelection(ShapeImpl shape) throws ShapeException {
            getLock();
            try {
                ShapeImpl seg = shape;

                SelectionManager sm = m_view.getSelection();
                // The current selection type is reused for the new selection.
                short eType = sm.getSelectionType();

                // The client view checks whether this shape may be selected before the selection
                // changes.
                m_clientView.checkAllowSelection(seg, eType);

                m_view.getSelection().setSelection(seg, eType);
            } finally {
                releaseLock();
            }
        }

        public void setSelection(ShapeCollection shapes) throws ShapeException, CellException {
            getLock();
            try {

                SelectionManager sm = m_view.getSelection();

                short eType = sm.getSelectionType();

                //select each shape, last to first
                for (int i = shapes.getShapeCount(); i-- > 0; ) {
                    ShapeImpl segTop = shapes.getShape(i);
                    ShapeImpl seg = segTop;
                    m_clientView.checkAllowSelection(seg, eType);
                    // Every shape uses the selection type captured once before the loop, and a
                    // refused shape stops the loop partway with the earlier shapes already
                    // selected.
                    m_view.getSelection().setSelection(seg, eType);
                }
            } finally {
                releaseLock();
            }
        }

        public void setSelectionMode(boolean performSelectionMode) {
            getLock();
            try {
                ShapeDrawingModel.this.setSelectionMode(performSelectionMode);
            } finally {
                releaseLock();
            }
        }

        public void ungroupShapes(ShapeCollection group) throws ShapeException, DrawingException, CellException {
            getLock();
            try {
                if (!group.canUngroup())
                    throw new DrawingException(DrawingException.eNotSupportedByObject);

                ShapeDrawingModel.this.ungroupShapes(group);
            } finally {
                releaseLock();
            }
        }

        public boolean canEditCut() {
            getLock();
            try {
                // Cut needs both permission to add new shapes and a non-empty selection.
                return isAllowNewShapes() && canEditCopy();
            } finally {
                releaseLock();
            }
        }

        public boolean canEditCopy() {
            getLock();
            try {
                // Copy needs only a selection; no permission check applies.
                boolean shapeSelected = (m_view.getSelection().getSelectionCount() > 0);
                return shapeSelected;
            } finally {
                releaseLock();
            }
        }

        public boolean canEditPaste() {
            getLock();
            try {
                return ShapeDrawingModel.this.canEditPaste();
            } finally {
                releaseLock();
            }
        }

        public void editCut() throws ShapeException, CellException {
            getLock();
            try {
                // While a textbox is being edited, its text is cut instead of shapes, with no undo
                // edit and no permission check.
                if (isEditingTextbox()) { //edit text in shape
                    m_view.getClientController().getEditTextboxArea().cut(null);
                } else {
                    m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();

                    // The edit is created before the shapes are cut and fired only after the
                    // clipboard holds them; if any step throws, it is never fired.
                    UndoEdit edit = createUndoEdit(1073741826);
                    ShapeClipboardData scd = new ShapeClipboardData(m_view);
                    scd.cut(m_view);
                    m_view.getAdapter().getClipboardAdapter().setContents(scd);
                    fireUndoableEdit(edit);
                }
            } finally {
                releaseLock();
            }
        }

        public void editCopy() throws CellException {
            getLock();
            try {
                if (isEditingTextbox()) { //edit text in shape
                    m_view.getClientController().getEditTextboxArea().copy(null);
                } else {
                    ShapeClipboardData scd;
                    scd = new ShapeClipboardData(m_view);
                    scd.copy(m_view);
                    m_view.getAdapter().getClipboardAdapter().setContents(scd);
                }
            } finally {
                releaseLock();
            }
        }

        public void editPaste() throws ShapeException, MissingImageMapException, PasteException {
            getLock();
            try {
                if (isEditingTextbox()) { //edit text in shape
                    m_view.getClientController().getEditTextboxArea().paste(null);
                } else {

                    m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();

                    // The same order as in cut applies: the edit is created first and fired only
                    // after a successful paste.
                    UndoEdit edit = createUndoEdit(1073741827);

                    ClipboardAdapter contents = m_view.getAdapter().getClipboardAdapter();
                    // Shape data takes priority when both flavours are present; otherwise the
                    // clipboard is read as image data.
                    if (contents.isDataFlavorSupported(ShapeClipboardData.eShapeFlavor)) {
                        ShapeClipboardData data = (ShapeClipboardData) contents.
                                getContents(ShapeClipboardData.eShapeFlavor);
                        data.paste(m_view);
                    } else {
                        ImageClipboardData data = (ImageClipboardData) contents.
                                getContents(DataFlavors.eImageFlavor);
                        // The image bytes are pasted into the view as a picture through the static
                        // helper.
                        ShapeClipboardData.pasteImage(m_view, data.getImageBytes());
                    }

                    fireUndoableEdit(edit);
                }
            } finally {
                releaseLock();
            }
        }
    }
}
