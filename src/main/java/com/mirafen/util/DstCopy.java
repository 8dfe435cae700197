package com.mirafen.util;

/**
 * A copy that a ComputeContext records as the destination of a source object.
 */
public interface DstCopy extends Copyable {
}
