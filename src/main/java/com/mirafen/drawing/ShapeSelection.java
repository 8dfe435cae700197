/*
 * Tracks which shapes of a drawing are selected, which one has focus and the current selection
 * type. Every public query and change first calls update(). Once needsUpdate is set, update lazily
 * drops deleted or nested shapes, replacing a nested shape with its top-level group and a deleted
 * group with the drawing's shapes that share its regroup id. Each change is first checked through
 * the drawing client's checkAllowSelection, invalidates the shapes it affects and notifies the
 * host through drawingSelectionChanged. suspendUpdates and resumeUpdates nest through a depth
 * counter, and delete combines them with the drawing lock.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ShapeException;
import com.mirafen.util.UndoContext;

public class ShapeSelection extends CopyableBase {

    /**
     * Set when update is called while suspended; the outermost resumeUpdates then runs the
     * deferred update.
     */
    boolean updatePending;
    short selectionType;
    final SelectionHost host;

    /**
     * Starts true so the first query prunes the list.
     */
    boolean needsUpdate = true;
    ShapeDrawing drawing;

    /**
     * The focused shape; outside suspension, update leaves it null only when the list is empty and
     * otherwise points it at a listed shape.
     */
    ShapeImpl focus = null;
    /**
     * Nesting depth of suspendUpdates calls; update does nothing but mark pending while it is
     * above zero.
     */
    int lockDepth = 0;

    Array shapes = new Array(ShapeImpl.class);

    public ShapeSelection(final SelectionHost host) {
        this.host = host;
        this.drawing = host.getDrawing();
    }

    protected ShapeSelection(final ShapeSelection other, final UndoContext undoContext) {
        super(other, undoContext);
        this.host = (SelectionHost)DrawingUtil.getDstCopy(other.host, undoContext);
    }

    public CopyableNode copy(final UndoContext undoContext) {
        return new ShapeSelection(this, undoContext);
    }

    /**
     * Maps the drawing, shape list and focus to their destination copies through the undo context.
     * needsUpdate is forced only when not undoing, so a restored snapshot keeps its recorded
     * state.
     */
    public void copyFrom(final ArrayValue arrayValue, final UndoContext undoContext) {
        final ShapeSelection other = (ShapeSelection)arrayValue;
        this.selectionType = other.selectionType;
        super.copyFrom(arrayValue, undoContext);
        this.drawing = (ShapeDrawing)DrawingUtil.getDstCopy(other.drawing, undoContext);
        this.shapes.shallowCopy(other.shapes, undoContext);
        this.focus = (ShapeImpl)DrawingUtil.getDstCopy(other.focus, undoContext);
        if (!undoContext.isUndo()) {
            this.needsUpdate = true;
        }
    }

    public ShapeImpl[] getShapes() {
        this.update();
        // Returns a fresh array, so a caller changing it does not change the selection.
        final ShapeImpl[] array = new ShapeImpl[this.shapes.getSize()];
        System.arraycopy(this.shapes.getObjects(), 0, array, 0, this.shapes.getSize());
        return array;
    }

    public void copy(final ShapeSelection sv) {
        // Uses shared copy info and releases it once the copy is done.
        final UndoContext copyInfo = UndoContext.getCopyInfo();
        this.copy(sv, copyInfo);
        copyInfo.release();
    }

    /**
     * A shape already in the list only becomes the focus; a new shape is appended and becomes the
     * focus. For example, with [A, B] and focus A, inserting B only moves focus, while inserting C
     * gives [A, B, C] with focus C.
     */
    private void insertShape(final ShapeImpl focus) {
        if (this.focus != focus && this.shapes.find(focus) >= 0) {
            this.focus = focus;
        }
        if (this.focus != focus) {
            this.shapes.add(this.focus = focus);
        }
    }

    public void addSelection(final ShapeImpl shapeImpl, final short type) throws ShapeException {
        this.update();
        this.checkSelectionAllowed(shapeImpl, type);
        // Nothing happens when the shape is already the focus and the type is unchanged; otherwise
        // the old focus is invalidated so it repaints without its focus marking.
        if (this.focus != shapeImpl || type != this.selectionType) {
            if (this.focus != null) {
                this.focus.invalidate();
            }
            this.insertShape(shapeImpl);
            // The last argument tells pickSelectionType whether more than one shape is now
            // selected.
            this.selectionType = shapeImpl.pickSelectionType(this.selectionType, type, this.shapes.getSize() > 1);
            shapeImpl.invalidate();
            this.host.drawingSelectionChanged();
        }
    }

    /**
     * Does nothing; clearSelection is what empties the selection.
     */
    public void clear() {
    }

    /**
     * Returns true and notifies the host only when something was selected.
     */
    public boolean clearSelection() {
        this.update();
        if (!this.shapes.isEmpty()) {
            this.invalidateSelected();
            this.shapes.clear();
            this.selectionType = 0;
            this.focus = null;
            this.host.drawingSelectionChanged();
            return true;
        }
        return false;
    }

    public ShapeImpl getFocus() {
        this.update();
        return this.focus;
    }

    public ShapeImpl getSelection(final int index) {
        this.update();
        return (ShapeImpl)this.shapes.getObject(index);
    }

    public int getSelectionCount() {
        this.update();
        return this.shapes.getSize();
    }

    public short getSelectionType() {
        this.update();
        return this.selectionType;
    }

    public boolean isSelected(final ShapeImpl shapeImpl) {
        this.update();
        return this.shapes.find(shapeImpl) >= 0;
    }

    public void removeSelection(final ShapeImpl shapeImpl, final boolean checkAllowed) throws ShapeException {
        this.update();
        if (checkAllowed) {
            // Permission is checked with type 0, and only when the caller asks for it.
            this.drawing.getClient().checkAllowSelection(shapeImpl, (short)0);
        }
        final int find = this.shapes.find(shapeImpl);
        // Removing a shape that is not selected changes nothing and sends no notification.
        if (find < 0) {
            return;
        }
        this.shapes.delete(find, 1);
        // When the focus is removed, the first remaining shape takes over the focus and is
        // invalidated.
        if (this.focus == shapeImpl) {
            if (this.shapes.isEmpty()) {
                this.focus = null;
            }
            else {
                (this.focus = (ShapeImpl)this.shapes.getObject(0)).invalidate();
            }
        }
        shapeImpl.invalidate();
        this.host.drawingSelectionChanged();
    }

    public void setNeedsUpdate() {
        this.needsUpdate = true;
    }

    void invalidateSelected() {
        this.update();
        int index = this.shapes.getSize();
        while (index-- > 0) {
            final ShapeImpl shapeImpl = (ShapeImpl)this.shapes.getObject(index);
            shapeImpl.invalidate();
        }
    }

    public void setFocus(final ShapeImpl shapeImpl, final short type) throws ShapeException {
        this.update();
        this.checkSelectionAllowed(shapeImpl, type);
        // A selected shape only takes over the focus; after update a non-empty list always has a
        // focus, so this.focus is non-null here. An unselected shape replaces the whole selection.
        if (this.isSelected(shapeImpl)) {
            if (shapeImpl != this.focus) {
                this.focus.invalidate();
                (this.focus = shapeImpl).invalidate();
            }
        }
        else {
            this.setSelection(shapeImpl, type);
        }
    }

    public void setSelection(final ShapeImpl focus, final short selectionType) throws ShapeException {
        this.update();
        this.checkSelectionAllowed(focus, selectionType);
        // Skipped when the selection is already exactly this one shape with the same type.
        if (this.shapes.getSize() != 1 || this.shapes.getObject(0) != focus || this.selectionType != selectionType) {
            this.invalidateSelected();
            this.shapes.clear();
            this.shapes.add(this.focus = focus);
            this.selectionType = focus.pickSelectionType(this.selectionType, selectionType, false);
            focus.invalidate();
            this.host.drawingSelectionChanged();
        }
    }

    public void toggleSelection(final ShapeView shapeHandle, final short type) throws ShapeException {
        this.update();
        this.checkSelectionAllowed(shapeHandle.getShape(), type);
        if (this.isSelected(shapeHandle.getShape())) {
            // A selected shape in private state only has that state cleared and stays selected;
            // otherwise it is removed, with a permission check.
            if (shapeHandle.isPrivateState()) {
                shapeHandle.clearPrivateState();
            }
            else {
                this.removeSelection(shapeHandle.getShape(), true);
            }
        }
        else {
            this.addSelection(shapeHandle.getShape(), type);
        }
    }

    // Drops deleted or nested shapes from the selection, selecting their top-level group
    // instead; while updates are suspended the work is deferred until they resume.
    public void update() {
        if (this.lockDepth == 0) {
            boolean changed = false;
            if (this.needsUpdate) {
                // The loop walks backwards, so deleting at index does not skip the next entry;
                // shapes appended by insertShape land past index and are not revisited in this
                // pass.
                int index = this.shapes.getSize();
                while (index-- > 0) {
                    final ShapeImpl shapeImpl = (ShapeImpl)this.shapes.getObject(index);
                    if (shapeImpl.deleted || !shapeImpl.isTopLevel()) {
                        if (this.focus == shapeImpl) {
                            this.selectionType = 0;
                            this.focus = null;
                        }
                        GroupShapeImpl parentGroupShape = null;
                        // The parent is read before the shape is removed from the list.
                        if (!shapeImpl.isTopLevel()) {
                            parentGroupShape = shapeImpl.getParentGroupShape();
                        }
                        this.shapes.delete(index, 1);
                        // The parent replaces its child only when the parent is itself top-level
                        // and is not the patriarch group.
                        if (parentGroupShape != null && parentGroupShape.isTopLevel() && !parentGroupShape.isPatriarchGroup()) {
                            this.insertShape(parentGroupShape);
                        }
                        // For a deleted group, every drawing shape with the same regroup id is
                        // selected, scanning all shapes in the drawing.
                        if (shapeImpl.isGroup() && shapeImpl.deleted) {
                            final int regroupID = shapeImpl.getRegroupID();
                            for (int i = 0; i < this.drawing.getShapeCount(); ++i) {
                                final ShapeImpl regroupedShape = this.drawing.getShapeImpl(i);
                                if (regroupedShape.getRegroupID() == regroupID) {
                                    this.insertShape(regroupedShape);
                                }
                            }
                        }
                        changed = true;
                    }
                }
                // With nothing left, the type is reset, and a non-zero type alone also counts as a
                // change.
                if (this.shapes.isEmpty()) {
                    if (this.selectionType != 0) {
                        changed = true;
                    }
                    if (changed) {
                        this.selectionType = 0;
                    }
                }
                else {
                    // Falls back to the first remaining shape whenever the focus was pruned.
                    if (this.focus == null) {
                        changed = true;
                        this.focus = (ShapeImpl)this.shapes.getObject(0);
                    }
                }
                this.needsUpdate = false;
            }
            // The host is notified at most once per update, however many shapes were dropped.
            if (changed) {
                this.host.drawingSelectionChanged();
            }
        }
        else {
            this.updatePending = true;
        }
    }

    /**
     * The client is asked about each selected shape in turn, and the first refusal throws and
     * stops the loop.
     */
    void checkChangesAllowed() throws ShapeException {
        for (int i = 0; i < this.shapes.getSize(); ++i) {
            this.drawing.getClient().checkAllowChanges((ShapeImpl)this.shapes.getObject(i));
        }
    }

    void checkSelectionAllowed(final ShapeImpl shapeImpl, final short type) throws ShapeException {
        this.drawing.getClient().checkAllowSelection(shapeImpl, type);
    }

    void suspendUpdates() {
        // Only the outermost suspend clears the pending flag. For example, two suspends raise the
        // depth to 2; the first resume lowers it to 1 and runs nothing, and the second lowers it
        // to 0 and runs update if one is pending.
        if (this.lockDepth++ == 0) {
            this.updatePending = false;
        }
    }

    void resumeUpdates() {
        if (--this.lockDepth == 0 && this.updatePending) {
            this.update();
        }
    }

    public void delete() throws CellException {
        this.getLock();
        try {
            // Permission is checked before anything is deleted, so a refusal leaves every shape in
            // place.
            this.checkChangesAllowed();
            // Updates are suspended so the list is not pruned while the loop is still indexing it.
            this.suspendUpdates();
            try {
                for (int i = 0; i < this.shapes.getSize(); ++i) {
                    ((ShapeImpl)this.shapes.getObject(i)).delete();
                }
            }
            finally {
                // Resumes even if a delete throws, keeping lockDepth balanced.
                this.resumeUpdates();
            }
            // Runs even when no update was deferred during the loop.
            this.update();
        }
        finally {
            this.releaseLock();
        }
    }

    /**
     * Locking is delegated to the drawing, which delete holds for its whole run.
     */
    public void getLock() {
        this.drawing.getLock();
    }

    public void releaseLock() {
        this.drawing.releaseLock();
    }
}
