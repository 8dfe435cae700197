package com.mirafen.drawing;

import com.mirafen.paint.CopyHelper;
import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ShapeException;
import com.mirafen.util.SharedObject;

/**
 * Handles the selection of shapes.
 */
public class SelectionManager extends SharedObject {
    /**
     * Starts dirty so the first update() prunes deleted and nested shapes before any query is
     * answered.
     */
    boolean dirty = true;
    int lockCount = 0;  // Nesting depth of beginUpdate/endUpdate.
    /**
     * Set when update() is called while lockCount > 0; the outermost endUpdate() then runs the
     * deferred update.
     */
    boolean updatePending;
    short selectionType; // 0 if the selection is empty.
    final SelectionHost selectionListener;

    ShapeDrawing drawing;
    Array selectedShapes = new Array(ShapeImpl.class);
    ShapeImpl focusShape = null;

    public SelectionManager(SelectionHost selectionListener) {
        this.selectionListener = selectionListener;
        drawing = selectionListener.getDrawing();
    }

    protected SelectionManager(SelectionManager smSrc, ComputeContext ji) {
        super(smSrc, ji);
        selectionListener = (SelectionHost)CopyHelper.getDstCopy(smSrc.selectionListener, ji);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext ji) {
        return new SelectionManager(this, ji);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext ji) {
        SelectionManager smOther = (SelectionManager)source;

        selectionType = smOther.selectionType;
        super.sharedCopy(source, ji);

        drawing = (ShapeDrawing)CopyHelper.getDstCopy(smOther.drawing, ji);
        selectedShapes.shallowCopy(smOther.selectedShapes, ji);
        focusShape = (ShapeImpl)CopyHelper.getDstCopy(smOther.focusShape, ji);

        // No need to mark the destination dirty if undoing.
        boolean fUndo = ji.isUndo();
        if(!fUndo) {
            dirty = true;
        }
    }

    /**
     * Returns the currently selected shapes.
     * @return the currently selected shapes.
     */
    public ShapeImpl[] getShapes() {
        update();
        // The result is a new array holding only the first getSize() entries, so callers may
        // change it without touching the selection.
        ShapeImpl[] shapes = new ShapeImpl[selectedShapes.getSize()];
        System.arraycopy(selectedShapes.getObjects(), 0, shapes, 0, selectedShapes.getSize());
        return shapes;
    }

    /**
     * Copies the selection from another selection manager.
     * @param smSrc the source to copy from.
     */
    public void copy(SelectionManager smSrc) {
        // The context is held only for this one copy and released afterwards.
        ComputeContext ji = ComputeContext.getCopyInfo();
        copy(smSrc, ji);
        ji.release();
    }

    /**
     * Never adds a duplicate: an already selected shape only takes the focus, a new one is
     * appended and focused, and the current focus is left alone.
     */
    private void includeInSelection(ShapeImpl shape) {
        if(focusShape != shape && selectedShapes.find((shape)) >= 0) {
            // Already selected, just move the focus.
            focusShape = shape;
        }

        if(focusShape != shape) {
            // Not in selection yet.
            selectedShapes.add(focusShape = shape);
        }
    }

    public void addSelection(ShapeImpl shape, short nOrigin) throws ShapeException {
        update();
        checkSelectionAllowed(shape, nOrigin);

        // Reselecting the focus shape with an unchanged origin does nothing: no repaint and no
        // notification.
        if(focusShape != shape || nOrigin != selectionType) {
            // Unfocus the old selected shape.
            if(focusShape != null) {
                // The old focus is repainted so its focus marking is removed.
                focusShape.invalidate();
            }

            includeInSelection(shape);

            // Update selectionType
            selectionType = shape.pickSelectionType(selectionType, nOrigin, selectedShapes.getSize() > 1);

            // Focus the new selected shape.
            shape.invalidate();

            selectionListener.drawingSelectionChanged();
        }
    }

    // Intentionally does nothing.
    @Override
    public void clear() {
    }

    /**
     * Clears the selection.
     * @return false if nothing was selected.
     */
    public boolean clearSelection() {
        // Pruning first means a selection holding only deleted shapes reports false and sends no
        // notification.
        update();

        if(!selectedShapes.isEmpty()) {
            // Shapes are repainted while still listed, before the list is emptied.
            invalidateSelected();

            selectedShapes.clear();

            // Clear the focus.
            selectionType = 0;
            focusShape = null;

            selectionListener.drawingSelectionChanged();
            return true;
        } else {
            return false; // already clear.
        }
    }

    public ShapeImpl getFocus() {
        update();
        return focusShape;
    }

    /**
     * @param i [0, getSelectionCount()-1]
     */
    public ShapeImpl getSelection(int i) {
        update();
        return (ShapeImpl)selectedShapes.getObject(i);
    }

    public int getSelectionCount() {
        update();
        return selectedShapes.getSize();
    }

    public short getSelectionType() {
        update();
        return selectionType;
    }

    public boolean isSelected(ShapeImpl shape) {
        update();
        return selectedShapes.find(shape)>= 0;
    }

    /**
     * @param shape may not be in the selected shapes array.
     */
    public void removeSelection(ShapeImpl shape, boolean fNotify) throws ShapeException {
        update();
        if(fNotify) {
            // The client check runs with origin 0 and may throw before anything changes.
            drawing.getClient().checkAllowSelection(shape, (short) 0);
        }

        int iShape = selectedShapes.find(shape);
        if(iShape >= 0) {
            // If the removed shape had the focus, the focus moves to the first remaining shape, or
            // to null when none remain.
            selectedShapes.delete(iShape, 1);
            if(focusShape == shape) {
                if(selectedShapes.isEmpty()) {
                    // All shapes deleted.
                    selectionType = 0;
                    focusShape = null;
                } else {
                    // Set focus to the first shape.
                    focusShape = (ShapeImpl)selectedShapes.getObject(0);
                    focusShape.invalidate();
                }
            }

            // Invalidate the unselected shape.
            shape.invalidate();
            selectionListener.drawingSelectionChanged();
        } // else shape wasn't selected.
    }

    /**
     * Tells the selection manager that something has changed, and the selection needs to be updated.
     * @see #update
     */
    public void setNeedsUpdate() {
        dirty = true;
    }

    void invalidateSelected() {
        update();
        // update() runs first so shapes it prunes are not repainted here.
        for(int i = selectedShapes.getSize(); i-- > 0;) {
            ShapeImpl shape = (ShapeImpl)selectedShapes.getObject(i);
            shape.invalidate();
        }
    }

    public void setFocus(ShapeImpl shape, short nOrigin) throws ShapeException {
        update();
        checkSelectionAllowed(shape, nOrigin);

        if(isSelected(shape)) {
            if(shape != focusShape) {
                // Unfocus the old selected shape.
                focusShape.invalidate();
                focusShape = shape;
                focusShape.invalidate();
            } // else no op - the requested focus is already the focus.
        } else {
            // Shape is not selected yet.
            setSelection(shape, nOrigin);
        }
    }

    /**
     * Adds the shape to the selection, and deselects all others.
     */
    public void setSelection(ShapeImpl shape, short nOrigin) throws ShapeException {
        update();
        checkSelectionAllowed(shape, nOrigin);

        // Does nothing when the selection is already exactly this shape with the same origin.
        if(selectedShapes.getSize() != 1
                || selectedShapes.getObject(0) != shape
                || selectionType != nOrigin) {

            // Unselect all shapes.
            invalidateSelected();
            selectedShapes.clear();

            // Select new shape
            selectedShapes.add(focusShape = shape);
            // False because exactly one shape is selected now.
            selectionType = shape.pickSelectionType(selectionType, nOrigin, false);
            shape.invalidate();
            selectionListener.drawingSelectionChanged();
        }
    }

    public void toggleSelection(ShapeView shapeView, short nOrigin) throws ShapeException {
        update();
        checkSelectionAllowed(shapeView.getShape(), nOrigin);

        if(isSelected(shapeView.getShape())) {
            // A selected shape in private state has that state cleared first; only a later toggle
            // deselects it.
            if(shapeView.isPrivateState()) {
                shapeView.clearPrivateState();
            } else {
                // Unselect the shape.
                removeSelection(shapeView.getShape(), true);
            }
        } else {
            addSelection(shapeView.getShape(), nOrigin);
        }
    }

    /**
     * Removes deleted and nested shapes from the selection and fixes the focus and selection type.
     * Deferred while an update is in progress.
     */
    public void update() {
        // While locked, only the request is recorded; the selection is not touched.
        if(lockCount == 0) {
            boolean fSelectionChanged = false;
            if(dirty) {
                // Walks backwards so deleting entry i never shifts entries still to be visited;
                // shapes appended by includeInSelection are not visited in this pass.
                for(int i = selectedShapes.getSize(); i-- > 0;) {
                    ShapeImpl shape = (ShapeImpl)selectedShapes.getObject(i);
                    if(shape.deleted || !shape.isTopLevel()) {
                        if(focusShape == shape) {
                            // Unselect the shape with focus.
                            selectionType = 0;
                            focusShape = null;
                        }
                        GroupShapeImpl shapeParent = null;
                        if(!shape.isTopLevel()) {
                            shapeParent = shape.getParentGroupShape();
                        }
                        selectedShapes.delete(i, 1);
                        // A nested shape is replaced by its top-level parent group, but the
                        // patriarch group is never selected.
                        if(shapeParent != null && shapeParent.isTopLevel() && !shapeParent.isPatriarchGroup()) {
                            includeInSelection(shapeParent);
                        }
                        // A deleted group passes its selection on to all drawing shapes that carry
                        // the same regroup ID.
                        if(shape.isGroup() && shape.deleted) {
                            // Select the shapes that belonged to the deleted group.
                            int nGroupID = shape.getRegroupID();
                            for(int iShapeLoop = 0; iShapeLoop < drawing.getShapeCount(); iShapeLoop++) {
                                ShapeImpl shapeLoop = drawing.getShapeImpl(iShapeLoop);
                                if(shapeLoop.getRegroupID() == nGroupID) {
                                    includeInSelection(shapeLoop);
                                }
                            }
                        }
                        fSelectionChanged = true;
                    }
                }

                // Check selection type.
                if(selectedShapes.isEmpty()) {
                    // Selection is empty.
                    if(selectionType != 0) {
                        selectionType = 0;
                        fSelectionChanged = true;
                    }
                } else {
                    // Reset the focus to the first shape if there is none or the selection changed.
                    fSelectionChanged |= focusShape == null;
                    if(fSelectionChanged) {
                        focusShape = (ShapeImpl)selectedShapes.getObject(0);
                    }
                }

                // Cleared only after pruning finishes; listeners hear about the changes once,
                // after this point.
                dirty = false;
            }

            if(fSelectionChanged) {
                selectionListener.drawingSelectionChanged();
            }
        } else {
            this.updatePending = true;
        }
    }

    void checkSelectedChanges() throws ShapeException {
        for(int i = 0; i < selectedShapes.getSize(); i++) {
            ShapeImpl shape = (ShapeImpl)selectedShapes.getObject(i);
            drawing.getClient().checkAllowChanges(shape);
        }
    }

    void checkSelectionAllowed(ShapeImpl shape, short nOrigin) throws ShapeException {
        drawing.getClient().checkAllowSelection(shape, nOrigin);
    }

    /**
     * Call before beginning to change the selection.
     * Calls to update() are deferred until the matching endUpdate().
     */
    void beginUpdate() {
        // Only the outermost beginUpdate() resets the pending flag.
        if(lockCount++ == 0) {
            this.updatePending = false;
        }
    }

    /**
     * Call after finishing making changes to the selection. If update() had been previously called
     * while an update was in progress, this ensures the selection is consistent.
     */
    void endUpdate() {
        // Only the outermost endUpdate() runs a deferred update, and only if one was requested.
        if(--lockCount == 0 && updatePending) {
            update();
        }
    }

    /**
     * Deletes the selected shapes.
     * Update will be called automatically afterwards.
     */
    public void delete() throws CellException {
        // The drawing lock is held for the whole deletion and released in the finally block even
        // if a check throws.
        getLock();
        try {
            // Every selected shape is checked before any is deleted, so a refused shape stops the
            // call with nothing deleted.
            checkSelectedChanges();
            beginUpdate();
            {
                // Updates are deferred, so deleting shapes cannot prune selectedShapes during this
                // loop and the indexes stay valid.
                for(int i = 0; i < selectedShapes.getSize(); i++) {
                    ShapeImpl shape = (ShapeImpl)selectedShapes.getObject(i);
                    shape.delete();
                }
            }
            endUpdate();
            // endUpdate() updates only if an update was requested meanwhile; this call prunes the
            // deleted shapes either way.
            update();
        } finally {
            releaseLock();
        }
    }

    /**
     * Grabs the drawing lock.
     */
    public void getLock() {
        drawing.getLock();
    }

    public void releaseLock() {
        drawing.releaseLock();
    }
}
