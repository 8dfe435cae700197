package com.mirafen.util;

/**
 * The copy context under the name that the pivot and hyperlink copies of this part use
 * (newCopy(NodeCopyContext) makes the new instance, fillFrom(NodeCopySource, NodeCopyContext) fills it). It is a StrategyCopyContext, so a NodeCopyContext serves wherever a
 * StrategyCopyContext, an UndoContext or a ComputeContext is asked for.
 */
public class NodeCopyContext extends StrategyCopyContext
{
    public NodeCopyContext()
    {
    }

    public NodeCopyContext(StrategyCopyContext source)
    {
        super(source);
    }

    /**
     * An NodeCopyContext that stands for context; see {@link StrategyCopyContext#of(ComputeContext)}.
     */
    protected NodeCopyContext(ComputeContext context, boolean standIn)
    {
        super(context, standIn);
    }

    /**
     * context itself when it is a NodeCopyContext, else a NodeCopyContext standing for it; null for null.
     */
    public static NodeCopyContext of(ComputeContext context)
    {
        if (context == null || context instanceof NodeCopyContext)
            return (NodeCopyContext) context;
        return new NodeCopyContext(context, true);
    }

    /**
     * A fresh context for one copy; hand it back with release(), which forgets its copies.
     */
    public static NodeCopyContext getCopyInfo()
    {
        return new NodeCopyContext();
    }
}
