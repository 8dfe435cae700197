package com.mirafen.paint;

/**
 * The rectangle of a hit test against an anchor index, in the index's half-open edges.
 */
public class HitArea extends LongRect {
    public HitArea() {
    }
}
