package com.mirafen.util;

/**
 * What D(NodeCopyContext) and newInstance(NodeCopyContext) hand back: a CopyableNode that is also an X_2 source.
 */
public interface CopyableSourceNode extends CopyableNode, X_2
{
}
