package app.sheet.ui;

import com.mirafen.drawing.ShapeGeometry;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a drawing shape as a Java shape, for the Swing draw context to fill and draw:
 * the outline is given in any coordinates and fitted into the box that set() gives, with the
 * box's top-left corner as origin. Hits are tested in the same coordinates.
 */
public class ShapeWrapper extends ShapeGeometry {

    /** The hit tolerance of an outline, in pixels across. */
    private static final BasicStroke HIT_STROKE = new BasicStroke(4);

    private final Shape outline;
    /** The outline fitted into the box: what the draw context fills and draws. */
    public Shape shape;

    public ShapeWrapper(Shape outline) {
        this.outline = outline;
        this.shape = outline;
    }

    /** Fits the outline into a box of the size; left and top place the box, not the outline. */
    @Override
    public void set(int left, int top, int width, int height) {
        Rectangle2D bounds = outline.getBounds2D();
        double sx = bounds.getWidth() > 0 ? width / bounds.getWidth() : 1;
        double sy = bounds.getHeight() > 0 ? height / bounds.getHeight() : 1;
        AffineTransform fit = AffineTransform.getScaleInstance(sx, sy);
        fit.translate(-bounds.getX(), -bounds.getY());
        shape = fit.createTransformedShape(outline);
    }

    /** Whether the point lies in the shape (fill) or near its outline. */
    @Override
    public boolean hit(int x, int y, boolean fill) {
        if (fill && shape.contains(x, y)) {
            return true;
        }
        return HIT_STROKE.createStrokedShape(shape).contains(x, y);
    }
}
