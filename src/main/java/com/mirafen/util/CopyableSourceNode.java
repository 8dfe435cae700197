package com.mirafen.util;

/**
 * What newCopy(NodeCopyContext) and newInstance(NodeCopyContext) hand back: a CopyableNode that is also a NodeCopySource.
 */
public interface CopyableSourceNode extends CopyableNode, NodeCopySource
{
}
