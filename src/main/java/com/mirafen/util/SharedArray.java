package com.mirafen.util;

/**
 * The table of a book's shared objects (formats, fonts, caches), each kept once. The elements are
 * ArrayUtil objects whose index flag says whether they are still used: prepareNewIndex marks all
 * but the first reserved ones unused, the owners mark what they use, and compact drops the rest,
 * leaving each survivor's new index at its new position so references can be remapped.
 */
public class SharedArray extends ObjectArray
{
    public SharedArray(Class componentType)
    {
        super(componentType);
    }

    public SharedArray(Class componentType, Strategy copyStrategy)
    {
        super(componentType, copyStrategy);
    }

    public SharedArray(Class componentType, int initialSize, Strategy copyStrategy)
    {
        super(componentType, initialSize, copyStrategy);
    }

    /**
     * The empty copy of this table for context; subclasses make one of their own class.
     */
    protected Copyable newArrayInstance(ComputeContext context)
    {
        return super.createInstance(context);
    }

    protected Copyable createInstance(ComputeContext context)
    {
        return newArrayInstance(context);
    }

    private ArrayUtil element(int i)
    {
        return (ArrayUtil) getObjectFast(i);
    }

    /**
     * Marks the first reserved elements used at their own index and the others unused.
     */
    public void prepareNewIndex(int reserved)
    {
        for (int i = 0; i < getSize(); i++) {
            ArrayUtil e = element(i);
            if (e == null)
                continue;
            if (i < reserved)
                e.setNewIndex(i);
            else
                e.setUnusedIndexFlag();
        }
    }

    /**
     * Whether an element from reserved on is unused, so compact would drop it.
     */
    public boolean needsCompacting(int reserved)
    {
        for (int i = reserved; i < getSize(); i++) {
            ArrayUtil e = element(i);
            if (e == null || e.isUnusedIndexFlag())
                return true;
        }
        return false;
    }

    /**
     * Drops the unused elements (and empty slots) from reserved on; every element left gets its
     * new position as new index.
     */
    public void compact(int reserved)
    {
        int n = 0;
        for (int i = 0; i < getSize(); i++) {
            ArrayUtil e = element(i);
            if (i >= reserved && (e == null || e.isUnusedIndexFlag()))
                continue;
            if (e != null)
                e.setNewIndex(n);
            setObject(n++, e);
        }
        setSize(n, false);
    }

    /**
     * Every element's new index becomes its position.
     */
    public void setNewIndexToIdentity()
    {
        for (int i = 0; i < getSize(); i++) {
            ArrayUtil e = element(i);
            if (e != null)
                e.setNewIndex(i);
        }
    }

    public void setNewIndexToUnused()
    {
        for (int i = 0; i < getSize(); i++) {
            ArrayUtil e = element(i);
            if (e != null)
                e.setUnusedIndexFlag();
        }
    }

    /**
     * The element alike to value (a SharedFormatBase compares to 0, anything else is equal), else
     * a copy of value, added to the table.
     */
    public Object makeNew(Copyable value)
    {
        int i = findAlike(value, null);
        if (i >= 0)
            return getObjectFast(i);
        ComputeContext context = ComputeContext.getCopyInfo();
        try {
            return makeCopy(value, context);
        } finally {
            context.release();
        }
    }

    /**
     * As makeNew(value), the copy made in the context given, for elements whose copy reads the
     * context (a book's cell formats need the book's copy info).
     */
    public Object makeNew(Copyable value, ComputeContext context)
    {
        int i = findAlike(value, context);
        return i >= 0 ? getObjectFast(i) : makeCopy(value, context);
    }

    /**
     * The index of the element alike to value (as in makeNew), else -1; formats are compared
     * under the context (null: within one table).
     */
    private int findAlike(Copyable value, ComputeContext context)
    {
        for (int i = 0; i < getSize(); i++) {
            Object e = getObjectFast(i);
            if (e == value || e != null && e.getClass() == value.getClass()
                    && (value instanceof SharedFormatBase ? alike((SharedFormatBase) value, (CopySource) e, context) : value.equals(e)))
                return i;
        }
        return -1;
    }

    private static boolean alike(SharedFormatBase value, CopySource e, ComputeContext context)
    {
        return (context == null ? value.compare(e) : value.compare(e, context)) == 0;
    }

    /**
     * The index of the element alike to value; when there is none, value itself is added and its
     * new index (the old size) is returned.
     */
    public int makeNewIndex(Copyable value)
    {
        int i = findAlike(value, null);
        if (i >= 0)
            return i;
        add(value);
        return getSize() - 1;
    }

    /**
     * The entry of this table that stands for element, an entry of src: the one already recorded
     * in context, else the alike entry or a new copy (makeNew), recorded now.
     */
    public Object getCopy(SharedArray src, Object element, ComputeContext context)
    {
        if (element == null)
            return null;
        Object copy = context.getDstCopy(element);
        if (copy == null) {
            copy = makeNew((Copyable) element, context);
            context.addDstCopy(element, copy);
        }
        return copy;
    }

    /**
     * Adds a copy of src made in context and returns it.
     */
    public Object makeCopy(Copyable src, ComputeContext context)
    {
        Copyable copy = src.newInstance(context);
        copy.copy(src, context);
        if (find(copy) < 0)
            add(copy);
        return copy;
    }

    /**
     * A table is copied element by element into copies of its own (see copy(SharedArray, ...)),
     * as a book's copy hands it its fonts, value formats and rules.
     */
    @Override
    public void copy(CopySource src, ComputeContext context)
    {
        copy((SharedArray) src, context);
    }

    /**
     * Makes this table hold the copies, in this context, of src's elements.
     */
    public void copy(SharedArray src, ComputeContext context)
    {
        Object[] copies = new Object[src.getSize()];
        for (int i = 0; i < copies.length; i++) {
            Copyable e = (Copyable) src.getObjectFast(i);
            if (e == null)
                continue;
            Object done = context.getDstCopy(e);
            if (done == null) {
                Copyable made = e.newInstance(context);
                made.copy(e, context);
                done = made;
            }
            copies[i] = done;
        }
        clearContents();
        for (int i = 0; i < copies.length; i++)
            add(copies[i]);
    }

    /**
     * Ends the life of the shared objects held and empties the table.
     */
    public void dispose()
    {
        for (int i = 0; i < getSize(); i++) {
            Object e = getObjectFast(i);
            if (e instanceof SharedObject)
                ((SharedObject) e).destroy();
        }
        clear();
    }
}
