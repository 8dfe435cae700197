package com.mirafen.util;

/**
 * The source of a fillFrom(NodeCopySource, NodeCopyContext) copy: an ArrayValue, so the same object is the source of the
 * CopyableNode copies, and a CopyItem for the sharedCopy form.
 */
public interface NodeCopySource extends ArrayValue, CopyItem
{
}
