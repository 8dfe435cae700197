package com.mirafen.paint;

/**
 * The name that the VML reader gives IntRect, for the offsets of a shape's anchor.
 */
public class PaintSize extends IntRect {
}
