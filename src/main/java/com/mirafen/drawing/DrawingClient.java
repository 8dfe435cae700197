package com.mirafen.drawing;

import com.mirafen.paint.LongRect;
import com.mirafen.paint.LongSize;
import com.mirafen.util.BorrowingClient;
import com.mirafen.util.ShapeData;
import com.mirafen.util.ShapeException;

/**
 * What a drawing needs from the sheet that holds it: permission checks, placing shapes on the
 * cells (anchors, sizes in pixels and EMUs), making drawings, textboxes and formats, and being
 * told of changes to its shapes.
 */
public interface DrawingClient extends BorrowingClient
{
    void checkAllowNewShapes() throws ShapeException;

    void checkAllowSelection(ShapeImpl shape, short pass) throws ShapeException;

    void checkAllowChanges(ShapeImpl shape) throws ShapeException;

    ShapeDrawing createDrawing(DrawingGroup group);

    ShapeDrawing createDrawing(DrawingGroup group, int type, ShapeData reader);

    ShapeRegion getClientAnchor(long x1, long y1, long x2, long y2);

    ShapeRegion getClientAnchor(ShapeRegion dst, ShapeAnchor anchor);

    ShapeAnchor getShapeAnchor(ShapeRegion region);

    void getRectPixels(ShapeRegion region, LongRect out);

    void getRectEMUs(ShapeRegion region, LongRect out);

    void getSizePixels(ShapeRegion region, LongSize out);

    void getSizeEMUs(ShapeRegion region, LongSize out);

    void setRectPixels(ShapeRegion region, LongRect rect);

    void setRectEMUs(ShapeRegion region, LongRect rect);

    void setSizePixels(ShapeRegion region, long cx, long cy);

    void setSizeEMUs(ShapeRegion region, long cx, long cy);

    void initNewShape(ShapeImpl shape);

    void onAddShape(ShapeImpl shape);

    void onDeleteShape(ShapeImpl shape);

    void onGroupShape(ShapeImpl shape);

    void onPlacingShape(ShapeImpl shape);

    void onPlacedShape(ShapeImpl shape);

    void onUngroupShape(ShapeImpl shape);

    void setModified();

    com.mirafen.ss.ClientTextbox createClientTextbox();

    ShapeFormat createShapeFormat(DrawingGroup group);
}
