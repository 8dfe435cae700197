package com.mirafen.util;

/**
 * Base of the objects that copy in two steps: newInstance makes the destination (duplicate, by
 * default through copy(UndoContext)), and copy fills it from the source (copy2, by default
 * through copyFrom). Subclasses override whichever step they need.
 */
public class CopyableBase extends ObjectBase implements Copyable {

    public CopyableBase() {
    }

    protected CopyableBase(CopyableBase src, UndoContext context) {
        super(src, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return duplicate(context);
    }

    /**
     * The new, not yet filled destination of a copy of this object.
     */
    protected CopyableNode duplicate(UndoContext context) {
        return copy(context);
    }

    /**
     * A new instance of this object's class, made through its constructor.
     */
    public CopyableNode copy(UndoContext context) {
        return super.newInstance(context);
    }

    public void copy(ArrayValue src, UndoContext context) {
        copy2(src, context);
    }

    /**
     * Fills this object from src; by default through copyFrom.
     */
    protected void copy2(ArrayValue src, UndoContext context) {
        copyFrom(src, context);
    }

    /**
     * The base part: records this object as the copy of src.
     */
    protected void copyFrom(ArrayValue src, UndoContext context) {
        super.copy(src, context);
    }

    /**
     * Copies this object onto dst: a shallow copy only records dst as its copy in the context, a
     * deep one fills dst from this object. Without a destination there is nothing to do.
     */
    protected void copyTo(Persistable dst, UndoContext context, boolean shallowCopy) {
        if (dst == null)
            return;
        if (shallowCopy)
            setDstCopy(dst, context);
        else
            ((CopyableNode) dst).copy(this, context);
    }

    /**
     * Makes array hold count arrays of componentType: arrays already in it are kept, missing
     * ones are made, and any beyond count are dropped.
     */
    protected static void setArrayOfArrays(Array array, Class componentType, int count) {
        array.setSize(count, false);
        for (int i = 0; i < count; i++)
            if (!(array.getObject(i) instanceof Array))
                array.setObject(i, new Array(componentType));
    }

    /**
     * Lets go of what this object holds.
     */
    protected void dispose() {
        clear();
    }
}
