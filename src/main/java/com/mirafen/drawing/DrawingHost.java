package com.mirafen.drawing;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.ClientTextbox;

/**
 * Callbacks from the drawing layer to the document that hosts it, so shapes need not know the
 * host's cells or paint engine.
 */
public interface DrawingHost {
    //Determines if the given document point is to be considered within the drawing client.
    boolean isInDrawingClient(int x, int y);

    //Convert a cell range plus EMU offsets into a client anchor, according to the anchor behavior the client prefers.
    ShapeRegion getClientAnchor(ShapeRegion out, long x1, long y1, long x2, long y2);

    //  Convert a cell range into a client anchor, according to the anchor behavior the client prefers, for
    //  EDITPASTE / EDITCOPY.
    ShapeRegion getClientAnchorForEditPaste(ShapeRegion in);

    //Gets the current visible area that is being drawn.
    void getCurrentRect(LongRect rcg);

    //Gets the client area in the host.
    void getClientRect(IntRect out);

    //Gets the clipping area in the host.
    void getDrawingClipRect(IntRect out);

    //Gets the bounds of the document.
    void getDocBounds(LongRect rcg);

    //Gets the bounds of the document.
    void getDocBounds(IntRect out);

    //check whether we need to draw this object at this time since shape is either very small or offscreen.
    boolean isInView(ShapeRegion rr, int boundstype, double mul);

    //Gets the rectangle covered by the given anchor.
    void getRect(ShapeRegion ret, LongRect ret2);

    //Snap a position to the grid.
    void snapToGrid(IntPoint pt);

    //Snap a rectangle to the grid, preserving width and height.
    void snapToGrid(IntRect rc);

    //Draw a textbox, so a DrawingObject does not have to know about Engine/DrawAdapter, etc.
    void paintTextbox(DeviceContextBase dc, ClientTextbox tb, IntRect rcText);
}
