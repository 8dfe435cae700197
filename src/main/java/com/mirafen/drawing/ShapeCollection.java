package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.Array;

/**
 * <p>ShapeCollection represents a collection of <code>Shape</code> objects, such as the
 * shapes of a selection.</p>
 */
public class ShapeCollection extends com.mirafen.util.Array {
    /**
     * Aliases the base Array's backing store through setObjects. It can be longer than getSize, so
     * loops over shapes.length skip null slots.
     */
    ShapeImpl[] shapes;
    ShapeDrawing drawing;

    /**
     * Causes all <code>Shape</code> objects in the collection to be brought in front of other shapes.
     *
     * @throws com.mirafen.util.ShapeException
     * @throws com.mirafen.CellException
     */
    public void bringToFront() throws com.mirafen.util.ShapeException, CellException {
        for (int i = 0; i < getSize(); i++)
            getShape(i).bringToFront();
    }

    /**
     * Returns a <code>boolean</code> indicating whether the drawing has shapes
     * that can be regrouped.
     *
     * @return boolean
     */
    public boolean canRegroup() {
        return drawing.hasRegroupItems();
    }

    /**
     * Determines whether any of the shapes in the collection can be ungrouped.
     *
     * @return boolean
     */
    public boolean canUngroup() {
        for (int i = 0; i < getSize(); i++) {
            try {
                if (getShape(i).canUngroup())
                    return true;
            } catch (com.mirafen.util.InvalidIndexException nc) {
                // An index failure is reported as "cannot ungroup" rather than thrown.
                return false;
            }
        }
        return false;
    }

    /**
     * <p>Deletes all <code>Shape</code> objects in the shape collection.
     * This method cannot be used when any of the shapes is a member of a group.</p>
     *
     * @throws com.mirafen.util.ShapeException
     * @throws ShapeException  The shape is not top level, probably in a group.
     * @throws com.mirafen.CellException
     */
    public void delete() throws com.mirafen.util.ShapeException, ShapeException, CellException {
        for (int i = 0; i < getSize(); i++) {
            // Every shape is checked before any is deleted, so a grouped member leaves the whole
            // collection untouched.
            if (!shapes[i].isTopLevel())
                throw new ShapeException(ShapeException.eNotSupportedByGroupedShape);
        }

        for (int i = 0; i < getSize(); i++) {
            shapes[i].delete();
        }
    }

    /**
     * <p>The <code>Shape</code> within selection as specified by <code>index</code>.
     * @param index int
     * @return ShapeImpl
     * @throws com.mirafen.util.InvalidIndexException
     */
    public ShapeImpl getShape(int index) throws com.mirafen.util.InvalidIndexException {
        if ((index >= 0) && (index < getSize()))
            return shapes[index];
        else
            throw new com.mirafen.util.InvalidIndexException();
    }

    /**
     * Returns the number of members in the collection.
     * @return int
     */
    public int getShapeCount() {
        return getSize();
    }

    /**
     * <p>Causes all <code>Shape</code> objects in the collection to be sent behind other shapes,
     * from the last one to the first.</p>
     *
     * @throws com.mirafen.util.ShapeException
     * @throws com.mirafen.CellException
     */
    public void sendToBack() throws com.mirafen.util.ShapeException, CellException {
        // Going from last to first leaves the first shape at the very back and keeps the
        // collection's relative order.
        for (int i = getSize(); --i >= 0;)
            getShape(i).sendToBack();
    }

    /** The public view of a range holding the shapes of this collection. */
    public ShapeRange getAPI() {
        ShapeRangeImpl range = new ShapeRangeImpl(this.drawing);
        for (int i = 0; i < getSize(); i++) {
            range.add(getObject(i));
        }
        return range.getAPI();
    }

    public ShapeCollection(ShapeDrawing drawing) {
        super(ShapeImpl.class);

        this.drawing = drawing;
    }

    public ShapeCollection(SelectionManager sel) {
        super(ShapeImpl.class);

        this.drawing = sel.drawing;
        loadSelection(sel);
    }

    @Override
    public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext compute) {
        // The copy is bound to the destination drawing recorded in the compute context.
        return new ShapeCollection((ShapeDrawing)this.drawing.getDstCopy(compute));
    }

    void loadSelection(SelectionManager sel) {
        clear();

        ShapeImpl lastShape = sel.getFocus();

        // the focused shape is added last
        for (int i = 0; i < sel.getSelectionCount(); i++) {
            ShapeImpl shape = sel.getSelection(i);

            if (shape != lastShape)
                add(shape);
        }

        // The focus is added even when the selection list does not contain it.
        if (lastShape != null) {
            add(lastShape);
        }
    }

    /**
     * Groups all the shapes in the shape collection into a new group object. The
     * group is inserted at the position of the last grouped shape in the drawing.
     *
     * @param updater
     * @return ShapeImpl
     * @throws com.mirafen.util.ShapeException
     * @throws com.mirafen.CellException
     */
    public ShapeImpl groupShapes(AnchorUpdater updater) throws com.mirafen.util.ShapeException, CellException {
        drawing.getClient().checkAllowNewShapes();

        // If no drawing shape is in the collection, the group goes at the end.
        int insertionIndex = drawing.getShapeCount();

        GroupShapeImpl group = new GroupShapeImpl(drawing);

        for (int i = 0; i < drawing.getShapeCount(); i++) {
            ShapeImpl top = drawing.getShapeImpl(i);

            if (top != null && contains(top)) {
                // After earlier removals, i indexes the shrunk list, so the group lands where the
                // last matched shape now sits.
                insertionIndex = i;

                Array ar = drawing.getPatriarchGroupShape().m_shapes;

                // Stepping i back keeps the shape that slides into slot i from being skipped.
                ar.delete(i--, 1);

                // Shapes join the group in drawing order, not collection order.
                group.addShape(top, updater);
            }
        }

        drawing.addShape(group, insertionIndex);

        GroupShapeImpl result = group;

        drawing.invalidateObjLayout();

        return result;
    }

    /**
     * This method regroups the shapes in this shape collection using an existing regroup id.
     * @param updater
     * @return ShapeImpl
     * @throws com.mirafen.util.ShapeException
     * @throws com.mirafen.CellException
     */
    public ShapeImpl regroupShapes(AnchorUpdater updater) throws com.mirafen.util.ShapeException, CellException {
        ShapeImpl result = null;

        // Starts from the last non-null shape, then prefers any shape with a lower positive
        // regroup ID, or with any positive one when the current choice has none.
        for (int i = shapes.length; --i >= 0;) {
            ShapeImpl shape = shapes[i];

            if (shape == null)
                continue;

            if (result == null)
                result = shape;
                //Choose a good regroup object.
            else {
                int regroupID = shape.getRegroupID();

                if (regroupID > 0 && (result.getRegroupID() <= 0 || regroupID < result.getRegroupID())) {
                    result = shape;
                }
            }
        }

        return result.regroupShapes(updater);
    }

    /**
     * This method ungroups all the shapes in this shape collection, which are a group type.
     * @param updater
     * @throws com.mirafen.util.ShapeException
     * @throws com.mirafen.CellException
     */
    public void ungroupShapes(AnchorUpdater updater) throws com.mirafen.util.ShapeException, CellException {
        for (int i = shapes.length; --i >= 0;) {
            ShapeImpl shape = shapes[i];
            if (shape != null) {
                shape.ungroupShapes(updater);
            }
        }
    }

    @Override
    protected void setObjects(Object[] objects) {
        super.setObjects(objects);

        // Keeps shapes pointing at the array the base class now uses, so typed access sees every
        // change.
        this.shapes = (ShapeImpl[]) objects;
    }

}
