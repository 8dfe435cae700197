/*
 * A DrawingHost with no members of its own, returned per pane.
 */
package com.mirafen.drawing;

public interface ClientPainter extends DrawingHost
{
}
