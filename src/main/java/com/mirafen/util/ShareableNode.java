package com.mirafen.util;

/**
 * Base of the objects of this part that copy themselves in the newCopy/fillFrom form: newCopy(NodeCopyContext) makes the empty
 * copy and fillFrom(NodeCopySource, NodeCopyContext) fills it. It is an ObjectBase, so the CopyableNode calls newInstance and
 * copy run through newCopy and fillFrom, and the base part of fillFrom records the filled object as the copy of its
 * source, so every holder of the source finds the same copy.
 */
public abstract class ShareableNode extends ObjectBase implements CopyableSourceNode, PF
{
    protected ShareableNode()
    {
    }

    /**
     * A copy of src made in context: recorded there as src's copy before the subclass fills it.
     */
    protected ShareableNode(ShareableNode src, NodeCopyContext context)
    {
        super(src, context);
    }

    /**
     * The empty copy of this object for context.
     */
    protected abstract CopyableSourceNode newCopy(NodeCopyContext context);

    /**
     * Fills this object from src; subclasses copy their own state and then call this.
     */
    protected void fillFrom(NodeCopySource src, NodeCopyContext context)
    {
        super.copy(src, context);
    }

    /**
     * 0 when other is alike in context, else not 0; as for SharedFormatBase.compare, by default
     * only the object itself is alike. Subclasses break ties with their own state.
     */
    public int compare(NodeCopySource other, NodeCopyContext context)
    {
        return other == this ? 0 : 1;
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return newCopy(NodeCopyContext.of(context));
    }

    public void copy(ArrayValue src, UndoContext context)
    {
        fillFrom((NodeCopySource) src, NodeCopyContext.of(context));
    }

    /**
     * Records dst as the copy of this object in context, and maps this object's parts onto dst's
     * (see mapParts(PF, NodeCopyContext, boolean)).
     */
    public void setDstCopy(Object dst, UndoContext context)
    {
        super.setDstCopy(dst, context);
        if (dst instanceof PF)
            mapParts((PF) dst, NodeCopyContext.of(context), true);
    }

    public void setDstCopy(Shareable dst, ComputeContext context)
    {
        setDstCopy((Object) dst, (UndoContext) NodeCopyContext.of(context));
    }

    /**
     * Maps the parts of this object onto those of dst in context; the base has no parts.
     */
    protected void mapParts(PF dst, NodeCopyContext context, boolean deep)
    {
    }

    /**
     * Records dst as the copy of this object in context (this overload settles which form a call
     * with a ShareableNode and an undo context means).
     */
    public void setDstCopy(ShareableNode dst, UndoContext context)
    {
        setDstCopy((Object) dst, context);
    }
}
