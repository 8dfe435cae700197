package com.mirafen.paint;

/**
 * The name that the cell alignment gives PaintAlignment.
 */
public interface Alignment extends PaintAlignment {
}
