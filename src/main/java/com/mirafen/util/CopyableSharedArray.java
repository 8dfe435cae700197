package com.mirafen.util;

/**
 * The table of shared objects (a SharedArray) under the name that the pivot cache manager and the
 * pivot name references use, with its hooks: newTable(NodeCopyContext) makes the empty table of a copy,
 * and setBackingArray(Object[]) is told of each new backing array, so subclasses can keep a typed view of it.
 */
public class CopyableSharedArray extends SharedArray implements CopyableSourceNode
{
    public CopyableSharedArray(Class componentType)
    {
        super(componentType);
    }

    /**
     * The empty table of a copy: a table of this class for the same element type.
     */
    protected CopyableSourceNode newTable(NodeCopyContext context)
    {
        if (getClass() == CopyableSharedArray.class)
            return new CopyableSharedArray(getComponentType());
        return (CopyableSourceNode) ObjectBase.getInstance(getClass(), new Object[0]);
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return newTable(NodeCopyContext.of(context));
    }

    /**
     * Makes this table hold the copies, in context, of src's elements.
     */
    public void copy(CopyableSharedArray src, NodeCopyContext context)
    {
        copy((SharedArray) src, (ComputeContext) context);
    }

    protected void setElements(Object[] newElements)
    {
        setBackingArray(newElements);
    }

    /**
     * Takes newElements as the backing array; subclasses keep their typed view and call this.
     */
    protected void setBackingArray(Object[] newElements)
    {
        super.setElements(newElements);
    }
}
