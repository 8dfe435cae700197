package com.mirafen.util;

/**
 * What D(SI) and newInstance(SI) hand back: a CopyableNode that is also an X_2 source.
 */
public interface CopyableSourceNode extends CopyableNode, X_2
{
}
