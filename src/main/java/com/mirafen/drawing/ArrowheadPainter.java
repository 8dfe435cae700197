package com.mirafen.drawing;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.Geometry;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.PolyPath;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.ArrayUtil;

/**
 * Draw arrowheads at the ends of a line.
 */

public class ArrowheadPainter extends ArrayUtil implements LineStyle {

    // arrow head polygons
    private PolyPath arrowPolygon = new PolyPath();

    // offsets of the line end points caused by the arrowheads
    private IntPoint startOffset = new IntPoint();
    private IntPoint endOffset = new IntPoint();

    // pen used for drawing open arrows
    private LineFormat openArrowPen = new LineFormat();

    // saved, combined and rotation transforms
    private TransformMatrix savedTransform, combined, rotation;

    /**
     * Returns the internal point itself; the next paint call overwrites it.
     */
    public IntPoint getLineStartOffset() {
        return startOffset;
    }

    public IntPoint getLineEndOffset() {
        return endOffset;
    }

    /**
     * Draw the arrowheads at the ends of the line.
     */
    public void paint(PaintContext paintContext, LineFormat lineFormat,
                      int originX,
                      int originY, int endX, int endY) {

        // Reset on every call, so ends with no arrowhead, or with a diamond or ellipse, report a
        // zero offset.
        startOffset.set(0, 0);
        endOffset.set(0, 0);

        // start point
        switch (lineFormat.getStartArrowhead()) {
            case 1:
                drawTriangle(paintContext, lineFormat, originX, originY,
                    endX, endY, true, false);
                break;

            // Values 1 and 2 both draw a triangle; only 2 pulls the line inset back to half the
            // arrow length.
            case 2:
                drawTriangle(paintContext, lineFormat, originX, originY,
                    endX, endY, true, true);
                break;

            case 3:
                drawDiamond(paintContext, lineFormat, originX, originY, endX, endY,
                    true);
                break;

            case 4:
                drawEllipse(paintContext, lineFormat, originX, originY, endX, endY,
                    true);
                break;

            case 5:
                drawOpenArrow(paintContext, lineFormat, originX, originY, endX,
                    endY, true);
                break;

            default:
                break;
        }

        // end point
        switch (lineFormat.getEndArrowhead()) {
            case 1:
                // For the end arrowhead the point pairs are swapped, so the tip sits at the end
                // point and points away from the origin.
                drawTriangle(paintContext, lineFormat, endX, endY,
                    originX, originY, false, false);
                break;

            case 2:
                drawTriangle(paintContext, lineFormat, endX, endY,
                    originX, originY, false, true);
                break;

            case 3:
                drawDiamond(paintContext, lineFormat, endX, endY, originX,
                    originY, false);
                break;

            case 4:
                drawEllipse(paintContext, lineFormat, endX, endY, originX, originY,
                    false);
                break;

            case 5:
                drawOpenArrow(paintContext, lineFormat, endX, endY, originX,
                    originY, false);
                break;

            default:
                break;
        }

    }

    // Draw the arrowhead polygon.
    private void drawTriangle(PaintContext paintContext, LineFormat lineFormat,
                              int originX,
                              int originY, int endX, int endY, boolean start,
                              boolean fillInterior) {

        //  draw polygon arrowhead
        int arrowLength =
            getDeviceLength(paintContext, lineFormat, start, true);
        int arrowHeight =
            getArrowWidth(paintContext, lineFormat, start, true);

        double angle = Geometry.Angles.getAngle(endX, endY, originX, originY);

        int halfLength = arrowLength / 2;
        int halfHeight = arrowHeight / 2;
        // The third point is the notch where the line meets the arrowhead. With arrowLength 10,
        // the inset is 6 when filling the interior and 10 otherwise; at 10 the notch lies on the
        // base and the shape is a plain triangle.
        int lineInset = (fillInterior ? halfLength + 1 : arrowLength);

        // The polygon is built as if the line ran along the x axis from the tip, then rotated
        // about the tip.
        arrowPolygon.npoints = 0;
        arrowPolygon.addPoint(originX, originY);
        arrowPolygon.addPoint(originX + arrowLength, originY - halfHeight);
        arrowPolygon.addPoint(originX + lineInset, originY);
        arrowPolygon.addPoint(originX + arrowLength, originY + halfHeight);

        //  Rotate the arrowhead to remove the need for being able to draw
        // arrowheads at any angle.
        applyRotation(paintContext, angle, originX, originY);
        paintContext.setFill(lineFormat.getColor());
        paintContext.setPen(lineFormat.getColor());
        paintContext.polygon(arrowPolygon);
        restoreTransform(paintContext);

        // Runs after restoreTransform; setRotation reuses the rotation transform, but the drawing
        // transform was already copied into combined.
        updateLineOffset(paintContext, angle, lineInset, start);

    }

    // Draw an open arrow.
    private void drawOpenArrow(PaintContext paintContext, LineFormat lineFormat,
                               int originX,
                               int originY, int endX, int endY, boolean start) {

        // draw polygon arrowhead
        int arrowLength =
            getDeviceLength(paintContext, lineFormat, start, false);

        int arrowHeight = getArrowWidth(paintContext, lineFormat, start, false);

        double angle = Geometry.Angles.getAngle(endX, endY, originX, originY);

        int triangleLeg = arrowHeight / 2;
        int triangleEndX = originX + arrowLength;
        int triangleEndY = originY - triangleLeg;
        int outline = originY + triangleLeg;

        // calc the horizontal inset so that wide pens do not overshoot the tip
        int arrowInset = 0;

        int penWidth = (int) toDevicePixels(paintContext,
            lineFormat.getWidthTwips());

        // A pen wider than one pixel makes the stroked tip stick out past the point. The tip is
        // pushed back by half the pen width divided by the sine of the leg angle, rounded.
        if (penWidth > 1) {
            arrowInset = (int) (penWidth / Geometry.MathUtil.sin(
                Geometry.Angles.getAngle(originX, originY,
                    triangleEndX, triangleEndY)) / 2.0 + .5);
        }

        int x2 = originX + arrowInset;
        int arrowEndX = x2 + arrowLength;

        arrowPolygon.npoints = 0;
        arrowPolygon.addPoint(arrowEndX, triangleEndY);
        arrowPolygon.addPoint(x2, originY);
        arrowPolygon.addPoint(arrowEndX, outline);

        //  Rotate the arrowhead to remove the need for being able to draw
        // arrowheads at any angle.
        applyRotation(paintContext, angle, x2 - arrowInset, originY);

        // A copy is changed so the caller's LineFormat keeps its own dash, cap and join values.
        openArrowPen.copy(lineFormat);
        openArrowPen.dashing = 0;
        openArrowPen.endCapStyle = 0;
        openArrowPen.joinStyle = 1;
        paintContext.setPen(openArrowPen);
        // Drawn as an open polyline of three points, not a closed polygon.
        paintContext.polyLine(arrowPolygon.xpoints,
            arrowPolygon.ypoints, arrowPolygon.npoints);
        restoreTransform(paintContext);

        updateLineOffset(paintContext, angle, arrowInset, start);

    }

    // Draw a filled ellipse at the end of the line.
    private void drawEllipse(PaintContext paintContext, LineFormat lineFormat,
                             int originX, int originY, int endX,
                             int endY, boolean start) {

        // odd sizes keep the ellipse centered
        int circleWidth = getDeviceLength(paintContext, lineFormat,
            start, true);
        // Forcing odd sizes keeps the shape symmetric about the end point: 10 becomes 11, half is
        // 5, spanning originX - 5 to originX + 5.
        circleWidth |= 1;

        int circleHeight = getArrowWidth(paintContext, lineFormat, start, true);
        circleHeight |= 1;

        double angle = Geometry.Angles.getAngle(endX, endY, originX, originY);

        int halfDiameter = circleWidth / 2;
        int radius = circleHeight / 2;

        applyRotation(paintContext, angle, originX, originY);
        paintContext.setFill(lineFormat.getColor());
        paintContext.setPen(lineFormat.getColor());
        paintContext.arc(originX - halfDiameter, originY - radius,
            circleWidth, circleHeight,
            0, 360);

        // No updateLineOffset call, so the line still runs to the centre of the ellipse.
        restoreTransform(paintContext);

    }

    // Draw a filled diamond at the end of the line.
    private void drawDiamond(PaintContext paintContext, LineFormat lineFormat,
                             int originX, int originY, int endX,
                             int endY, boolean start) {

        int arcWidth = getDeviceLength(paintContext,
            lineFormat,
            start, true);

        arcWidth |= 1;

        int arcHeight = getArrowWidth(paintContext, lineFormat, start, true);
        arcHeight |= 1;
        double angle = Geometry.Angles.getAngle(endX, endY, originX, originY);
        int halfDiameter = arcWidth / 2;
        int radius = arcHeight / 2;

        arrowPolygon.npoints = 0;
        arrowPolygon.addPoint(originX - halfDiameter, originY);
        arrowPolygon.addPoint(originX, originY - radius);
        arrowPolygon.addPoint(originX + halfDiameter, originY);
        arrowPolygon.addPoint(originX, originY + radius);

        applyRotation(paintContext, angle, originX, originY);
        paintContext.setFill(lineFormat.getColor());
        paintContext.setPen(lineFormat.getColor());
        paintContext.polygon(arrowPolygon);

        // No updateLineOffset call, so the line still runs to the centre of the diamond.
        restoreTransform(paintContext);

    }

    /**
     * Store the rotated offset by which the arrowhead shortens the line at
     * its start or end point.
     *
     * @param offset offset of the arrowhead (length along the line).
     */
    private void updateLineOffset(PaintContext paintContext, double angle,
                                  int offset, boolean start) {
        // Zero leaves the offset at the (0, 0) set by paint.
        if (offset > 0) {

            IntPoint point = (start ? startOffset : endOffset);
            point.set(offset, 0);
            // Rotating about (0, 0) turns the offset into a vector along the line.
            setRotation(paintContext, angle, 0, 0);
            rotation.transform(point);
        }
    }

    // Create the transforms on first use.
    private void ensureTransforms(PaintContext paintContext) {

        // Both transforms are created together, so checking one is enough. They come from the
        // first paint context's adapter and are reused after that.
        if (combined == null) {

            ViewAdapter adapter = paintContext.getAdapter();
            combined = adapter.createTransform();
            rotation = adapter.createTransform();

        }
    }

    // Create a transform that rotates the screen before drawing the arrowhead.
    // remember original transform so it can be restored later
    private void applyRotation(PaintContext paintContext, double angle,
                               int x, int y) {

        ensureTransforms(paintContext);

        savedTransform = paintContext.getTransform();

        setRotation(paintContext, angle, x, y);

        // Combined is the saved transform followed by the rotation, so the arrowhead is rotated in
        // the caller's coordinate space.
        combined.copy(savedTransform);
        combined.concatenate(rotation);
        paintContext.setTransform(combined);

    }

    // Restore the original drawing transform.
    private void restoreTransform(PaintContext paintContext) {

        // restore graphics transform
        if (savedTransform != null) {
            paintContext.setTransform(savedTransform);
            // Cleared so a second restore without a new applyRotation does nothing.
            savedTransform = null;
        }

    }

    // Set the rotation transform to the angle in degrees around (x, y).
    private void setRotation(PaintContext paintContext, double angle, int x,
                             int y) {
        ensureTransforms(paintContext);
        rotation.setToRotation((angle * Math.PI / 180.0), x, y);

    }

    /**
     * Get the length of the arrow along the line.
     */
    public int getDeviceLength(PaintContext paintContext,
                               LineFormat lineFormat, boolean start,
                               boolean shrink) {

        int width = lineFormat.getWidthTwips();
        int arrowLength = (start ? lineFormat.getStartArrowLength() :
            lineFormat.getEndArrowLength());

        int length = shrink ? getFilledBaseSize(width) : getOpenBaseSize(width);

        // Size 0 scales filled heads to 50% and open heads to 80%; size 2 scales both to 175%.
        // Filled base 112 gives 56 or 196.
        switch (arrowLength) {
            case 0:
                length = shrink ? ((length * 50) / 100) :
                    ((length * 80) / 100);
                break;

            case 2:
                length = ((length * 175) / 100);
                break;

            default:
                // length same as base size
                break;
        }

        // At least 4 pixels, however thin the line or small the scale.
        return Geometry.MathUtil.max(4,
            (int) (toDevicePixels(paintContext, length) + .5));
    }

    /**
     * Get the height of the arrow across its base.
     */
    private int getArrowWidth(PaintContext paintContext, LineFormat lineFormat,
                              boolean start, boolean shrink) {

        int width = lineFormat.getWidthTwips();
        int arrowWidth = (start ? lineFormat.getStartArrowWidth() :
            lineFormat.getEndArrowWidth());

        int size = shrink ? getFilledBaseSize(width) : getOpenBaseSize(width);

        // Other width sizes keep the base size for filled heads but widen open heads to 120%: base
        // 60 gives 72.
        switch (arrowWidth) {
            case 0:
                size = shrink ? ((size * 50) / 100) : size;
                break;

            case 2:
                size = ((size * 175) / 100);
                break;

            default:
                if (!shrink) {
                    size = ((size * 120) / 100);
                }
                break;
        }

        return Geometry.MathUtil.max(4,
            (int) (toDevicePixels(paintContext, size) + .5));

    }

    // base arrowhead size for filled arrowheads, a function of the line width
    private int getFilledBaseSize(int width) {
        // Grows with the line width only above 40 twips: width 20 gives 56, so 112 is used; width
        // 100 gives 280.
        return Geometry.MathUtil.max((width * 280) / 100, 112);
    }

    // base arrowhead size for open arrowheads, a function of the line width
    private int getOpenBaseSize(int width) {
        // Width 20 gives 56, so 60 is used.
        return Geometry.MathUtil.max((width * 280) / 100, 60);
    }

    // Convert twips to device pixels at the current scale.
    private double toDevicePixels(PaintContext paintContext, int twips) {

        // Example: 560 twips, getActualPixelsX 96, getScale 1000 gives 560 * 96 * 1000 / 144000 =
        // 373.3.
        return ((double) twips * paintContext.getActualPixelsX() *
                paintContext.getScale()) / (144.0 * 1000.0);

    }

}
