package com.mirafen.drawing;

/**
 * Marker interface.
 */
public interface DrawingMarker {
}
