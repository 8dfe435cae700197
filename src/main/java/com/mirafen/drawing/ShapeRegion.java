package com.mirafen.drawing;

import com.mirafen.util.Copyable;

/**
 * Region occupied by a shape.
 */
public interface ShapeRegion extends Copyable {
    /**
     * Grows this region so it also covers the given one.
     */
    void union(ShapeRegion region);
}
